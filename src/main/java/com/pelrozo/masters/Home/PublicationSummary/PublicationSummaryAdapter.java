/*
 * Binds a list of MediaObject items to a RecyclerView as publication rows followed by one trailing
 * view-more row, and passes taps to a PublicationSummaryInterface listener. getItemViewType and
 * onBindViewHolder use the same position test, so the holder created for a position matches the
 * cast made when it is bound. The parent's Context is cached on the first onCreateViewHolder call
 * and read later for resource lookups while binding. clear empties the shared list, tells the
 * RecyclerView the rows are gone and drops the listener.
 */
package com.pelrozo.masters.Home.PublicationSummary;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.R;
import com.pelrozo.masters.Utils.StringUtil;

import java.util.ArrayList;

public class PublicationSummaryAdapter extends RecyclerView.Adapter {

  /**
   * Held by reference, so clear() also empties the list the caller passed in.
   */
  private ArrayList<MediaObject> dataSet;
  /**
   * Cached from the parent on the first onCreateViewHolder and read by populateViewMoreRow;
   * RecyclerView creates a holder before it binds one.
   */
  private Context context;
  private PublicationSummaryInterface mInterface;

  public PublicationSummaryAdapter(ArrayList<MediaObject> dataSet, PublicationSummaryInterface output) {
    this.dataSet = dataSet;
    this.mInterface = output;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if(context == null) {
      context = parent.getContext();
    }

    switch (viewType) {
      case 0:
        View v1 = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.layout_publication_item, parent, false);
        PublicationTypeViewHolder holderPublicationSummaries = new PublicationTypeViewHolder(v1);

        // getAdapterPosition is read when the row is tapped, so the reported index follows the row
        // even after items move.
        holderPublicationSummaries.itemView.setOnClickListener(v -> mInterface.onPublicationSummaryClicked(holderPublicationSummaries.getAdapterPosition()));
        return holderPublicationSummaries;
      case 1:
        View v2 = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.layout_view_more, parent, false);
        ViewMoreTypeViewHolder holderViewMore = new ViewMoreTypeViewHolder(v2);

        holderViewMore.itemView.setOnClickListener(v -> mInterface.onViewMorePublicationSummariesClicked());
        return holderViewMore;
      default:
        return null;
    }
  }

  @Override
  public int getItemViewType (int position) {

    // The last position is always the view-more row, so the final list element is never shown as a
    // publication; with four items, positions 0 to 2 return 0 and position 3 returns 1. A null
    // list gives a count of zero, so no position is ever asked for.
    return dataSet !=null && position < dataSet.size()-1 ? 0 : 1;
  }

  private void populateDefaultRow(PublicationTypeViewHolder holder, MediaObject item) {

    if (item != null) {
      holder.textView_title.setText(StringUtil.stringIsNotEmpty(item.getTitle()) ? item.getTitle() : "");
      // The description is parsed as HTML, so markup in it renders as styled text rather than as
      // raw tags.
      Spanned html = Html.fromHtml(StringUtil.stringIsNotEmpty(item.getDescription()) ? item.getDescription() : "");
      holder.textView_description.setText(html);
      holder.textView_date.setText(StringUtil.stringIsNotEmpty(item.getDate()) ? item.getDate() : "");
    }
    else {
      holder.textView_title.setText("");
      holder.textView_description.setText("");
      holder.textView_date.setText("");
    }
  }

  private void populateViewMoreRow(ViewMoreTypeViewHolder holder) {

    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
    layoutParams.height = (int)context.getResources().getDimension(R.dimen.dimen_190dp);
    holder.itemView.setLayoutParams(layoutParams);

    holder.textView.setText(R.string.view_more_news);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    // Same test as getItemViewType, so each cast below matches the holder created for this
    // position.
    if( dataSet !=null && position < dataSet.size()-1 ) {

      MediaObject item = dataSet != null ? dataSet.get(position) : null;
      populateDefaultRow((PublicationTypeViewHolder) holder, item);
    }
      else {
        populateViewMoreRow((ViewMoreTypeViewHolder) holder);
      }
  }

  @Override
  public int getItemCount() {
    return dataSet!=null ? dataSet.size() : 0;
  }

  public void clear() {
    if(dataSet != null){
      int prevDataSize = dataSet.size();
      dataSet.clear();
      // Reports the old size as removed before dropping the listener; getItemCount then returns
      // zero.
      notifyItemRangeRemoved(0, prevDataSize);
      mInterface = null;
    }
  }

  public static class ViewMoreTypeViewHolder extends RecyclerView.ViewHolder {
    TextView  textView;

    public ViewMoreTypeViewHolder(View itemView) {
      super(itemView);

      textView = itemView.findViewById(R.id.text_view_view_more);
    }
  }

  public static class PublicationTypeViewHolder extends RecyclerView.ViewHolder {
    private TextView textView_title;
    private TextView textView_description;
    private TextView textView_date;

    PublicationTypeViewHolder(View v) {
      super(v);

      textView_title        = v.findViewById(R.id.text_view_title);
      textView_description  = v.findViewById(R.id.text_view_description);
      textView_date         = v.findViewById(R.id.text_view_date);
    }

  }

}
