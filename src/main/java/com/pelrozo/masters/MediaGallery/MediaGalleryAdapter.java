/*
 * Feeds a RecyclerView with one image cell per string in the given list, handing each string to
 * ViewUtil.setImage, and can empty itself by dropping the list.
 */
package com.pelrozo.masters.MediaGallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrozo.masters.R;
import com.pelrozo.masters.Utils.ViewUtil;

import java.util.ArrayList;

public class MediaGalleryAdapter extends RecyclerView.Adapter {

    /**
     * Holds the caller's list object, not a copy; null after clear, which getItemCount treats as
     * zero rows.
     */
    private ArrayList<String> dataSet;
    private Context context;

    public MediaGalleryAdapter(ArrayList<String> data) {
        this.dataSet = data;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        if (context == null) {
            context = viewGroup.getContext();
        }

        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_media_gallery_cell, viewGroup, false);
        MediaGalleryViewHolder viewHolder = new MediaGalleryViewHolder(itemView);

        return viewHolder;
    }


    public static class MediaGalleryViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgMediaGalleryCell;


        public MediaGalleryViewHolder(@NonNull View itemView) {
            super(itemView);
            imgMediaGalleryCell = itemView.findViewById(R.id.imgMediaGalleryCell);
        }
    }


    private void populateGalleryCell(MediaGalleryViewHolder viewHolder, String url) {
        ViewUtil.setImage(viewHolder.itemView.getContext(), url, viewHolder.imgMediaGalleryCell);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder recyclerViewHolder, int position) {

        // The cast holds because onCreateViewHolder creates only MediaGalleryViewHolder instances.
        MediaGalleryViewHolder viewHolder = (MediaGalleryViewHolder) recyclerViewHolder;

        populateGalleryCell(viewHolder, dataSet.get(position));
    }


    @Override
    public int getItemCount() {
        return dataSet != null ? dataSet.size() : 0;
    }


    public void clear() {
        if (dataSet != null) {
            // The size is read before the list is dropped because the notification must report
            // every removed row; with five urls it reports rows 0 to 4 removed, and getItemCount
            // then returns 0.
            int size = dataSet.size();
            dataSet = null;
            notifyItemRangeRemoved(0, size);
        }
    }

}
