/*
 * Connects a VideoTypeViewHolder to the twelve views of a video row: the cover, title and date,
 * the download, favourite and extended-download icons, and the watch progress bar. The rest are
 * the duration row and its text, the two containers that MediaItemsAdapter resizes for the media
 * library, and the availability label. The constructor fills every field by id, and unbind empties
 * them again and drops the target, so unbind must follow construction and can run once.
 */
package com.pelrozo.masters.Home.PopularVideo;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrozo.masters.R;

public class MediaItemsAdapter$VideoTypeViewHolder_ViewBinding implements Unbinder {
    private MediaItemsAdapter.VideoTypeViewHolder target;

    public MediaItemsAdapter$VideoTypeViewHolder_ViewBinding(MediaItemsAdapter.VideoTypeViewHolder target,
                                                             View source) {
        this.target = target;

        target.textView_title = Utils.findRequiredViewAsType(source, R.id.text_view_title, "field 'textView_title'", TextView.class);
        target.textView_date = Utils.findRequiredViewAsType(source, R.id.text_view_date, "field 'textView_date'", TextView.class);
        // The id image_video feeds the field imageView_cover, so a search for either name alone
        // misses the other.
        target.imageView_cover = Utils.findRequiredViewAsType(source, R.id.image_video, "field 'imageView_cover'", ImageView.class);
        target.imageView_download = Utils.findRequiredViewAsType(source, R.id.img_download, "field 'imageView_download'", ImageView.class);
        target.imageView_favorites = Utils.findRequiredViewAsType(source, R.id.img_fav, "field 'imageView_favorites'", ImageView.class);
        // The holder's progress bar comes from progress_horizontal, and onBind sets it from the
        // saved watch position.
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_horizontal, "field 'progressBar'", ProgressBar.class);
        target.linear_time = Utils.findRequiredViewAsType(source, R.id.linear_time, "field 'linear_time'", LinearLayout.class);
        target.txtVideoTime = Utils.findRequiredViewAsType(source, R.id.txtVideoTime, "field 'txtVideoTime'", TextView.class);
        target.rlMediaVideoImgContainer = Utils.findRequiredViewAsType(source, R.id.rlMediaVideoImgContainer, "field 'rlMediaVideoImgContainer'", RelativeLayout.class);
        // A missing or mistyped view makes findRequiredViewAsType throw here, so every one of
        // these ids must exist in the layout passed as source.
        target.img_extent_download = Utils.findRequiredViewAsType(source, R.id.img_extent_download, "field 'img_extent_download'", ImageView.class);
        target.rlVideoInfoContainer = Utils.findRequiredViewAsType(source, R.id.rlVideoInfoContainer, "field 'rlVideoInfoContainer'", RelativeLayout.class);
        target.txtVideoAvailability = Utils.findRequiredViewAsType(source, R.id.txtVideoAvailability, "field 'txtVideoAvailability'", TextView.class);
    }

    @Override
    public void unbind() {
        MediaItemsAdapter.VideoTypeViewHolder target = this.target;
        // The null check stops a second unbind from running against a holder whose fields were
        // already released.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.textView_title = null;
        target.textView_date = null;
        target.imageView_cover = null;
        target.imageView_download = null;
        target.imageView_favorites = null;
        target.progressBar = null;
        target.linear_time = null;
        target.txtVideoTime = null;
        target.rlMediaVideoImgContainer = null;
        target.img_extent_download = null;
        target.rlVideoInfoContainer = null;
        target.txtVideoAvailability = null;
    }
}
