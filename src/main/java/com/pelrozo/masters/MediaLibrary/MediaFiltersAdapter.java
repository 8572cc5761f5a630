/*
 * Lists filters as text rows taken from each map's name entry and marks one selected row with a
 * bold font and a visible bottom line. A tap stores the row's adapter position as the new
 * selection and reports it through MediaFiltersInterface. The stored index affects only rows bound
 * afterwards, since nothing here requests a rebind.
 */
package com.pelrozo.masters.MediaLibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrozo.masters.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MediaFiltersAdapter extends RecyclerView.Adapter {

    private ArrayList<HashMap<String, String>> dataSet;
    /**
     * Taken from the first parent in onCreateViewHolder, which runs before any bind, so
     * populateRow can load fonts with it.
     */
    private Context context;
    /**
     * Adapter position of the highlighted row, starting from the constructor argument.
     */
    private int selectedIndex = 0;
    private MediaFiltersInterface mInterface;

    public MediaFiltersAdapter(ArrayList<HashMap<String, String>> data, MediaFiltersInterface mInterface, int selectedIndex) {
        this.dataSet = data;
        this.mInterface = mInterface;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        if(context == null){
            context = viewGroup.getContext();
        }

        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_media_filter_cell, viewGroup, false);
        final MediaFiltersViewHolder viewHolder = new MediaFiltersViewHolder(itemView);

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at tap time, so a holder reused for another row
                // reports the row it shows now, not the one it was created for.
                selectedIndex = viewHolder.getAdapterPosition();
                mInterface.onItemClicked(viewHolder.getAdapterPosition());
            }
        });


        return viewHolder;
    }

    public static class MediaFiltersViewHolder extends RecyclerView.ViewHolder {
        private TextView txtMediaFilterName;
        private View vMediaFilterBottomLine;


        public MediaFiltersViewHolder(@NonNull View itemView) {
            super(itemView);
            txtMediaFilterName = itemView.findViewById(R.id.txtMediaFilterName);
            vMediaFilterBottomLine = itemView.findViewById(R.id.vMediaFilterBottomLine);
        }
    }




    private void populateRow(MediaFiltersViewHolder viewHolder, HashMap<String, String> map, int position) {

        if (map != null) {
            viewHolder.txtMediaFilterName.setText(map.get("name"));

            // Both branches set the font and the line's visibility because a recycled holder may
            // still carry the selected look from an earlier row.
            if(position == selectedIndex){
                viewHolder.vMediaFilterBottomLine.setVisibility(View.VISIBLE);
                viewHolder.txtMediaFilterName.setTypeface(ResourcesCompat.getFont(context,R.font.merriweather_sans_bold));
            }else{
                viewHolder.txtMediaFilterName.setTypeface(ResourcesCompat.getFont(context,R.font.merriweather_sans_regular));
                viewHolder.vMediaFilterBottomLine.setVisibility(View.GONE);
            }

        } else {
            viewHolder.txtMediaFilterName.setText("");
            viewHolder.vMediaFilterBottomLine.setVisibility(View.GONE);
        }
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder recyclerViewHolder, int position) {

        MediaFiltersViewHolder viewHolder = (MediaFiltersViewHolder) recyclerViewHolder;

        HashMap<String, String> map = dataSet.get(position);

        populateRow(viewHolder, map,position);
    }


    @Override
    public int getItemCount() {
        return dataSet != null ? dataSet.size() : 0;
    }


    public void clear() {

        if (dataSet != null) {
            int size = dataSet.size();
            // Empties the list object given to the constructor, so the caller's list is emptied
            // too; the click callback is dropped as well.
            dataSet.clear();
            notifyItemRangeRemoved(0, size);
            mInterface = null;
        }
    }



}
