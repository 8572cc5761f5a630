package com.pelrozo.masters.Pagination;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder for paginated lists. onBind keeps the bound position and calls clear first, so a
 * recycled holder can drop the previous row's state before the subclass binds the new one.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    private int mCurrentPosition;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Resets the holder's views before a new bind.
     */
    protected abstract void clear();

    public void onBind(int position) {
        mCurrentPosition = position;
        clear();
    }
}
