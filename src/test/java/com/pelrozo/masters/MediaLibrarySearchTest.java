/*
 * Drives the signed-in app under Robolectric against StandInServer to check the media library's
 * tabs, its filter panel, paging and the search screen with its filters. Each test reaches its
 * screen through signedIn, menu, library or searchScreen, then reads and clicks views of whichever
 * fragment currently fills content_main. It waits with until, which advances the main looper in
 * 100 ms steps inside AppRun.waitFor until a condition holds. Frames are paused before every test,
 * so time and animations move only when a test idles the looper. row scrolls and lays out a list
 * by hand so the wanted view holder exists before it is read or clicked.
 */
package com.pelrozo.masters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Home.HomeFragment;
import com.pelrozo.masters.MediaLibrary.MediaLibrary;
import com.pelrozo.masters.Menu.MenuFragment;
import com.pelrozo.masters.Search.SearchFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import server.StandInServer;

/** The media library (tabs, filters, paging by 10) and search. */
@RunWith(RobolectricTestRunner.class)
public class MediaLibrarySearchTest {

    /** Rows of the filter panel: Anatomy header, Heart, Aorta, Valves, Vessels, Topics header, ... */
    private static final int HEART = 1, AORTA = 2, VALVES = 3, SURGICAL_REPAIR = 7, IMAGING = 8;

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
        // AppRun.settle runs before the server is stopped, as the last step of every test.
        AppRun.settle();
        StandInServer.stop();
    }

    @Test
    public void menuEntriesOpenTheLibraryOnTheirTab() throws Exception {
        // menu() has already tapped imgMediaArrow, so the four media entries below can be clicked
        // from the menu.
        FragmentActivity main = menu();
        // The four arrays run in parallel by tab index: the menu entry, the row count on that tab,
        // the id of the title text in that tab's row layout, and the first title expected.
        int[] entries = {R.id.txtMenuLectures, R.id.txtMenuPublicationsSummaries, R.id.txtMenuImageLibrary,
                R.id.txtMenuScientificDigests};
        int[] rows = {4, 3, 11, 3};
        int[] titleViews = {R.id.text_view_title, R.id.txtNewsTitle, R.id.txtPdfTitle, R.id.txtPdfTitle};
        String[] firstTitles = {"Aortic Valve Replacement: Step by Step", "TAVR in Low-Risk Patients: Five-Year Results",
                "Heart Anatomy Atlas", "Scientific Digest: Valve Durability"};
        for (int tab = 0; tab < entries.length; tab++) {
            view(main, entries[tab]).performClick();
            int count = rows[tab];
            // Both conditions are needed because the library fragment can be on top before its
            // rows have arrived.
            until(() -> top(main) instanceof MediaLibrary && rows(main, R.id.rvMedia) == count);
            // The tab strip marks the current tab with a visible bottom line, and the tab's
            // position in rvMediaFilters equals the loop index.
            assertEquals(View.VISIBLE, row(main, R.id.rvMediaFilters, tab).findViewById(R.id.vMediaFilterBottomLine).getVisibility());
            assertEquals(firstTitles[tab], text(row(main, R.id.rvMedia, 0), titleViews[tab]));
            // Going back to the menu lets the next pass click the next entry from the same place.
            view(main, R.id.img_back).performClick();
            until(() -> top(main) instanceof MenuFragment);
        }
    }

    @Test
    public void libraryFiltersSelectOnePerTaxonomyJoinWithOrAndClear() throws Exception {
        FragmentActivity main = library(R.id.txtMenuLectures, 4);
        openFilters(main);
        // Aorta is an anatomy row and Surgical repair a topic row, so the count below shows one
        // selection from each taxonomy.
        row(main, R.id.rvFilters, AORTA).performClick();
        row(main, R.id.rvFilters, SURGICAL_REPAIR).performClick();
        apply(main);
        assertEquals("Filter(2)", text(view(main, R.id.txtFilterCount)));
        // Of the 4 lectures, 2 are left with both filters applied.
        assertEquals(2, rows(main, R.id.rvMedia));
        assertEquals("Imaging the Aorta in 3D", text(row(main, R.id.rvMedia, 0), R.id.text_view_title));
        assertEquals("Aortic Valve Replacement: Step by Step", text(row(main, R.id.rvMedia, 1), R.id.text_view_title));

        // Off the lectures tab only anatomy filters are offered and count.
        tab(main, 2);
        assertEquals("Filter(1)", text(view(main, R.id.txtFilterCount)));
        assertEquals("Aortic Root Measurements", text(row(main, R.id.rvMedia, 0), R.id.txtPdfTitle));
        assertEquals(1, rows(main, R.id.rvMedia));
        openFilters(main);
        // Five rows: the Anatomy header plus Heart, Aorta, Valves and Vessels, with no Topics
        // rows.
        assertEquals(5, rows(main, R.id.rvFilters));
        apply(main);
        // Publication summaries have no filter.
        tab(main, 1);
        // On publication summaries (tab 1) the filter bar is hidden and all 3 items show.
        assertEquals(View.GONE, view(main, R.id.llMediaFilters).getVisibility());
        assertEquals(3, rows(main, R.id.rvMedia));

        tab(main, 0);
        // Back on lectures, both selections made earlier are still counted.
        assertEquals("Filter(2)", text(view(main, R.id.txtFilterCount)));
        openFilters(main);
        // Picking Heart replaces Aorta, since each taxonomy holds one choice.
        row(main, R.id.rvFilters, HEART).performClick();
        assertEquals(View.VISIBLE, row(main, R.id.rvFilters, HEART).findViewById(R.id.imgFilterChecked).getVisibility());
        assertEquals(View.GONE, row(main, R.id.rvFilters, AORTA).findViewById(R.id.imgFilterChecked).getVisibility());
        // Clearing unchecks every row, the topic included, before apply is pressed.
        view(main, R.id.llMediaClearFilters).performClick();
        assertEquals(View.GONE, row(main, R.id.rvFilters, SURGICAL_REPAIR).findViewById(R.id.imgFilterChecked).getVisibility());
        apply(main);
        // With nothing selected the label reads plain "Filter" and all 4 lectures return.
        assertEquals("Filter", text(view(main, R.id.txtFilterCount)));
        assertEquals(4, rows(main, R.id.rvMedia));
    }

    @Test
    public void libraryScrollingLoadsTheNextTenUntilTheLast() throws Exception {
        FragmentActivity main = library(R.id.txtMenuImageLibrary, 11);
        // The first ten items fill rows 0 to 9.
        assertEquals("Atlas Plate 7: Coronary Arteries", text(row(main, R.id.rvMedia, 9), R.id.txtPdfTitle));
        // Scrolling to row 10 is what makes the list ask for the next page; the list then grows
        // from 11 to 14 rows.
        row(main, R.id.rvMedia, 10);
        until(() -> rows(main, R.id.rvMedia) == 14);
        assertEquals("Atlas Plate 11: Conduction System", text(row(main, R.id.rvMedia, 13), R.id.txtPdfTitle));
        // Three more seconds of idle time bring no further rows, so loading stops after the last
        // page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(14, rows(main, R.id.rvMedia));
    }

    @Test
    public void searchListsTheMatches() throws Exception {
        FragmentActivity main = searchScreen();
        search(main, "valve");
        // The info text states the total as "N results found".
        assertEquals("7 results found", text(view(main, R.id.txtResultsInfo)));
        assertEquals(7, rows(main, R.id.rvSearch));
        assertEquals("Aortic Valve Replacement: Step by Step", text(row(main, R.id.rvSearch, 0), R.id.text_view_title));
    }

    @Test
    public void searchOfOneCharacterSendsNothingAndNoMatchSaysSo() throws Exception {
        FragmentActivity main = searchScreen();
        ((SearchView) view(main, R.id.searchView)).setQuery("a", true);
        AppRun.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("loadingFragment"));
        assertEquals("", text(view(main, R.id.txtResultsInfo)));

        search(main, "zzzz");
        assertEquals("No results found", text(view(main, R.id.txtResultsInfo)));
        assertEquals(0, rows(main, R.id.rvSearch));
    }

    @Test
    public void searchResultsPageByTen() throws Exception {
        FragmentActivity main = searchScreen();
        search(main, "atlas");
        // The info text reports all 12 matches while the list holds 11 rows until the next page is
        // fetched.
        assertEquals("12 results found", text(view(main, R.id.txtResultsInfo)));
        assertEquals(11, rows(main, R.id.rvSearch));
        // Scrolling to row 10 loads the rest, bringing the list to 12 rows.
        row(main, R.id.rvSearch, 10);
        until(() -> rows(main, R.id.rvSearch) == 12);
        assertEquals("Atlas Plate 11: Conduction System", text(row(main, R.id.rvSearch, 11), R.id.txtPdfTitle));
    }

    @Test
    public void searchFiltersNarrowTheResultsAndClear() throws Exception {
        FragmentActivity main = searchScreen();
        search(main, "aort");
        assertEquals("7 results found", text(view(main, R.id.txtResultsInfo)));
        openFilters(main);
        // Valves (anatomy) and Imaging (topic) together narrow the 7 matches for "aort" down to 3.
        row(main, R.id.rvFilters, VALVES).performClick();
        row(main, R.id.rvFilters, IMAGING).performClick();
        apply(main);
        // Valves matches any item, a topic only lectures.
        assertEquals("Filter(2)", text(view(main, R.id.txtFilterCount)));
        assertEquals("3 results found", text(view(main, R.id.txtResultsInfo)));
        assertEquals("Aortic Valve Replacement: Step by Step", text(row(main, R.id.rvSearch, 0), R.id.text_view_title));
        assertEquals("Scientific Digest: Aortic Stenosis Outcomes", text(row(main, R.id.rvSearch, 1), R.id.txtPdfTitle));
        assertEquals("Imaging the Aorta in 3D", text(row(main, R.id.rvSearch, 2), R.id.text_view_title));

        openFilters(main);
        // Clearing and applying brings back the unfiltered 7 results and the plain "Filter" label.
        view(main, R.id.llMediaClearFilters).performClick();
        apply(main);
        assertEquals("Filter", text(view(main, R.id.txtFilterCount)));
        assertEquals("7 results found", text(view(main, R.id.txtResultsInfo)));
    }

    @Test
    public void searchWithAnExpiredSessionLogsOut() throws Exception {
        FragmentActivity main = searchScreen();
        // Restarting the server ends the session the app signed in with, so the next search is
        // refused and the app opens LoginActivity.
        StandInServer.stop();
        StandInServer.start();
        ((SearchView) view(main, R.id.searchView)).setQuery("valve", true);
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anItemWithANonNumericPlayedTimeStillListsWithTheRest() throws Exception {
        // The first item's current_time is not a number; both items must still be parsed, in their
        // original order.
        ArrayList<MediaObject> items = MediaObject.parseMediaObjectFromArrayResponse(new JSONArray(
                "[{\"id\":1,\"media-item__type\":\"19\",\"current_time\":\"n/a\"},{\"id\":2,\"media-item__type\":\"19\"}]"));
        assertEquals(2, items.size());
        assertEquals(2, items.get(1).getId());
    }

    private static FragmentActivity signedIn() throws Exception {
        // Waits for HomeFragment, so callers start from the home screen.
        FragmentActivity main = (FragmentActivity) AppRun.launchSignedIn();
        until(() -> top(main) instanceof HomeFragment);
        return main;
    }

    private static FragmentActivity menu() throws Exception {
        FragmentActivity main = signedIn();
        // imgMediaArrow is tapped after the menu shows, leaving the media entries reachable.
        main.findViewById(R.id.nav_hamburger).performClick();
        until(() -> top(main) instanceof MenuFragment);
        view(main, R.id.imgMediaArrow).performClick();
        return main;
    }

    private static FragmentActivity library(int entry, int rows) throws Exception {
        FragmentActivity main = menu();
        // Waits on the row count as well, so callers can read rows at once.
        view(main, entry).performClick();
        until(() -> top(main) instanceof MediaLibrary && rows(main, R.id.rvMedia) == rows);
        return main;
    }

    private static FragmentActivity searchScreen() throws Exception {
        FragmentActivity main = signedIn();
        // Opens search from the bottom navigation.
        main.findViewById(R.id.nav_search).performClick();
        until(() -> top(main) instanceof SearchFragment);
        return main;
    }

    private static void search(FragmentActivity main, String query) throws InterruptedException {
        ((SearchView) view(main, R.id.searchView)).setQuery(query, true);
        // Waits for both the overlay to be gone and the info text to be set, so a check made
        // before the overlay even appears cannot pass early.
        until(() -> main.getSupportFragmentManager().findFragmentByTag("loadingFragment") == null
                && !text(view(main, R.id.txtResultsInfo)).isEmpty());
    }

    private static void openFilters(FragmentActivity main) throws InterruptedException {
        // The panel counts as open once rvFilters has been laid out with a height.
        view(main, R.id.llMediaFilters).performClick();
        until(() -> view(main, R.id.rvFilters).getHeight() > 0);
    }

    private static void apply(FragmentActivity main) throws InterruptedException {
        // txtFilterViewItems applies the selection and hides the whole filter panel
        // rlMediaFilters.
        view(main, R.id.txtFilterViewItems).performClick();
        until(() -> view(main, R.id.rlMediaFilters).getVisibility() == View.GONE);
    }

    private static void tab(FragmentActivity main, int tab) {
        // Clicks a tab and idles a fixed 100 ms without waiting on a condition; the assertions
        // that follow rely on that being enough.
        row(main, R.id.rvMediaFilters, tab).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Fragment top(FragmentActivity activity) {
        // Looked up on every call, because the fragment in content_main changes as screens open
        // and close.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    private static View view(FragmentActivity main, int id) {
        // Throws a NullPointerException when no fragment with a view fills content_main.
        return top(main).getView().findViewById(id);
    }

    private static int rows(FragmentActivity main, int list) {
        return ((RecyclerView) view(main, list)).getAdapter().getItemCount();
    }

    /** The row at the position, scrolled into view. */
    private static View row(FragmentActivity main, int list, int position) {
        RecyclerView rv = (RecyclerView) view(main, list);
        // scrollToPosition only requests the scroll; the measure and layout at the list's current
        // size that follow bind the holder right away, and without them
        // findViewHolderForAdapterPosition would return null.
        rv.scrollToPosition(position);
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String text(View view, int id) {
        return text(view.findViewById(id));
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        AppRun.waitFor(() -> {
            // With frames paused, these 100 ms steps are the only thing that runs posted work and
            // animations between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    @Test
    public void searchFiltersCachedAfterTheScreenOpenedShowAndSelect() throws Exception {
        FragmentActivity main = signedIn();
        SharedPreferences prefs = main.getSharedPreferences(main.getString(R.string.MY_PREFERENCES), 0);
        // Waits until the app has cached the library data, then keeps a copy and removes it, so
        // the search screen opens with no filter data.
        until(() -> prefs.contains("APP_MEDIA_LIBRARY_DATA"));
        String library = prefs.getString("APP_MEDIA_LIBRARY_DATA", "");
        prefs.edit().remove("APP_MEDIA_LIBRARY_DATA").commit();
        main.findViewById(R.id.nav_search).performClick();
        until(() -> top(main) instanceof SearchFragment);
        // openFilters cannot be used here because the empty filter list never gets a height.
        view(main, R.id.llMediaFilters).performClick(); // no filters yet
        apply(main);
        // Puts the data back after the screen is open; the 3 s idle lets the screen pick it up
        // before the filters are opened again.
        prefs.edit().putString("APP_MEDIA_LIBRARY_DATA", library).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        openFilters(main);
        row(main, R.id.rvFilters, VALVES).performClick();
        // Valves can now be selected, so filters cached after the screen opened show and work.
        assertEquals(View.VISIBLE, row(main, R.id.rvFilters, VALVES).findViewById(R.id.imgFilterChecked).getVisibility());
    }
}
