/*
 * Connects a PublicationSummaryTypeViewHolder to its row's views. The constructor looks up the
 * title, the date, two tag labels, the tag container and the star icon by id and writes them into
 * the holder, and unbind nulls them again. The binding holds the target only between those two
 * calls.
 */
package com.pelrozo.masters.Home.PopularVideo;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrozo.masters.R;

public class MediaItemsAdapter$PublicationSummaryTypeViewHolder_ViewBinding implements Unbinder {
    private MediaItemsAdapter.PublicationSummaryTypeViewHolder target;

    public MediaItemsAdapter$PublicationSummaryTypeViewHolder_ViewBinding(MediaItemsAdapter.PublicationSummaryTypeViewHolder target,
                                                                          View source) {
        this.target = target;

        target.txtNewsTitle = Utils.findRequiredViewAsType(source, R.id.txtNewsTitle, "field 'txtNewsTitle'", TextView.class);
        target.txtNewsDate = Utils.findRequiredViewAsType(source, R.id.txtNewsDate, "field 'txtNewsDate'", TextView.class);
        target.txtNewsTag1 = Utils.findRequiredViewAsType(source, R.id.txtNewsTag1, "field 'txtNewsTag1'", TextView.class);
        target.txtNewsTag2 = Utils.findRequiredViewAsType(source, R.id.txtNewsTag2, "field 'txtNewsTag2'", TextView.class);
        target.llNewsTags = Utils.findRequiredViewAsType(source, R.id.llNewsTags, "field 'llNewsTags'", LinearLayout.class);
        // The star is found under img_fav, the same id the video and PDF rows use, but it lands in
        // the field imgFavorites.
        target.imgFavorites = Utils.findRequiredViewAsType(source, R.id.img_fav, "field 'imgFavorites'", ImageView.class);
    }

    @Override
    public void unbind() {
        MediaItemsAdapter.PublicationSummaryTypeViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing the binding's own reference first makes any later unbind hit the check above
        // and throw.
        this.target = null;

        target.txtNewsTitle = null;
        target.txtNewsDate = null;
        target.txtNewsTag1 = null;
        target.txtNewsTag2 = null;
        target.llNewsTags = null;
        target.imgFavorites = null;
    }
}
