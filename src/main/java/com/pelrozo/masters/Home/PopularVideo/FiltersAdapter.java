/*
 * Shows a list of media filters in which entries with id -1 are header rows showing their name,
 * and all others are filter cells with a name and a check mark shown while selected.
 * getItemViewType, onCreateViewHolder and onBindViewHolder share that id test, so each holder is
 * cast to the type it was made as. Taps on cells go to the FilterInterface with the tapped
 * position. clear() empties the list and drops the listener.
 */
package com.pelrozo.masters.Home.PopularVideo;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrozo.masters.Entities.MediaFilterObject;
import com.pelrozo.masters.Entities.Predicate;
import com.pelrozo.masters.R;
import com.pelrozo.masters.Utils.StringUtil;
import com.pelrozo.masters.Utils.ViewUtil;

import java.util.ArrayList;
import java.util.Collection;

public class FiltersAdapter extends RecyclerView.Adapter {

    private FilterInterface mInterface;
    private boolean displayAllFilters;
    /**
     * The caller's list itself, not a copy, so clear() also empties it for the caller.
     */
    private ArrayList<MediaFilterObject> dataSet;
    private Context context;

    public FiltersAdapter(FilterInterface filterInterface, ArrayList<MediaFilterObject> filters, boolean all) {
        mInterface = filterInterface;
        displayAllFilters = all;
        dataSet = filters;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(context == null) {
            context = parent.getContext();
        }
        // View types 0 (filter cell) and 1 (header) are the values getItemViewType returns.
        switch (viewType) {
            case 0:
                // filter cell data
                final View filterView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_filter_cell, parent, false);
                final FilterCellViewHolder filterCellViewHolder = new FilterCellViewHolder(filterView);
                filterCellViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at tap time, so it reflects changes since binding;
                        // RecyclerView gives NO_POSITION (-1) when the item was removed or a
                        // layout is pending.
                        mInterface.onFilterItemClicked(filterCellViewHolder.getAdapterPosition());
                    }
                });
                return filterCellViewHolder;
            case 1:
                // filter cell header
                final View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_filter_header_cell, parent, false);
                return new FilterHeaderViewHolder(headerView);
            default:
                return null;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return dataSet.get(position).getId() == -1 ? 1 : 0;
    }

    private void populateFilterCellRow(FilterCellViewHolder holder, MediaFilterObject filterObject) {
        if(filterObject != null) {
            holder.txtFilterName.setText(StringUtil.stringIsNotEmpty(filterObject.getName()) ? filterObject.getName() : "");
            // GONE rather than INVISIBLE, so an unselected row keeps no space for the check mark.
            holder.imgFilter.setVisibility(filterObject.isSelected()? View.VISIBLE : View.GONE);
        }
    }

    private void populateFilterHeaderRow(FilterHeaderViewHolder holder, String txtHeader) {
        holder.txtFilterCellHeader.setText(txtHeader);
        // The underline flag is OR-ed into the current flags so any paint flags already set stay
        // on.
        holder.txtFilterCellHeader.setPaintFlags(holder.txtFilterCellHeader.getPaintFlags() |Paint.UNDERLINE_TEXT_FLAG);
        // The divider above the header is hidden for the "Anatomy" header and for an empty one.
        holder.viewTopLine.setVisibility(txtHeader.equals("Anatomy")|| txtHeader.equals("")? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(dataSet.get(position).getId() == -1) {
            populateFilterHeaderRow((FilterHeaderViewHolder) holder, dataSet.get(position).getName());
        } else {
            populateFilterCellRow((FilterCellViewHolder) holder, dataSet.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // When all filters are shown, the count is the full list size, or 0 for a null list.
        if (displayAllFilters) {
            return dataSet != null ? dataSet.size() : 0;
        } else {
            // Otherwise the count is how many entries have taxonomy "anatomy", while positions 0
            // to count-1 are bound straight from dataSet: a list of 10 with 3 such entries shows
            // its first 3 entries, whatever their taxonomy.
            Predicate<MediaFilterObject> filterObjectPredicate = new Predicate<MediaFilterObject>() {
                @Override
                public boolean apply(MediaFilterObject input) {
                    return input.getTaxonomy().equals("anatomy");
                }
            };
            Collection<MediaFilterObject> anatomyFilters = ViewUtil.filter(dataSet, filterObjectPredicate);
            return anatomyFilters != null ? anatomyFilters.size() : 0;
        }
    }

    /**
     * Only sets the flag and does not notify the adapter, so the caller must refresh the list for
     * the new count to show.
     */
    public void updateFilterDisplay(boolean all) {
        displayAllFilters = all;
    }

    public void clear() {
        if(dataSet != null) {
            // The size is read before clearing so the removed range covers every old item.
            int size = dataSet.size();
            dataSet.clear();
            notifyItemRangeRemoved(0, size);
            mInterface = null;
        }
    }

    public static class FilterCellViewHolder extends RecyclerView.ViewHolder {

        private TextView txtFilterName;
        private ImageView imgFilter;

        FilterCellViewHolder(View itemView) {
            super(itemView);

            txtFilterName = itemView.findViewById(R.id.txtFilter);
            imgFilter = itemView.findViewById(R.id.imgFilterChecked);
        }
    }

    public static class FilterHeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView txtFilterCellHeader;
        private View viewTopLine;

        public FilterHeaderViewHolder(View itemView) {
            super(itemView);
            txtFilterCellHeader = itemView.findViewById(R.id.txtFilterCellHeader);
            viewTopLine = itemView.findViewById(R.id.viewTopLine);
        }
    }
}
