/*
 * Binds a list of EventObject items to a RecyclerView in one of two modes fixed at construction.
 * In the default mode every position but the last shows an event cell, and the last shows a
 * view-more row whose tap goes to the UpcomingEventsInterface listener. In events-and-courses mode
 * every position shows an event-and-courses cell and no view-more row appears. getItemViewType and
 * onBindViewHolder make the same choice, so each bound holder has the type its cast expects. Both
 * cell kinds colour their background by the item's type code and fill their text with fallbacks
 * for empty fields.
 */
package com.pelrozo.masters.Home.Upcoming;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrozo.masters.Entities.EventObject;
import com.pelrozo.masters.R;
import com.pelrozo.masters.Utils.Constants;
import com.pelrozo.masters.Utils.StringUtil;

import java.util.ArrayList;

//Adapting an ArrayList of Event objects into the RecyclerView
public class UpcomingEventsAdapter extends RecyclerView.Adapter {

  /**
   * Values returned by getItemViewType and matched in onCreateViewHolder to pick the layout and
   * holder.
   */
  private static final int VIEW_TYPE_EVENT                 = 0;
  private static final int VIEW_TYPE_SEE_MORE              = 1;
  static final int VIEW_TYPE_EVENT_AND_COURSES = 2;

  /**
   * Cached from the first parent seen in onCreateViewHolder and used while binding to read colours
   * and dimensions.
   */
  private Context context;
  private boolean isEventsAndCourses;
  private ArrayList<EventObject> dataSet;
  private UpcomingEventsInterface mInterface;

  public UpcomingEventsAdapter(ArrayList<EventObject> mData, UpcomingEventsInterface output,
      Boolean... extras) {

    this.dataSet = mData;
    this.mInterface = output;
    // Only the first extra counts: no extras or false keeps the default mode, and true switches to
    // events-and-courses mode.
    this.isEventsAndCourses = (extras.length > 0 && extras[0]);
  }

  @NonNull @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    if (context == null) {
      context = parent.getContext();
    }

    switch (viewType) {
      case VIEW_TYPE_EVENT:
        View v = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.layout_upcoming_events_cell, parent, false);
        // Neither cell kind gets a click listener, so in this adapter only the view-more row
        // reports taps.
        return new EventTypeViewHolder(v);
      case VIEW_TYPE_SEE_MORE:
        View v1 = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.layout_view_more, parent, false);
        ViewMoreTypeViewHolder holderViewMore = new ViewMoreTypeViewHolder(v1);

        holderViewMore.itemView.setOnClickListener(view -> mInterface.onViewMoreUpcomingClicked());
        return holderViewMore;
      case VIEW_TYPE_EVENT_AND_COURSES:
        View eventAndCoursesCellView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.layout_events_and_courses_cell, parent, false);
        return new EventsAndCoursesCellViewHolder(eventAndCoursesCellView);
      default:
        return null;
    }
  }

  @Override public int getItemViewType(int position) {
    // In this mode no view-more row is used, so every list element, including the last, is shown
    // as a cell.
    if (isEventsAndCourses) {
      return VIEW_TYPE_EVENT_AND_COURSES;
    }
    // With three events, positions 0 and 1 are event cells and position 2 becomes the view-more
    // row, so the third event is not shown.
    return (dataSet != null && position < dataSet.size() - 1) ?
        VIEW_TYPE_EVENT :
        VIEW_TYPE_SEE_MORE;
  }

  private void populateDefaultRow(EventTypeViewHolder holder, EventObject item) {
    // When the item or its type code is null nothing is written, so the cell keeps whatever an
    // earlier binding set on it.
    if (item != null && item.getType() != null) {
      // Codes "15" and "16" get their own colours; "14" and any other code share the same default
      // colour.
      switch (item.getType()) {
        case "14":
          holder.rlUpcomingEvents.setBackgroundColor(
              context.getResources().getColor(R.color.colorJungleMist));
          break;
        case "15":
          holder.rlUpcomingEvents.setBackgroundColor(
              context.getResources().getColor(R.color.colorGeyser));
          break;
        case "16":
          holder.rlUpcomingEvents.setBackgroundColor(
              context.getResources().getColor(R.color.colorGeyserDark));
          break;
        default:
          holder.rlUpcomingEvents.setBackgroundColor(
              context.getResources().getColor(R.color.colorJungleMist));
          break;
      }
          //Type
        if(Constants.lEventsType.get(item.getType()) != null) {
          // The label comes from the lEventsType lookup keyed by the same type code; a code with
          // no entry gets an empty label.
          holder.txtEventType.setText(Constants.lEventsType.get(item.getType()));
        } else {
          holder.txtEventType.setText("");
        }

        //Title
          holder.txtEventTitle.setText(StringUtil.stringIsNotEmpty(item.getTitle()) ? item.getTitle() : "New event");
          //Date
          holder.txtEventDate.setText(StringUtil.stringIsNotEmpty(item.getDate()) ? item.getDate() : "");
          //Location
          holder.txtEventLocation.setText(StringUtil.stringIsNotEmpty(item.getLocation()) ? item.getLocation() : "");
        }
  }

  private void populateViewMoreRow(ViewMoreTypeViewHolder holder) {
    RecyclerView.LayoutParams layoutParams =
        (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
    // Fixed height for the view-more row, read from a dimension resource in pixels and truncated
    // to an int.
    layoutParams.height = (int) context.getResources().getDimension(R.dimen.dimen_185dp);
    holder.itemView.setLayoutParams(layoutParams);

    holder.textView.setText(R.string.view_more_events);
  }

  /**
   * Uses the same null guard, colour choice and label lookup as populateDefaultRow, but shows the
   * date as separate day, month and year fields, set exactly as returned with no empty-string
   * fallback.
   */
  private void populateEventAndCoursesRow(EventsAndCoursesCellViewHolder holder, EventObject item) {
    if (item != null && item.getType() != null) {
      switch (item.getType()) {
        case "14":
          holder.rlEventsAndCoursesCell.setBackgroundColor(
              context.getResources().getColor(R.color.colorJungleMist));
          break;
        case "15":
          holder.rlEventsAndCoursesCell.setBackgroundColor(
              context.getResources().getColor(R.color.colorGeyser));
          break;
        case "16":
          holder.rlEventsAndCoursesCell.setBackgroundColor(
              context.getResources().getColor(R.color.colorGeyserDark));
          break;
        default:
          holder.rlEventsAndCoursesCell.setBackgroundColor(
              context.getResources().getColor(R.color.colorJungleMist));
          break;
      }

      //Type
      if (Constants.lEventsType.get(item.getType()) != null) {
        holder.txtEventType.setText(Constants.lEventsType.get(item.getType()));
      } else {
        holder.txtEventType.setText("");
      }
      //Title
      holder.txtEventTitle.setText(StringUtil.stringIsNotEmpty(item.getTitle()) ? item.getTitle() : "New event");
      //Location
      holder.txtEventLocation.setText(StringUtil.stringIsNotEmpty(item.getLocation()) ? item.getLocation() : "");
      //Days
      holder.txtEventDays.setText(item.getDays());
      //Month
      holder.txtEventMonth.setText(item.getMonth());
      //Year
      holder.txtEventYear.setText(item.getYear());
    }
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    // No null test is needed here: a null list makes getItemCount zero, so no position is bound.
    if (isEventsAndCourses) {
      populateEventAndCoursesRow((EventsAndCoursesCellViewHolder) holder,
          dataSet.get(position));
    } else if (dataSet != null && position < dataSet.size()-1) {
      // The position test matches getItemViewType, so this cast matches the holder created for
      // this position.
      EventTypeViewHolder eventHolder = (EventTypeViewHolder) holder;
      EventObject item = dataSet != null ? dataSet.get(position) : null;

      populateDefaultRow(eventHolder, item);
    } else {
      populateViewMoreRow((ViewMoreTypeViewHolder) holder);
    }
  }

  @Override
  public int getItemCount() {
    return dataSet != null ? dataSet.size() : 0;
  }

  public void clear() {
    if (dataSet != null) {
      int prevDataSize = dataSet.size();
      dataSet.clear();
      // Reports the old size as removed before the listener is dropped; getItemCount then returns
      // zero.
      notifyItemRangeRemoved(0, prevDataSize);
      mInterface = null;
    }
  }

  public void updateEventsList(ArrayList<EventObject> updatedEventsList) {
    // Swaps in the new list by reference without any notify call, so the RecyclerView shows it
    // only after the caller notifies the adapter.
    dataSet = updatedEventsList;
  }

  /**
   * Holds the label of layout_view_more, which populateViewMoreRow sets to the events text.
   */
  public static class ViewMoreTypeViewHolder extends RecyclerView.ViewHolder {
    private TextView textView;

    public ViewMoreTypeViewHolder(View itemView) {
      super(itemView);

      textView = itemView.findViewById(R.id.text_view_view_more);
    }
  }

  /**
   * Looks up the cell's views once, so that populateEventAndCoursesRow can set them on each bind
   * without searching again.
   */
  public static class EventsAndCoursesCellViewHolder extends RecyclerView.ViewHolder {
    private TextView txtEventType;
    private TextView txtEventTitle;
    private TextView txtEventLocation;
    private TextView txtEventDays;
    private TextView txtEventMonth;
    private TextView txtEventYear;
    private RelativeLayout rlEventsAndCoursesCell;

    EventsAndCoursesCellViewHolder(View v) {
      super(v);

      rlEventsAndCoursesCell = v.findViewById(R.id.rlEventsAndCoursesCell);
      txtEventType = v.findViewById(R.id.txtEventType);
      txtEventTitle = v.findViewById(R.id.txtEventTitle);
      txtEventLocation = v.findViewById(R.id.txtEventLocation);
      txtEventDays = v.findViewById(R.id.txtEventDays);
      txtEventMonth = v.findViewById(R.id.txtEventMonth);
      txtEventYear = v.findViewById(R.id.txtEventYear);
    }
  }

  /**
   * Looks up the upcoming-event cell's views once, so that populateDefaultRow can set them on each
   * bind.
   */
  public static class EventTypeViewHolder extends RecyclerView.ViewHolder {
    private TextView txtEventType;
    private TextView txtEventDate;
    private TextView txtEventTitle;
    private TextView txtEventLocation;
    private RelativeLayout rlUpcomingEvents;

    EventTypeViewHolder(View v) {
      super(v);

      rlUpcomingEvents   = v.findViewById(R.id.rlUpcomingEvents);
      txtEventType       = v.findViewById(R.id.txtUpcEventType);
      txtEventDate       = v.findViewById(R.id.txtUpcEventDate);
      txtEventTitle      = v.findViewById(R.id.txtUpcEventTitle);
      txtEventLocation   = v.findViewById(R.id.txtUpcEventLocation);
    }
  }
}
