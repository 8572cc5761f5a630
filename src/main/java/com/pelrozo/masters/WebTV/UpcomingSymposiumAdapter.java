/*
 * A RecyclerView adapter that shows upcoming events, each row with a logo, a title, a formatted
 * start date and a register button that opens the event's website. onCreateViewHolder inflates a
 * row and attaches the button's click handler once per holder. onBindViewHolder fills the row's
 * views from the EventObject at that position. The adapter keeps the caller's list by reference:
 * clear empties that same list and notifies the view, while updateList only swaps the reference,
 * so the caller must notify the adapter itself.
 */
package com.pelrozo.masters.WebTV;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelrozo.masters.Entities.EventObject;
import com.pelrozo.masters.R;
import com.pelrozo.masters.Utils.ViewUtil;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

@SuppressWarnings("All")
public class UpcomingSymposiumAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<EventObject> dataSet;

    public UpcomingSymposiumAdapter(ArrayList<EventObject> dataSet) {
        this.dataSet = dataSet;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The first parent's Context is kept and later used to start the browser Activity.
        if(context == null){
            context = viewGroup.getContext();
        }
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_upcoming_symp_cell, viewGroup, false);
        final UpcomingSymposiumHolder viewHolder = new UpcomingSymposiumHolder(v);
        viewHolder.btnUpcomingSympRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // The position is read at click time so a recycled holder opens the event
                    // currently bound to it; a missing position or missing url throws and is
                    // caught below.
                    EventObject event = dataSet.get(viewHolder.getAdapterPosition());

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.getEvent_contact_website().getString("url")));
                    context.startActivity(browserIntent);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        return viewHolder;
    }

    private void populateUpcomingSymposiumCell(UpcomingSymposiumHolder holder, EventObject event){
        try {
            if (event.getTitle() != null) {
                // A null or empty logo shows the placeholder instead.
                if(event.getLogo() != null && !event.getLogo().equals("")){
                    ViewUtil.setImage(holder.itemView.getContext(), event.getLogo(), holder.imgUpcomingSympBackground);
                }else{
                    // A recycled row drops the previous event's logo, loaded or still loading.
                    Glide.with(holder.itemView.getContext()).clear(holder.imgUpcomingSympBackground);
                    holder.imgUpcomingSympBackground.setImageResource(R.drawable.icon_placeholder);
                }

                holder.txtUpcomingSympTitle.setText(event.getTitle());
                // The button is shown only when the website field is a JSONObject; its "title" key
                // becomes the label.
                if(event.getEvent_contact_website() instanceof JSONObject){
                    holder.btnUpcomingSympRegister.setText(event.getEvent_contact_website().getString("title"));
                    holder.btnUpcomingSympRegister.setVisibility(View.VISIBLE);
                }else{
                    holder.btnUpcomingSympRegister.setVisibility(View.GONE);
                }

                // start_date must match "yyyy-MM-dd HH:mm:ss", or the date text stays empty.
                holder.txtUpcomingSympDate.setText("");
                if(!event.getStart_date().equals("")){
                    // Parsing and formatting both use the default time zone, so the hour is not
                    // converted; CET is literal text in the output.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = null;
                    try {
                        date = df.parse(event.getStart_date());
                        // The pattern gives a 12-hour hour with no leading zero, so 14:00:00
                        // prints as "at 2PM CET" and 00:30:00 as "at 12AM CET", after the day,
                        // month and year in dd.MM.yyyy order.
                        SimpleDateFormat df2 = new SimpleDateFormat("dd.MM.yyyy 'at' ha 'CET'");
                        DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
                        String[] ampm = {"AM", "PM"};
                        // Forces the AM/PM markers to these strings whatever the device locale
                        // would use.
                        dfs.setAmPmStrings(ampm);
                        df2.setDateFormatSymbols(dfs);
                        holder.txtUpcomingSympDate.setText(df2.format(date));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }catch (Exception e){
            Log.d("Exception", e.getMessage());
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int i) {
        UpcomingSymposiumHolder holder = (UpcomingSymposiumHolder) viewHolder;
        populateUpcomingSymposiumCell(holder, dataSet.get(i));
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        if(dataSet != null) {
            return dataSet.size();
        }
        return 0;
    }

    /**
     * No notify call is made here, so the view keeps showing old rows until the caller notifies
     * the adapter.
     */
    public void updateList(ArrayList<EventObject> list){
        dataSet = list;
    }

    public void clear() {
        if(dataSet != null) {
            // The size is read before clearing so the removal notice covers every row that was
            // shown.
            int size = dataSet.size();
            dataSet.clear();
            notifyItemRangeRemoved(0, size);
        }
    }

    /**
     * Looks up the row's views once per holder so binding does not repeat findViewById.
     */
    public static class UpcomingSymposiumHolder extends RecyclerView.ViewHolder {

        private ImageView imgUpcomingSympBackground;
        private TextView txtUpcomingSympTitle;
        private TextView txtUpcomingSympDate;
        private Button btnUpcomingSympRegister;

        public UpcomingSymposiumHolder(View view) {
            super(view);
            imgUpcomingSympBackground = view.findViewById(R.id.imgUpcomingSympBackground);
            txtUpcomingSympTitle = view.findViewById(R.id.txtUpcomingSympTitle);
            txtUpcomingSympDate = view.findViewById(R.id.txtUpcomingSympDate);
            btnUpcomingSympRegister = view.findViewById(R.id.btnUpcomingSympRegister);
        }
    }
}
