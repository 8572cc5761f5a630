/*
 * Robolectric tests of the Web TV screen opened from the menu. They cover its header and
 * description, the upcoming symposium rows built from the events answer, and the previous symposia
 * rows from the cached library. They also cover the play, download and favourite actions on those
 * rows. Navigation and view lookup go through MenuTest helpers, and AppRun.waitFor polls until
 * asynchronous loads show in the views. One test calls EventObject.parseUpcomingSymposium directly
 * to pin down which events count as upcoming and in what order. Another rebinds
 * UpcomingSymposiumAdapter with an event that has no date and no logo.
 */
package com.pelrozo.masters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.pelrozo.masters.MenuTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrozo.masters.Entities.EventObject;
import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Entities.MediaObjectManage;
import com.pelrozo.masters.MediaPlayerController.MediaPlayerController;
import com.pelrozo.masters.Menu.MenuFragment;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;
import com.pelrozo.masters.WebTV.UpcomingSymposiumAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import server.StandInServer;

/** Web TV: description, upcoming symposia from EVENTS_COURSES (which ones), previous symposia from the library. */
@RunWith(RobolectricTestRunner.class)
public class WebTVTest {

    @After
    public void stopServer() throws InterruptedException {
        AppRun.settle();
        StandInServer.stop();
    }

    @Test
    public void webTvShowsSymposiaAndItsItemsPlayDownloadAndStar() throws Exception {
        MainActivity main = MenuTest.openMenu();
        MenuTest.click(main, R.id.text_view_webtv);
        RecyclerView upcoming = MenuTest.find(main, R.id.rvUpcomingSymposium);
        // Waits until loading has ended and exactly two upcoming rows are laid out.
        AppRun.waitFor(() -> !MenuTest.loading(main) && upcoming.getChildCount() == 2);
        View screen = MenuTest.top(main).requireView();

        assertEquals(main.getString(R.string.webtv), text(screen, R.id.txtHeaderTitle));
        assertEquals("Watch recorded virtual symposia again and register for the next live sessions.",
                text(screen, R.id.txtUpcomingSympDescription));

        // The two virtual symposia (type 400) of the catalogue, in date order.
        View first = upcoming.getChildAt(0);
        assertEquals("Virtual Symposium: Valve Therapies Today", text(first, R.id.txtUpcomingSympTitle));
        // The expected date is the start 20 days ahead, written day.month.year, plus a fixed " at
        // 9AM CET".
        assertEquals(LocalDate.now().plusDays(20).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + " at 9AM CET",
                text(first, R.id.txtUpcomingSympDate));
        assertEquals("Virtual Symposium: Imaging the Aortic Root", text(upcoming.getChildAt(1), R.id.txtUpcomingSympTitle));
        // The logo from the server (320 px wide) replaces the 48 px placeholder.
        ImageView logo = first.findViewById(R.id.imgUpcomingSympBackground);
        // Image loading is asynchronous, so the test waits. Any width above 48 means the
        // downloaded image has replaced the placeholder.
        AppRun.waitFor(() -> logo.getDrawable().getIntrinsicWidth() > 48);

        TextView register = first.findViewById(R.id.btnUpcomingSympRegister);
        assertEquals("Register", register.getText().toString());
        // Register must open the event's page on the server as an ACTION_VIEW intent, not an
        // in-app screen.
        register.performClick();
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(StandInServer.baseUrl() + "events/6002", site.getDataString());

        // Previous symposia: the library's Web TV items (type 23).
        RecyclerView previous = MenuTest.find(main, R.id.rvPreviousSymposia);
        // This list fills on its own schedule, so the test waits before reading child 1.
        AppRun.waitFor(() -> previous.getChildCount() == 2);
        assertEquals("Web TV Symposium: Valve-in-Valve Debate", text(previous.getChildAt(1), R.id.text_view_title));

        // Play.
        previous.getChildAt(1).performClick();
        AppRun.idle();
        // Playback is started for a result, so it is read from the for-result queue. Its MEDIA
        // extra carries the tapped item, id 5002.
        ShadowActivity.IntentForResult play = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaPlayerController.class.getName(), play.intent.getComponent().getClassName());
        assertEquals(5002, ((MediaObject) play.intent.getSerializableExtra("MEDIA")).getId());

        // Download, confirmed in the first-time popup.
        Context app = RuntimeEnvironment.getApplication();
        // Registers 50000 free and available blocks for the data directory, so a free-space lookup
        // there reads a non-zero amount.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        previous.getChildAt(1).findViewById(R.id.img_download).performClick();
        AppRun.idle();
        // Keeps the popup's top margin after the download tap on row 1, to compare with the
        // favourite popup below.
        int popupTop = popupTop(main);
        MenuTest.click(main, R.id.btn_tooltip_agree);
        // The download counts as done once the saved downloaded list holds media 5002.
        AppRun.waitFor(() -> MediaObjectManage.getDownloadedMedia(new WeakReference<>(app)).stream().anyMatch(m -> m.getId() == 5002));

        // Star. The popup stands at the row's height, whichever cell of the row was tapped.
        previous.getChildAt(0).findViewById(R.id.img_fav).performClick();
        AppRun.idle();
        // Checks that the two items sit side by side, which is what makes the equal margins below
        // meaningful.
        assertTrue(previous.getChildAt(1).getLeft() > 0);
        assertEquals(popupTop, popupTop(main));
        MenuTest.click(main, R.id.btn_tooltip_agree);
        // The favourite list must gain item 5001, the item in child 0.
        AppRun.waitFor(() -> MediaObjectManage.getFavouriteMedia(new WeakReference<>(app)).stream().anyMatch(m -> m.getId() == 5001));

        // Back must return to the menu fragment.
        MenuTest.click(main, R.id.img_back);
        assertTrue(MenuTest.top(main) instanceof MenuFragment);
    }

    /**
     * Reads the top margin of the popup's layout params. The cast requires the popup's parent to
     * give margin layout params.
     */
    private static int popupTop(MainActivity main) {
        View popup = MenuTest.find(main, R.id.rlLayoutRemoveSavedMedia);
        return ((android.view.ViewGroup.MarginLayoutParams) popup.getLayoutParams()).topMargin;
    }

    @Test
    public void upcomingSymposiaAreOfTheSavedTypeAndNotEnded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Stores 401 as the virtual symposium type, so only type-401 events qualify and event 6,
        // of type 400, is excluded.
        SharedPreferencesUtil.saveValueToSharedPref(context, "virtual_symposium", "401");
        JSONArray events = new JSONArray()
                .put(event(1, "401", hours(72), hours(75)))
                .put(event(2, "401", hours(-48), hours(-24)))   // ended
                .put(event(3, "401", hours(-24), hours(24)))    // under way
                .put(event(4, "401", hours(24), ""))            // no end: its start counts
                .put(event(5, "401", hours(-24), ""))           // no end, started
                .put(event(6, "400", hours(48), hours(50)));    // another type
        List<Integer> ids = EventObject.parseUpcomingSymposium(new WeakReference<>(context), events)
                .stream().map(EventObject::getId).collect(Collectors.toList());
        // The expected order is by start time: event 3 started a day ago and runs until tomorrow,
        // event 4 starts in 24 hours, and event 1 in 72. Event 2 has ended, and event 5 has no end
        // and a past start, so both are left out.
        assertEquals(List.of(3, 4, 1), ids);
    }

    /**
     * Builds an event with the keys the parser reads. An empty event_end means the event has no
     * end.
     */
    private static JSONObject event(int id, String type, String start, String end) throws Exception {
        return new JSONObject().put("id", id).put("title", "Event " + id).put("type", type)
                .put("start_date", start).put("event_end", end);
    }

    private static String hours(int fromNow) {
        // Locale.ENGLISH keeps the digits ASCII whatever the default locale is. Times use the
        // default time zone, so hours(-24) is one day before now.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + fromNow * 3600_000L));
    }

    @Test
    public void leavingBeforeTheLibraryIsCachedStopsWaitingForIt() throws Exception {
        MainActivity main = MenuTest.openMenu();
        // Removes the cached library from preferences, so Web TV opens without it and has to wait
        // for it.
        SharedPreferences prefs = main.getSharedPreferences(main.getString(R.string.MY_PREFERENCES), 0);
        String library = prefs.getString("APP_MEDIA_LIBRARY_DATA", "");
        prefs.edit().remove("APP_MEDIA_LIBRARY_DATA").commit();
        MenuTest.click(main, R.id.text_view_webtv);
        AppRun.waitFor(() -> !MenuTest.loading(main));
        // Leaves Web TV while it is still waiting, so its view is gone before the library returns.
        MenuTest.click(main, R.id.nav_hamburger); // the menu replaces Web TV, whose view goes
        // Restores the library, then runs three seconds of main-looper time so any pending check
        // for it runs after the view is gone. The test expects no crash and the menu still on top.
        prefs.edit().putString("APP_MEDIA_LIBRARY_DATA", library).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(MenuTest.top(main) instanceof MenuFragment);
    }

    @Test
    public void upcomingRowBoundAgainWithoutLogoOrDateShowsNeither() throws Exception {
        MainActivity main = MenuTest.openMenu();
        MenuTest.click(main, R.id.text_view_webtv);
        RecyclerView upcoming = MenuTest.find(main, R.id.rvUpcomingSymposium);
        // Waits for both rows to show downloaded logos, so the rebind below has a real image and
        // date to undo.
        AppRun.waitFor(() -> !MenuTest.loading(main) && upcoming.getChildCount() == 2 && logo(upcoming, 0) > 48 && logo(upcoming, 1) > 48);
        UpcomingSymposiumAdapter adapter = (UpcomingSymposiumAdapter) upcoming.getAdapter();
        // Replaces the list with one event that has only an id and a title, so it has no date and
        // no logo.
        adapter.updateList(EventObject.parseEvents(new JSONArray().put(new JSONObject().put("id", 9).put("title", "Undated"))));
        adapter.notifyDataSetChanged();
        AppRun.waitFor(() -> upcoming.getChildCount() == 1 && text(upcoming.getChildAt(0), R.id.txtUpcomingSympTitle).equals("Undated"));
        // The rebound row must show an empty date and the 48 px placeholder, not values left over
        // from the recycled row.
        assertEquals("", text(upcoming.getChildAt(0), R.id.txtUpcomingSympDate));
        assertEquals(48, logo(upcoming, 0));
    }

    private static int logo(RecyclerView list, int row) {
        // Gives the intrinsic width of the row's image drawable: 48 for the placeholder, more once
        // the server's image has loaded.
        return ((ImageView) list.getChildAt(row).findViewById(R.id.imgUpcomingSympBackground)).getDrawable().getIntrinsicWidth();
    }
}
