/*
 * Connects a ViewMoreTypeViewHolder to its single label. The constructor finds text_view_view_more
 * by id and stores it, and unbind clears it and the target, throwing if called twice.
 */
package com.pelrozo.masters.Home.PopularVideo;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrozo.masters.R;

public class MediaItemsAdapter$ViewMoreTypeViewHolder_ViewBinding implements Unbinder {
    private MediaItemsAdapter.ViewMoreTypeViewHolder target;

    public MediaItemsAdapter$ViewMoreTypeViewHolder_ViewBinding(MediaItemsAdapter.ViewMoreTypeViewHolder target,
                                                                View source) {
        this.target = target;

        // Fails at once if the row layout lacks this id or the view there is not a TextView.
        target.textView = Utils.findRequiredViewAsType(source, R.id.text_view_view_more, "field 'textView'", TextView.class);
    }

    @Override
    public void unbind() {
        MediaItemsAdapter.ViewMoreTypeViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.textView = null;
    }
}
