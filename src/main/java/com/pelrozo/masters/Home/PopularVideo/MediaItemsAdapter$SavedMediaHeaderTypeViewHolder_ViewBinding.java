/*
 * Connects a SavedMediaHeaderTypeViewHolder to its header row. The constructor finds the title
 * text, the divider above it and the outer layout by id, and unbind releases them; unbind may be
 * called once.
 */
package com.pelrozo.masters.Home.PopularVideo;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelrozo.masters.R;

public class MediaItemsAdapter$SavedMediaHeaderTypeViewHolder_ViewBinding implements Unbinder {
    private MediaItemsAdapter.SavedMediaHeaderTypeViewHolder target;

    public MediaItemsAdapter$SavedMediaHeaderTypeViewHolder_ViewBinding(MediaItemsAdapter.SavedMediaHeaderTypeViewHolder target,
                                                                        View source) {
        this.target = target;

        target.txtSavedMediaHeaderTitle = Utils.findRequiredViewAsType(source, R.id.txtSavedMediaHeaderTitle, "field 'txtSavedMediaHeaderTitle'", TextView.class);
        // findRequiredView skips the class check used on the other two lookups, because the field
        // is a plain View, but it still fails if the id is absent.
        target.viewSavedMediaHeaderTopLine = Utils.findRequiredView(source, R.id.viewSavedMediaHeaderTopLine, "field 'viewSavedMediaHeaderTopLine'");
        target.rlSavedMediaHeader = Utils.findRequiredViewAsType(source, R.id.rlSavedMediaHeader, "field 'rlSavedMediaHeader'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        MediaItemsAdapter.SavedMediaHeaderTypeViewHolder target = this.target;
        // Seeing null here means unbind was already called.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.txtSavedMediaHeaderTitle = null;
        target.viewSavedMediaHeaderTopLine = null;
        target.rlSavedMediaHeader = null;
    }
}
