/*
 * Drives the events and courses screen inside MainActivity from the menu and checks it against
 * TITLES and DAYS. Start days are counted from today, so monthOf and expected work out each month
 * label and list at run time. Rows are read from laid-out child views through rows(), which
 * returns titles or, for the filter list, check-mark states. One test stops StandInServer before
 * opening screens to see both pages stay usable with no answer. Another rebuilds the fragment's
 * view and feeds it an undated reply through onPostExecuteResponse.
 */
package com.pelrozo.masters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.pelrozo.masters.MenuTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrozo.masters.Entities.EventObject;
import com.pelrozo.masters.Events.EventsCoursesFragment;
import com.pelrozo.masters.Menu.MenuFragment;
import com.pelrozo.masters.Utils.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import server.StandInServer;

/** Events & courses: the list from EVENTS_COURSES by month, the month spinner, the type filter, back. */
@RunWith(RobolectricTestRunner.class)
public class EventsCoursesTest {

    /** The catalogue's events and the days from today they start on. */
    private static final String[] TITLES = {"Structural Heart Congress", "Virtual Symposium: Valve Therapies Today",
            "Transcatheter Techniques Course", "Hands-on Valve Repair Workshop", "Virtual Symposium: Imaging the Aortic Root",
            "International Vascular Congress", "Heart Team Education Course", "Mitral Disease Online Course"};
    /**
     * Paired by index with TITLES, so both arrays need the same length and order: Structural Heart
     * Congress starts 12 days from today and Mitral Disease Online Course 110, the latest, which
     * is why the spinner's last month is checked against monthOf(110).
     */
    private static final int[] DAYS = {12, 20, 35, 48, 64, 80, 95, 110};

    /**
     * Runs after every test, so the server is stopped here even after
     * unansweredEventsCallLeavesBothScreensUsable has already stopped it itself.
     */
    @After
    public void stopServer() throws InterruptedException {
        AppRun.settle();
        StandInServer.stop();
    }

    @Test
    public void eventsByMonthSpinnerAndTypeFilter() throws Exception {
        MainActivity main = MenuTest.openMenu();
        MenuTest.click(main, R.id.text_view_events);
        RecyclerView list = MenuTest.find(main, R.id.rvEvents);
        // Waits for the loading overlay to go and for at least one row view to exist, since rows()
        // reads laid-out children rather than the adapter.
        AppRun.waitFor(() -> !MenuTest.loading(main) && list.getChildCount() > 0);
        View screen = MenuTest.top(main).requireView();
        assertEquals(main.getString(R.string.events_courses), text(screen, R.id.txtHeaderTitle));

        // The month of the first event that has not ended, with its events.
        String month = monthOf(12);
        assertEquals(month, text(screen, R.id.txtCalendarMonthYear));
        assertEquals(expected(month), rows(list, R.id.txtEventTitle));
        View row = list.getChildAt(0);
        // The first row is the 12-day event: its days run from the start to two days later, so a
        // start on the 3rd reads "3 - 5", with the start's English month name and year beside it.
        LocalDate start = LocalDate.now().plusDays(12);
        assertEquals(List.of("Congress", "Lisbon, Portugal", start.getDayOfMonth() + " - " + start.plusDays(2).getDayOfMonth(),
                        start.format(DateTimeFormatter.ofPattern("MMMM", Locale.ENGLISH)), String.valueOf(start.getYear())),
                List.of(text(row, R.id.txtEventType), text(row, R.id.txtEventLocation), text(row, R.id.txtEventDays),
                        text(row, R.id.txtEventMonth), text(row, R.id.txtEventYear)));

        // The spinner shows one month's events: the last month, picked from its drop-down.
        Spinner spinner = MenuTest.find(main, R.id.spEventsCalendarSpinner);
        MenuTest.click(main, R.id.lSpinnerContainer);
        // The drop-down list is reached through the spinner's mPopup field, read by reflection as
        // a ListPopupWindow, so the shown popup's items can be clicked directly.
        ListView dropDown = ((ListPopupWindow) ReflectionHelpers.getField(spinner, "mPopup")).getListView();
        assertTrue(dropDown.isShown());
        // Picks the last month in the spinner; with DAYS ending at 110 that is the month of the
        // latest event.
        dropDown.performItemClick(null, spinner.getCount() - 1, 0);
        AppRun.idle();
        month = monthOf(110);
        assertEquals(month, text(screen, R.id.txtCalendarMonthYear));
        assertEquals(expected(month), rows(list, R.id.txtEventTitle));

        // The type filter: one choice at a time, a second tap takes it off, Clear clears.
        MenuTest.click(main, R.id.llMediaFilters);
        RecyclerView filters = MenuTest.find(main, R.id.rvFilters);
        Map<String, String> types = Constants.lEventsType;
        // Filter rows follow the type keys 14, 15, 16 and 400, each shown by its name from
        // Constants.lEventsType.
        assertEquals(List.of(types.get("14"), types.get("15"), types.get("16"), types.get("400")), rows(filters, R.id.txtFilter));
        tap(filters, 0);
        tap(filters, 2);
        // Tapping row 2 after row 0 moves the single choice, so only the third check mark shows.
        assertEquals(List.of("", "", "checked", ""), rows(filters, R.id.imgFilterChecked));
        MenuTest.click(main, R.id.txtFilterViewItems);
        assertEquals(View.GONE, screen.findViewById(R.id.rlMediaFilters).getVisibility());
        // Applying the filter closes the panel and leaves, in the last month, only the event of
        // the third type.
        assertEquals(List.of("Mitral Disease Online Course"), rows(list, R.id.txtEventTitle));
        MenuTest.click(main, R.id.llMediaFilters);
        // A second tap on the chosen row takes it off, leaving no mark.
        tap(filters, 2);
        assertEquals(List.of("", "", "", ""), rows(filters, R.id.imgFilterChecked));
        tap(filters, 0);
        // Row 0 was just chosen, so Clear is checked against a live choice and must remove it.
        MenuTest.click(main, R.id.llMediaClearFilters);
        assertEquals(List.of("", "", "", ""), rows(filters, R.id.imgFilterChecked));
        MenuTest.click(main, R.id.txtFilterViewItems);
        // With no filter left, applying restores the month's full list.
        assertEquals(expected(month), rows(list, R.id.txtEventTitle));

        MenuTest.click(main, R.id.img_back);
        assertTrue(MenuTest.top(main) instanceof MenuFragment);
    }

    @Test
    public void unansweredEventsCallLeavesBothScreensUsable() throws Exception {
        MainActivity main = MenuTest.openMenu();
        // The server goes down before either screen is opened, so each screen's call gets no
        // answer.
        StandInServer.stop();
        // Frames wait for the clock, moved on by loadingGone(), so a loading screen left up fails
        // the wait instead of animating without end inside idle().
        ShadowChoreographer.setPaused(true);

        // Web TV hides its upcoming section and keeps the previous symposia from the library.
        MenuTest.click(main, R.id.text_view_webtv);
        loadingGone(main);
        assertEquals(View.GONE, MenuTest.find(main, R.id.rlUpcomingSymposium).getVisibility());
        // Two previous symposia still show, so that section does not depend on the unanswered
        // call.
        assertEquals(2, MenuTest.<RecyclerView>find(main, R.id.rvPreviousSymposia).getAdapter().getItemCount());
        MenuTest.back(main);
        assertTrue(MenuTest.top(main) instanceof MenuFragment);

        // Events & courses shows no events and no filter, and back returns.
        MenuTest.click(main, R.id.text_view_events);
        loadingGone(main);
        assertTrue(MenuTest.top(main) instanceof EventsCoursesFragment);
        assertEquals(0, MenuTest.<RecyclerView>find(main, R.id.rvEvents).getAdapter().getItemCount());
        // The filter control is hidden when there are no events to filter.
        assertEquals(View.GONE, MenuTest.find(main, R.id.llMediaFilters).getVisibility());
        MenuTest.back(main);
        assertTrue(MenuTest.top(main) instanceof MenuFragment);
    }

    /**
     * Each poll moves the main looper's clock 50 ms, which is how time passes with frames paused,
     * and the wait ends once the loading overlay is gone.
     */
    private static void loadingGone(MainActivity main) throws InterruptedException {
        AppRun.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return !MenuTest.loading(main);
        });
    }

    /**
     * Formats the date that many days ahead of today as an English month name and four-digit year,
     * the same form as the screen's month label, so expected months move with the current date.
     */
    private static String monthOf(int days) {
        return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH));
    }

    /**
     * Keeps the TITLES whose start month equals the given label, in TITLES order; for example the
     * 12- and 20-day events share a month unless a month boundary falls in the eight days between
     * them.
     */
    private static List<String> expected(String month) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < TITLES.length; i++) {
            if (monthOf(DAYS[i]).equals(month)) {
                titles.add(TITLES[i]);
            }
        }
        return titles;
    }

    /**
     * Clicks the child view at that index, which matches the adapter position only while the list
     * sits at its top, then idles so the click's effects are in place.
     */
    private static void tap(RecyclerView list, int position) {
        list.getChildAt(position).performClick();
        AppRun.idle();
    }

    /** Each row's text of that id, or for the filter's check mark "checked" when it shows. */
    private static List<String> rows(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            // Any view that is not a TextView is treated as the check mark: isShown() gives
            // "checked", otherwise an empty string.
            out.add(view instanceof TextView ? ((TextView) view).getText().toString() : view.isShown() ? "checked" : "");
        }
        return out;
    }

    @Test
    public void eventsShowAgainOnAViewMadeAgainAndWithoutMonths() throws Exception {
        MainActivity main = MenuTest.openMenu();
        MenuTest.click(main, R.id.text_view_events);
        AppRun.waitFor(() -> !MenuTest.loading(main) && MenuTest.<RecyclerView>find(main, R.id.rvEvents).getChildCount() > 0);
        EventsCoursesFragment events = (EventsCoursesFragment) MenuTest.top(main);
        // The view goes and comes back, as it does under a screen that replaces it.
        main.getSupportFragmentManager().beginTransaction().detach(events).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(events).commitNow();
        RecyclerView list = MenuTest.find(main, R.id.rvEvents);
        // The rebuilt view has a new list, so the wait runs again before its rows are read.
        AppRun.waitFor(() -> !MenuTest.loading(main) && list.getChildCount() > 0);
        assertEquals(expected(monthOf(12)), rows(list, R.id.txtEventTitle));

        // A reply whose events have no start date has no month labels: all its events show.
        events.onPostExecuteResponse(EventObject.parseEventsData(new JSONArray()
                .put(new JSONObject().put("id", 9).put("title", "Undated Course").put("type", "15"))));
        // The reply is handed straight to the fragment, without the server, and idle() lets the
        // list redraw before its rows are read.
        AppRun.idle();
        assertEquals(List.of("Undated Course"), rows(list, R.id.txtEventTitle));
    }
}
