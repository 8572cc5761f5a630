package com.pelrozo.masters.Home.Anatomy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrozo.masters.Entities.MediaFilterObject;
import com.pelrozo.masters.R;

import java.util.List;
import java.util.Locale;

/**
 * Shows anatomy filters as icon-and-name cells. Taps report the adapter position to
 * AnatomyInterface.
 */
public class AnatomyAdapter extends RecyclerView.Adapter<AnatomyAdapter.RecyclerViewHolder> {

    private AnatomyInterface mInterface;
    private List<MediaFilterObject> items;
    private Context context;

    public AnatomyAdapter(List<MediaFilterObject> anatomyItems, AnatomyInterface anatomyInterface) {
        items = anatomyItems;
        mInterface = anatomyInterface;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is cached from the first parent. iconRes and the margin lookup in
        // onBindViewHolder depend on it being set here.
        if(context == null) {
            context = parent.getContext();
        }
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_anatomy_item, parent, false);
        final RecyclerViewHolder holder = new RecyclerViewHolder(itemView);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // clear() drops the listener, so a tap that lands after it is ignored.
                if(mInterface != null) {
                    mInterface.onAnatomyItemClicked(holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerViewHolder holder, int position) {
        MediaFilterObject filterObject = items.get(position);
        // Null entries and header entries (id -1) are shown blank, as the cell is inflated, so a
        // recycled holder does not keep what it showed before.
        if(filterObject == null || filterObject.getId() == -1) {
            holder.textView.setText(null);
            holder.imageView.setImageDrawable(null);
            return;
        }
        holder.textView.setText(filterObject.getName());
        // The drawable is found by name, e.g. "Heart" maps to icon_anatomy_heart. getIdentifier
        // returns 0 when no drawable has that name.
        int icon = iconRes("icon_anatomy_" + filterObject.getName().toLowerCase(Locale.ROOT));
        holder.imageView.setImageResource(icon);

        // Only the last cell is widened by 16dp and given a 16dp end margin. Every other cell gets
        // the layout's width back, since its holder may have been the last cell before.
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        int margin16dp = position == items.size() - 1 ? (int) context.getResources().getDimension(R.dimen.dimen_16dp) : 0;

        lp.width = holder.width + margin16dp;
        lp.setMarginEnd(margin16dp);
        holder.itemView.setLayoutParams(lp);
    }

    int iconRes(String icon) {
        return context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * items is the list passed to the constructor, so clearing it also empties the caller's list.
     * The listener is dropped afterwards.
     */
    public void clear() {
        if(items != null) {
            int size = items.size();
            items.clear();
            notifyItemRangeRemoved(0, size);
            mInterface = null;
        }
    }

    public class RecyclerViewHolder extends RecyclerView.ViewHolder {

        final TextView textView;
        final ImageView imageView;
        /** The cell's width as inflated, before onBindViewHolder widens the last one. */
        final int width;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            width = itemView.getLayoutParams().width;
            textView = itemView.findViewById(R.id.text_view_name);
            imageView = itemView.findViewById(R.id.image_view);
        }
    }
}
