/*
 * Connects a PDFTypeViewHolder to the views of its inflated row. The constructor finds each child
 * of source by id, checks its class and stores it in the matching holder field. unbind later sets
 * those fields and the held target back to null, so it must follow construction and may run only
 * once.
 */
package com.pelrozo.masters.Home.PopularVideo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrozo.masters.R;

public class MediaItemsAdapter$PDFTypeViewHolder_ViewBinding implements Unbinder {
    private MediaItemsAdapter.PDFTypeViewHolder target;

    public MediaItemsAdapter$PDFTypeViewHolder_ViewBinding(MediaItemsAdapter.PDFTypeViewHolder target,
                                                           View source) {
        this.target = target;

        // findRequiredViewAsType throws when the layout has no view with this id or the view is
        // not a TextView, and the quoted field name appears in that error.
        target.txtPdfTitle = Utils.findRequiredViewAsType(source, R.id.txtPdfTitle, "field 'txtPdfTitle'", TextView.class);
        target.txtPDFDate = Utils.findRequiredViewAsType(source, R.id.txtPDFDate, "field 'txtPDFDate'", TextView.class);
        target.imgThumb = Utils.findRequiredViewAsType(source, R.id.imgThumb, "field 'imgThumb'", ImageView.class);
        target.imageView_download = Utils.findRequiredViewAsType(source, R.id.img_download, "field 'imageView_download'", ImageView.class);
        target.imageView_favorites = Utils.findRequiredViewAsType(source, R.id.img_fav, "field 'imageView_favorites'", ImageView.class);
        target.img_extent_download = Utils.findRequiredViewAsType(source, R.id.img_extent_download, "field 'img_extent_download'", ImageView.class);
        target.txtPDFAvailability = Utils.findRequiredViewAsType(source, R.id.txtPDFAvailability, "field 'txtPDFAvailability'", TextView.class);
    }

    @Override
    public void unbind() {
        MediaItemsAdapter.PDFTypeViewHolder target = this.target;
        // A null target means unbind already ran, so a second call fails loudly instead of doing
        // nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.txtPdfTitle = null;
        target.txtPDFDate = null;
        target.imgThumb = null;
        target.imageView_download = null;
        target.imageView_favorites = null;
        target.img_extent_download = null;
        target.txtPDFAvailability = null;
    }
}
