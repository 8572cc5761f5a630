/*
 * Shows events fetched from the server, narrowed to one month chosen in a spinner and optionally
 * to one type chosen in a filter panel. After the view is built, an empty events adapter is
 * attached and a background request is started. Its reply arrives in onPostExecuteResponse, which
 * stores all events, filters and month labels, picks a starting month and configures the spinner.
 * Each later change of month, and the "view items" button, goes through performMonthFilter, which
 * applies the type filter and then the month and refills in place the list the adapter holds.
 */
package com.pelrozo.masters.Events;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrozo.masters.Entities.EventObject;
import com.pelrozo.masters.Entities.MediaFilterObject;
import com.pelrozo.masters.Entities.UserObject;
import com.pelrozo.masters.Home.PopularVideo.FilterInterface;
import com.pelrozo.masters.Home.PopularVideo.FiltersAdapter;
import com.pelrozo.masters.Home.Upcoming.UpcomingEventsAdapter;
import com.pelrozo.masters.Home.Upcoming.UpcomingEventsInterface;
import com.pelrozo.masters.HttpConnections.EventsAndCoursesHttpRequest;
import com.pelrozo.masters.HttpConnections.EventsInterface;
import com.pelrozo.masters.Loading.LoadingFragment;
import com.pelrozo.masters.R;
import com.pelrozo.masters.Utils.ActivityUtil;
import com.pelrozo.masters.Utils.AnalyticsEvents;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;
import com.pelrozo.masters.Utils.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class EventsCoursesFragment extends Fragment implements View.OnClickListener, EventsInterface, FilterInterface, UpcomingEventsInterface {

    /**
     * Tag passed when popping this screen from the back stack.
     */
    public static final String FRAGMENT_TAG = "EVENTS_AND_COURSES";

    LoadingFragment loadingFragment;
    /**
     * Root view kept from onCreateView and dropped in onDestroyView.
     */
    private View mLeak;

    ImageView imgBack;
    TextView txtHeaderTitle;

    LinearLayout llMediaFilters, llMediaClearFilters;
    RelativeLayout rlMediaFilters;
    RecyclerView rvFilters;
    TextView txtFilterCount;
    FiltersAdapter adapterFilters;
    TextView txtFilterViewItems;
    /**
     * Type filters from the reply; onFilterItemClicked keeps at most one of them selected.
     */
    ArrayList<MediaFilterObject> arrFilters = new ArrayList<>();

    RecyclerView rvEvents;
    Spinner spinnerCalendar;
    TextView txtCalendarMonthYear;
    LinearLayout lSpinnerContainer;
    UpcomingEventsAdapter adapterEvents;
    CalendarMonthsSpinnerAdapter adapterSpinner;

    /**
     * Argument keys: when isFromNotification is true, notificationInfo holds an event id as a
     * string, and the list opens on that event's month.
     */
    public static final String notificationInfo = "notificationInfo";
    public static final String isFromNotification = "isFromNotification";

    /**
     * arrAllEvents holds the full reply, arrEvents is the list object the events adapter was built
     * on, and arrMonths holds the spinner's month-and-year labels.
     */
    ArrayList<EventObject> arrAllEvents = new ArrayList<>();
    ArrayList<EventObject> arrEvents = new ArrayList<>();
    ArrayList<String> arrMonths = new ArrayList<>();


    /**
     * The framework needs a public no-argument constructor to recreate the fragment, so data
     * arrives through the arguments Bundle instead.
     */
    public EventsCoursesFragment()
    {
    }

    //// LIFECYCLE-->
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        mLeak = inflater.inflate(R.layout.fragment_events_and_courses, container, false);
        return mLeak;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
        // The events adapter must exist before the request starts, because the reply handler calls
        // adapterEvents directly without a null check.
        populateEventRecycler();
        callEventsApi();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume; the context is wrapped in a WeakReference, so the logger does not
        // hold it strongly.
        AnalyticsEvents.logScreenNameEvent("Events & Courses", "MainActivity", new WeakReference<Context>(getContext()));
    }

    //// INIT VIEWS
    private void initViews(View view)
    {
        // Back Button
        imgBack = view.findViewById(R.id.img_back);
        imgBack.setOnClickListener(this);

        // Header
        txtHeaderTitle = view.findViewById(R.id.txtHeaderTitle);
        txtHeaderTitle.setText(R.string.events_courses);

        // Filters
        rvFilters = view.findViewById(R.id.rvFilters);
        llMediaFilters = view.findViewById(R.id.llMediaFilters);
        llMediaFilters.setOnClickListener(this);
        txtFilterCount = view.findViewById(R.id.txtFilterCount);

        // Events
        rlMediaFilters = view.findViewById(R.id.rlMediaFilters);
        llMediaClearFilters = view.findViewById(R.id.llMediaClearFilters);
        llMediaClearFilters.setOnClickListener(this);
        txtFilterViewItems = view.findViewById(R.id.txtFilterViewItems);
        txtFilterViewItems.setOnClickListener(this);
        rvEvents = view.findViewById(R.id.rvEvents);
        spinnerCalendar = view.findViewById(R.id.spEventsCalendarSpinner);
        txtCalendarMonthYear = view.findViewById(R.id.txtCalendarMonthYear);
        lSpinnerContainer = view.findViewById(R.id.lSpinnerContainer);
        lSpinnerContainer.setOnClickListener(this);
        spinnerCalendar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The chosen label is copied to the header and marked in the adapter so its row is
                // drawn larger. It is then used to filter the list.
                txtCalendarMonthYear.setText(spinnerCalendar.getSelectedItem().toString());
                adapterSpinner.updateSelectedDate(txtCalendarMonthYear.getText().toString());
                adapterSpinner.notifyDataSetChanged();
                performMonthFilter(txtCalendarMonthYear.getText().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                // Stays hidden until lSpinnerContainer is tapped, which makes it visible again and
                // opens it.
                spinnerCalendar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Releases listeners, adapters and lists; a recreated view gets new adapters from
        // onViewCreated and new lists from the next reply.
        imgBack.setOnClickListener(null);
        llMediaFilters.setOnClickListener(null);
        txtFilterViewItems.setOnClickListener(null);
        lSpinnerContainer.setOnClickListener(null);

        if (adapterEvents != null)
        {
            adapterEvents.clear();
            adapterEvents = null;
        }
        if (adapterFilters != null)
        {
            adapterFilters.clear();
            adapterFilters = null;
        }
        if (adapterSpinner != null)
        {
            adapterSpinner.clear();
            adapterSpinner = null;
        }
        if (loadingFragment != null)
        {
            loadingFragment = null;
        }
        if (rvFilters != null)
        {
            rvFilters.setAdapter(null);
            rvFilters = null;
        }
        if (rvEvents != null)
        {
            rvEvents.setAdapter(null);
            rvEvents = null;
        }

        arrAllEvents = null;
        // A fresh list, not null: the next view's adapter is built on it and the reply refills it.
        arrEvents = new ArrayList<>();
        arrFilters = null;
        arrMonths = null;
        mLeak = null;
    }

    //// ON-CLICKs
    @Override
    public void onClick(View v)
    {
        // The filter button builds or reattaches the filter adapter and shows the panel. Clear
        // only unselects filters in the panel. View items applies the filters to the current month
        // and closes the panel.
        switch (v.getId())
        {
            case R.id.img_back:
                ActivityUtil.popBackToPrevScreen(new WeakReference<AppCompatActivity>((AppCompatActivity) getActivity()), EventsCoursesFragment.FRAGMENT_TAG);
                break;
            case R.id.llMediaFilters:
                populateFiltersRecycler();
                updateFiltersRecycler();
                break;
            case R.id.llMediaClearFilters:
                clearFilters();
                break;
            case R.id.txtFilterViewItems:
                performMonthFilter(txtCalendarMonthYear.getText().toString());
                rlMediaFilters.setVisibility(View.GONE);
                break;
            case R.id.lSpinnerContainer:
                // performClick opens the dropdown, and the spinner is made visible because
                // onNothingSelected may have hidden it.
                spinnerCalendar.performClick();
                spinnerCalendar.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    //// CALL API
    private void callEventsApi()
    {
        if (getContext() != null)
        {
            // The loading screen is shown first, and the request is sent only when stored account
            // info exists.
            displayLoading();

            UserObject userObject = SharedPreferencesUtil.getAccountInfo(getContext());
            if (userObject != null)
            {
                // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
                // queuing behind them on the default serial executor; the reply comes back through
                // onPostExecuteResponse on this fragment.
                new EventsAndCoursesHttpRequest.GetEventsTask(userObject, getContext(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private void displayLoading()
    {
        if (getFragmentManager() != null)
        {
            loadingFragment = ActivityUtil.displayLoading(getFragmentManager());
        }
    }

    //// POPULATE + RELOAD
    private void populateFiltersRecycler()
    {
        if (rvFilters != null)
        {
            if (adapterFilters == null)
            {
                // Built only once, and it keeps the arrFilters list it was given at that time.
                adapterFilters = new FiltersAdapter(EventsCoursesFragment.this, arrFilters, true);
            }
            rvFilters.setAdapter(adapterFilters);
            rvFilters.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            rvFilters.setNestedScrollingEnabled(true);
        }
    }

    private void populateEventRecycler()
    {
        if (rvEvents != null)
        {
            if (adapterEvents == null)
            {
                // Built on arrEvents, which is why that list is later refilled in place rather
                // than replaced.
                adapterEvents = new UpcomingEventsAdapter(arrEvents, EventsCoursesFragment.this, true);
            }
            rvEvents.setAdapter(adapterEvents);
            rvEvents.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            rvEvents.setNestedScrollingEnabled(true);
        }
    }

    private void updateFiltersRecycler()
    {
        // Needs adapterFilters, so populateFiltersRecycler must have run first.
        adapterFilters.notifyDataSetChanged();
        rvFilters.invalidate();

        rlMediaFilters.setVisibility(View.VISIBLE);
    }

    private void clearFilters()
    {
        // Only resets the selection in the panel; the events list is filtered again only when
        // "view items" is pressed.
        for (int position = 0; position < arrFilters.size(); position++)
        {
            MediaFilterObject filterObject = arrFilters.get(position);
            filterObject.setSelected(false);
        }
        updateFiltersRecycler();
    }

    @Override
    public void onPostExecuteResponse(ArrayList arrGetEventsResponse)
    {
        // Dismissed first, so the loading screen also goes when the request failed and the list
        // is empty (the get(0) below then throws and the task drops the exception).
        loadingFragment = ActivityUtil.dismissLoading(loadingFragment, getFragmentManager());
        // The reply is positional: index 0 holds the events, 1 the filters and 2 the month labels.
        arrAllEvents = (ArrayList<EventObject>) arrGetEventsResponse.get(0);
        arrFilters = (ArrayList<MediaFilterObject>) arrGetEventsResponse.get(1);
        arrMonths = (ArrayList<String>) arrGetEventsResponse.get(2);

        // The filter button stays hidden when the reply has no filters.
        if (arrFilters.size() > 0)
            llMediaFilters.setVisibility(View.VISIBLE);

        if (getArguments() != null
                && getArguments().containsKey(isFromNotification)
                && getArguments().getBoolean(isFromNotification)
                && getArguments().containsKey(notificationInfo))
        {
            // The notification's event id; if no event carries it, the screen falls back to
            // showEvents.
            int notification_event_id = Integer.parseInt(getArguments().getString(notificationInfo));

            int index = arrAllEvents.indexOf(new EventObject()
            {
                @Override
                public boolean equals(@Nullable Object obj)
                {
                    if (!(obj instanceof EventObject))
                    {
                        return false;
                    }

                    return ((EventObject) obj).getId() == notification_event_id;
                }
            });

            if (index != -1)
            {
                EventObject eventObj = arrAllEvents.get(index);

                // Built as month, a space and year, the same form as the spinner labels and
                // getMonth_year, so it can be looked up in arrMonths and used as the filter value.
                String calendarDate = eventObj.getMonth() + " " + eventObj.getYear();
                txtCalendarMonthYear.setText(calendarDate);
                configureCalendarSpinner(calendarDate, arrMonths.indexOf(calendarDate));
                performMonthFilter(calendarDate);
            } else
            {
                showEvents();
            }
        } else // Events
        {
            showEvents();
        }
    }

    private void showEvents()
    {
        // Events
        if (arrMonths.size() > 0)
        {
            // arrMonths is non-empty here, so this always picks the last label, e.g. index 4 of 5
            // labels.
            int currentDateIndex = arrMonths.size() - 1 >= 0 ? arrMonths.size() - 1 : 0;
            String calendarDate = arrMonths.get(currentDateIndex);

            // First event that has not ended yet
            int index = arrAllEvents.indexOf(new EventObject()
            {
                @Override
                public boolean equals(@Nullable Object obj)
                {
                    if (!(obj instanceof EventObject))
                    {
                        return false;
                    }

                    // As with the other indexOf calls here, the anonymous subclass's equals is
                    // called with each element, which makes this a test on event_end.
                    return ((EventObject) obj).getEvent_end().compareTo(new Date()) > 0;
                }
            });
            // The month of the first event, in reply order, whose end lies after now replaces the
            // last label; with no such event the last label stays.
            if (index != -1)
            {
                calendarDate = arrAllEvents.get(index).getMonth_year();
            }
            txtCalendarMonthYear.setText(calendarDate);
            configureCalendarSpinner(calendarDate, arrMonths.indexOf(calendarDate));
            performMonthFilter(calendarDate);
        } else if (arrAllEvents.size() > 0)
        { // Show all events regardless of months, refilled in place as in performMonthFilter
            arrEvents.clear();
            arrEvents.addAll(arrAllEvents);
            adapterEvents.notifyDataSetChanged();
        }
    }

    //// ON-CLICK EVENT-->
    @Override
    public void onFilterItemClicked(int position)
    {
        // Toggle example: with A selected, tapping B clears A and selects B, and tapping B again
        // leaves none selected. The events list is not filtered again until "view items" is
        // pressed.
        MediaFilterObject mediaFilterObject = arrFilters.get(position);

        boolean isSelected = mediaFilterObject.isSelected();
        for (int filterIndex = 0; filterIndex < arrFilters.size(); filterIndex++)
        {
            MediaFilterObject filterObject = arrFilters.get(filterIndex);
            filterObject.setSelected(false);
        }
        // Single filter: toggle the clicked one, all others are cleared
        mediaFilterObject.setSelected(!isSelected);
        arrFilters.set(position, mediaFilterObject);
        updateFiltersRecycler();
    }

    //// INTERFACE CALLBACK-->
    @Override
    public void onViewMoreUpcomingClicked()
    {
    }

    //// DROP-DOWN SPINNER-->
    private void configureCalendarSpinner(String currentDate, int currentIndex)
    {
        if (arrMonths.size() > 0 && getContext() != null)
        {
            // Later calls reuse the same adapter, so the spinner's count stays at the number of
            // labels there were when it was first built.
            int listSize = arrMonths.size();
            if (adapterSpinner == null)
            {
                adapterSpinner = new CalendarMonthsSpinnerAdapter(getContext(), arrMonths, currentDate)
                {
                    @Override
                    public int getCount()
                    {
                        return listSize;
                    }
                };
            }
            spinnerCalendar.setAdapter(adapterSpinner);
            // currentIndex comes from arrMonths.indexOf of the chosen label.
            spinnerCalendar.setSelection(currentIndex);
        }
    }

    private void performMonthFilter(String filterDate)
    {
        // The type filter is applied first, then the month: only events whose getMonth_year equals
        // filterDate are kept from getFilteredEvents's result.
        Collection<EventObject> collEvents = ViewUtil.filter(getFilteredEvents(arrAllEvents), o -> o.getMonth_year().equals(filterDate));
        // Refilled in place because the adapter was built on this list; the list is then handed
        // over again and redrawn.
        arrEvents.clear();
        arrEvents.addAll(collEvents);
        adapterEvents.updateEventsList(arrEvents);
        adapterEvents.notifyDataSetChanged();
    }

    private ArrayList<EventObject> getFilteredEvents(ArrayList<EventObject> arrEventsByMonth)
    {
        ArrayList<EventObject> arrNewEvents = new ArrayList<EventObject>();
        boolean isAnyFilterSelected = false;
        // Get ALL selected filters
        for (MediaFilterObject filter : arrFilters)
        {
            if (filter.isSelected())
            {
                isAnyFilterSelected = true;

                // Events matching each selected filter's taxonomy are appended; e.g. with one
                // selected filter whose taxonomy matches 3 of 10 events, 3 are returned.
                Collection<EventObject> collEventsType = ViewUtil.filter(arrEventsByMonth, o -> o.getType().equals(filter.getTaxonomy()));
                if (collEventsType.size() > 0)
                {
                    arrNewEvents.addAll(collEventsType);
                }
            }
        }
        // With no filter selected, the full arrAllEvents list comes back unchanged; with a
        // selected filter that matches nothing the result is empty, so the month filter then shows
        // nothing.
        return isAnyFilterSelected ? arrNewEvents : arrAllEvents;
    }
}
