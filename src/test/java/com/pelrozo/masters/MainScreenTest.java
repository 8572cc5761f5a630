/*
 * Runs MainActivity signed in with frames paused and walks the bottom navigation, back handling,
 * connectivity dialogs and offline mode, then Home's lists, tiles and saved data. Time passes only
 * through until(), which advances the main looper 100 ms per poll until a condition holds, and
 * home() waits for Home with the loading overlay gone and five video rows. Screens are found as
 * the fragment in content_main through top(), and rows through row(), which scrolls and lays the
 * list out itself so a row's view exists. Some tests set the home API flags in
 * SharedPreferencesUtil directly to reproduce a call still running or an unsaved home payload.
 */
package com.pelrozo.masters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelrozo.masters.API.ApiLibrary;
import com.pelrozo.masters.Entities.UserObject;
import com.pelrozo.masters.Events.EventsCoursesFragment;
import com.pelrozo.masters.Home.HomeFragment;
import com.pelrozo.masters.MediaLibrary.MediaLibrary;
import com.pelrozo.masters.MediaPlayerController.MediaPlayerController;
import com.pelrozo.masters.Menu.MenuFragment;
import com.pelrozo.masters.MyMedia.MyMediaFragment;
import com.pelrozo.masters.MyMedia.MyMediaOfflineFragment;
import com.pelrozo.masters.Notifications.NotificationsFragment;
import com.pelrozo.masters.PublicationSummary.PublicationSummaryFragment;
import com.pelrozo.masters.Search.SearchFragment;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import server.StandInServer;

/** The main screen (bottom navigation, back, badge, offline mode) and Home. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Expected Home rows in order: the three news rows are followed by "View more news" at index
     * 3, and the four videos by "View more videos" at index 4, which is why loaded() waits for
     * five video rows.
     */
    private static final String[] NEWS = {"TAVR in Low-Risk Patients: Five-Year Results",
            "Mitral Repair Durability Update", "Aortic Aneurysm Screening Guidance"};
    private static final String[] VIDEOS = {"Aortic Valve Replacement: Step by Step",
            "Transcatheter Mitral Repair: Live Case", "Imaging the Aorta in 3D", "Peripheral Vessel Access Techniques"};
    /**
     * Each name also gives the cell's icon resource, so Aorta must show icon_anatomy_aorta.
     */
    private static final String[] ANATOMY = {"Heart", "Aorta", "Valves", "Vessels"};

    /**
     * Frames move the clock only when a test advances it: the loading overlay animates without end,
     * so with frames moving it themselves an idle() would not end while the overlay shows.
     */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void stopServer() throws InterruptedException {
        AppRun.settle();
        StandInServer.stop();
    }

    @Test
    public void bottomNavigationOpensEachScreenAndBackReturnsHome() throws Exception {
        FragmentActivity main = home();
        BottomNavigationView nav = main.findViewById(R.id.bottom_nav);
        // Items and screens are paired by index: each is opened and its nav item checked, then
        // back must return to Home and check the home item again.
        int[] items = {R.id.nav_media, R.id.nav_notifications, R.id.nav_hamburger};
        Class<?>[] screens = {MyMediaFragment.class, NotificationsFragment.class, MenuFragment.class};
        for (int i = 0; i < items.length; i++) {
            Class<?> screen = screens[i];
            show(main, items[i], screen);
            assertTrue(nav.getMenu().findItem(items[i]).isChecked());
            main.onBackPressed();
            until(() -> top(main) instanceof HomeFragment);
            assertTrue(nav.getMenu().findItem(R.id.nav_home).isChecked());
        }
        // Search and Home are then reached by navigation alone, without back.
        show(main, R.id.nav_search, SearchFragment.class);
        show(main, R.id.nav_home, HomeFragment.class);
    }

    @Test
    public void startedOfflineShowsTheDownloadsScreenWithoutNavigation() throws Exception {
        ConnectivityManager cm = connectivity();
        // Removing the active network's capabilities before launch makes the app start offline.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
        FragmentActivity main = (FragmentActivity) AppRun.launchSignedIn();
        until(() -> top(main) instanceof MyMediaOfflineFragment);
        // Home is never added when started offline, so no fragment carries the HOME tag.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("HOME"));
        assertEquals(View.GONE, main.findViewById(R.id.bottom_nav).getVisibility());
    }

    @Test
    public void connectivityChangesOfferOfflineThenOnlineMode() throws Exception {
        FragmentActivity main = home();
        ConnectivityManager cm = connectivity();
        Network network = cm.getActiveNetwork();
        NetworkCapabilities online = cm.getNetworkCapabilities(network);
        // Still connected while Home shows: nothing is offered.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With capabilities removed, the broadcast brings "Network connection lost", whose neutral
        // button switches to the offline downloads screen and hides the bottom bar.
        shadowOf(cm).setNetworkCapabilities(network, null);
        connectivityDialog(main, "Network connection lost").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        until(() -> top(main) instanceof MyMediaOfflineFragment);
        assertEquals(View.GONE, main.findViewById(R.id.bottom_nav).getVisibility());

        // Restoring the saved capabilities brings "Internet Connection found", whose neutral
        // button returns to Home with the bar shown.
        shadowOf(cm).setNetworkCapabilities(network, online);
        connectivityDialog(main, "Internet Connection found").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        until(() -> top(main) instanceof HomeFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_nav).getVisibility());
    }

    @Test
    public void homeShowsTheServersContentAndKeepsItForTheNextVisit() throws Exception {
        FragmentActivity main = home();
        assertHomeContent(main);
        // With the server down, revisiting Home must rebuild the same content from what the first
        // visit saved.
        StandInServer.stop();
        show(main, R.id.nav_search, SearchFragment.class);
        show(main, R.id.nav_home, HomeFragment.class);
        until(() -> loaded(main));
        assertHomeContent(main);
    }

    @Test
    public void loadingOverlayStaysUntilTheRunningHomeCallHasSaved() throws Exception {
        FragmentActivity main = home();
        // As while the splash's home call is still running.
        SharedPreferencesUtil.updateApiSavedIntoSharedPrefs(main, "APP_HOME_API_CALLING", false);
        SharedPreferencesUtil.updateApiSavedIntoSharedPrefs(main, "APP_START_HOME_API_CALL", true);
        show(main, R.id.nav_search, SearchFragment.class);
        main.findViewById(R.id.nav_home).performClick();
        until(() -> top(main) instanceof HomeFragment);
        // Returning to Home with these flags leaves the overlay up even after five seconds, with
        // the video list holding 3 items, short of the 5 of a finished load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("loadingFragment"));
        assertEquals(3, rows(main, R.id.recycler_videos));

        // Marking the home call done lets the overlay go and the five video rows appear, starting
        // with VIDEOS[0].
        SharedPreferencesUtil.updateApiSavedIntoSharedPrefs(main, "APP_HOME_API_CALLING", true);
        until(() -> loaded(main));
        assertEquals(VIDEOS[0], text(row(main, R.id.recycler_videos, 0), R.id.text_view_title));
    }

    @Test
    public void homeTilesOpenTheLibraryEventsAndTheirItems() throws Exception {
        FragmentActivity main = home();
        // Row 4 is "View more videos" and opens the library with the four videos, its first media
        // filter underlined.
        row(main, R.id.recycler_videos, 4).performClick();
        library(main, 4);
        assertEquals(View.VISIBLE, row(main, R.id.rvMediaFilters, 0).findViewById(R.id.vMediaFilterBottomLine).getVisibility());
        back(main);

        // Row 3 is "View more news" and opens the library with the three news items.
        row(main, R.id.recycler_publications, 3).performClick();
        library(main, 3);
        assertEquals(NEWS[0], text(row(main, R.id.rvMedia, 0), R.id.txtNewsTitle));
        back(main);

        // Anatomy cell 1, Aorta, opens the library with one filter on and a single video,
        // VIDEOS[2].
        row(main, R.id.recycler_view_anatomy, 1).performClick();
        library(main, 1);
        assertEquals("Filter(1)", text(top(main).getView(), R.id.txtFilterCount));
        assertEquals(VIDEOS[2], text(row(main, R.id.rvMedia, 0), R.id.text_view_title));
        back(main);

        // Row 8 is "View more events"; system back from the events screen returns to Home.
        row(main, R.id.recycler_upcoming, 8).performClick();
        until(() -> top(main) instanceof EventsCoursesFragment && main.getSupportFragmentManager().findFragmentByTag("loadingFragment") == null);
        main.onBackPressed();
        until(() -> top(main) instanceof HomeFragment);

        // A video row starts the player activity, while a publication row opens its summary inside
        // MainActivity.
        row(main, R.id.recycler_videos, 0).performClick();
        assertEquals(MediaPlayerController.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        row(main, R.id.recycler_publications, 0).performClick();
        until(() -> top(main) instanceof PublicationSummaryFragment);
    }

    /**
     * Reads every row through row(), since a RecyclerView holds views only for rows in view; the
     * positions just past each array are the view-more rows.
     */
    private static void assertHomeContent(FragmentActivity main) {
        for (int i = 0; i < NEWS.length; i++) {
            assertEquals(NEWS[i], text(row(main, R.id.recycler_publications, i), R.id.text_view_title));
        }
        assertEquals("View more news", text(row(main, R.id.recycler_publications, 3), R.id.text_view_view_more));
        for (int i = 0; i < VIDEOS.length; i++) {
            assertEquals(VIDEOS[i], text(row(main, R.id.recycler_videos, i), R.id.text_view_title));
        }
        assertEquals("View more videos", text(row(main, R.id.recycler_videos, 4), R.id.text_view_view_more));
        assertEquals(ANATOMY.length, rows(main, R.id.recycler_view_anatomy));
        for (int i = 0; i < ANATOMY.length; i++) {
            View cell = row(main, R.id.recycler_view_anatomy, i);
            assertEquals(ANATOMY[i], text(cell, R.id.text_view_name));
            ImageView icon = cell.findViewById(R.id.image_view);
            // The drawable's source resource id is turned back into its entry name, so Valves must
            // give icon_anatomy_valves.
            assertEquals("icon_anatomy_" + ANATOMY[i].toLowerCase(),
                    main.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()));
        }
        // Nine upcoming rows: the first is the earliest event and the last, index 8, is the
        // view-more row.
        assertEquals(9, rows(main, R.id.recycler_upcoming));
        assertEquals("Structural Heart Congress", text(row(main, R.id.recycler_upcoming, 0), R.id.txtUpcEventTitle));
        assertEquals("View more events", text(row(main, R.id.recycler_upcoming, 8), R.id.text_view_view_more));
    }

    private static AlertDialog connectivityDialog(FragmentActivity main, String title) throws InterruptedException {
        // The current latest dialog is kept so the wait can tell a newly shown one from it, since
        // getLatestAlertDialog keeps returning the last dialog shown.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle());
        return dialog;
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Launches signed in and waits until Home is on top and loaded(), so tests start from a
     * finished first load.
     */
    private static FragmentActivity home() throws Exception {
        FragmentActivity main = (FragmentActivity) AppRun.launchSignedIn();
        until(() -> top(main) instanceof HomeFragment && loaded(main));
        return main;
    }

    private static boolean loaded(FragmentActivity main) {
        // Loaded means no overlay tagged loadingFragment and five video items: the four VIDEOS
        // plus the view-more row.
        return main.getSupportFragmentManager().findFragmentByTag("loadingFragment") == null
                && rows(main, R.id.recycler_videos) == 5;
    }

    private static void show(FragmentActivity main, int navItem, Class<?> screen) throws InterruptedException {
        main.findViewById(navItem).performClick();
        // Waits for both the screen class and the overlay's removal, since a screen can be on top
        // while still loading.
        until(() -> screen.isInstance(top(main)) && main.getSupportFragmentManager().findFragmentByTag("loadingFragment") == null);
    }

    private static void library(FragmentActivity main, int rows) throws InterruptedException {
        until(() -> top(main) instanceof MediaLibrary && rows(main, R.id.rvMedia) == rows);
    }

    private static void back(FragmentActivity main) throws InterruptedException {
        // Uses the screen's own back image, not system back.
        top(main).getView().findViewById(R.id.img_back).performClick();
        until(() -> top(main) instanceof HomeFragment);
    }

    private static Fragment top(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    private static int rows(FragmentActivity main, int list) {
        // Counts adapter items, not row views, so rows out of view count too.
        return ((RecyclerView) top(main).getView().findViewById(list)).getAdapter().getItemCount();
    }

    /** The row at the position, scrolled into view. */
    private static View row(FragmentActivity main, int list, int position) {
        RecyclerView rv = top(main).getView().findViewById(list);
        // Frames are paused, so the scroll is laid out here by measuring and laying out the list
        // at its current size; without this no holder would exist yet for the new position.
        rv.scrollToPosition(position);
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        AppRun.waitFor(() -> {
            // Each poll advances the main looper 100 ms, letting delayed posts and paused frames
            // move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    @Test
    public void anatomyCellsKeepTheirWidthsWhenBoundAgain() throws Exception {
        FragmentActivity main = home();
        RecyclerView anatomy = top(main).getView().findViewById(R.id.recycler_view_anatomy);
        // The last cell is 16dp wider than the others: with cells of 100 px and 16dp at 16 px, the
        // last is 116 px. The second pass, after notifyDataSetChanged, checks that rebinding
        // neither adds the extra width again nor loses it.
        int width = row(main, R.id.recycler_view_anatomy, 0).getLayoutParams().width;
        int last = width + (int) main.getResources().getDimension(R.dimen.dimen_16dp);
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < ANATOMY.length; i++) {
                assertEquals(i == ANATOMY.length - 1 ? last : width, row(main, R.id.recycler_view_anatomy, i).getLayoutParams().width);
            }
            anatomy.getAdapter().notifyDataSetChanged();
        }
    }

    @Test
    public void homeAsksForItsDataWhenOnlyTheLibraryIsSavedAndIgnoresAnswersAndTapsAfterItsViewWent() throws Exception {
        FragmentActivity main = home();
        // the library call that the home screen starts beside the home data is saved
        until(() -> SharedPreferencesUtil.isAPISavedIntoSharedPrefs(main, "APP_MEDIA_LIBRARY_API_CALL"));
        // Clearing both home flags leaves only the library saved, so the next Home visit must send
        // its own home request.
        SharedPreferencesUtil.updateApiSavedIntoSharedPrefs(main, "APP_HOME_API_CALLING", false);
        SharedPreferencesUtil.updateApiSavedIntoSharedPrefs(main, "APP_START_HOME_API_CALL", false);
        show(main, R.id.nav_search, SearchFragment.class);
        show(main, R.id.nav_home, HomeFragment.class);
        until(() -> loaded(main));
        assertHomeContent(main);

        // Search, Menu, then Search again replaces the screens: Home stays on the back stack without its view.
        HomeFragment home = (HomeFragment) top(main);
        View cell = row(main, R.id.recycler_view_anatomy, 0);
        show(main, R.id.nav_search, SearchFragment.class);
        show(main, R.id.nav_hamburger, MenuFragment.class);
        show(main, R.id.nav_search, SearchFragment.class);
        // Home's view is gone while the fragment instance is still held.
        assertNull(home.getView());
        UserObject user = SharedPreferencesUtil.getAccountInfo(main);
        Map<String, Object> params = new HashMap<>(Map.of("username", user.getUsername()));
        // A fresh home answer is handed to the viewless Home fragment, which must take it without
        // failing.
        home.onGetHomeResponse(new ApiLibrary(main).postHomeRequest(params, user.getToken()));
        // A tap on a cell of the old view leaves Search on top.
        cell.performClick();
        assertTrue(top(main) instanceof SearchFragment);
    }
}
