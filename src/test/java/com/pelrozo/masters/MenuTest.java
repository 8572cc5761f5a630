/*
 * Drives the signed-in app from Home into the Menu and checks what its media entries, Email us and
 * back arrow do. openMenu launches the app, waits for the loading overlay to go and the media
 * library cache to fill, then taps the hamburger. The static helpers find, click, back and top all
 * act on whichever fragment sits in content_main, so each step sees the screen the previous one
 * left. Every click and back press idles the app before returning, so assertions read the settled
 * state.
 */
package com.pelrozo.masters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelrozo.masters.Home.HomeFragment;
import com.pelrozo.masters.MediaLibrary.MediaLibrary;
import com.pelrozo.masters.Menu.MenuFragment;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import server.StandInServer;

/** The Menu: the media entries, Email us and back (its other entries open in the tests of their screens). */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Runs after each test; the server stops only once AppRun.settle has returned.
     */
    @After
    public void stopServer() throws InterruptedException {
        AppRun.settle();
        StandInServer.stop();
    }

    @Test
    public void menuOpensEveryScreenAndBackReturnsHome() throws Exception {
        MainActivity main = openMenu();

        // The media entries fold open, each opens the library on its tab, and fold again.
        View list = find(main, R.id.llMenuMediaLibrary);
        assertEquals(View.GONE, list.getVisibility());
        click(main, R.id.imgMediaArrow);
        // Moves the main looper clock on 400 ms so the fold animation reaches its end state before
        // visibility and height are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, list.getVisibility());
        // The open height is four rows of dimen_52dp, one per media entry. The dimension is cast
        // to int before multiplying, so 52dp at density 2.0 gives 4 * 104 = 416 pixels.
        assertEquals(4 * (int) main.getResources().getDimension(R.dimen.dimen_52dp), list.getLayoutParams().height);
        int[] entries = {R.id.txtMenuLectures, R.id.txtMenuPublicationsSummaries, R.id.txtMenuImageLibrary, R.id.txtMenuScientificDigests};
        // Each value is the expected view type of the first library item, matched by index to the
        // entry above it.
        int[] types = {19, 22, 21, 20};
        for (int i = 0; i < entries.length; i++) {
            click(main, entries[i]);
            // getItemViewType(0) needs a bound row, so the wait covers both the library being on
            // top and its list holding items.
            AppRun.waitFor(() -> top(main) instanceof MediaLibrary && MenuTest.<RecyclerView>find(main, R.id.rvMedia).getAdapter().getItemCount() > 0);
            assertEquals(types[i], MenuTest.<RecyclerView>find(main, R.id.rvMedia).getAdapter().getItemViewType(0));
            // Back from the library must land on the Menu again, so the next entry is clicked on
            // the Menu's own views.
            back(main);
            assertTrue(top(main) instanceof MenuFragment);
        }
        click(main, R.id.imgMediaArrow);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, list.getVisibility());

        // Email us shows its panel (back closes it first), then the mail chooser.
        View panel = find(main, R.id.rlEmailUs);
        click(main, R.id.text_view_email_us);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // While the panel is open, back only hides it and the Menu stays on top.
        back(main);
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(top(main) instanceof MenuFragment);
        click(main, R.id.text_view_email_us);
        click(main, R.id.btnEmail);
        assertEquals(View.GONE, panel.getVisibility());
        // The mail button hides the panel and starts a chooser whose wrapped EXTRA_INTENT is an
        // ACTION_SEND with the contact address first in EXTRA_EMAIL.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("contact@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Back returns Home.
        click(main, R.id.img_back);
        assertTrue(top(main) instanceof HomeFragment);
        // Leaving by the back arrow also moves the bottom navigation selection to Home.
        assertEquals(R.id.nav_home, ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).getSelectedItemId());
    }

    static MainActivity openMenu() throws Exception {
        MainActivity main = (MainActivity) AppRun.launchSignedIn();
        AppRun.waitFor(() -> !loading(main) && SharedPreferencesUtil.getMediaLibraryDataFromCache("APP_MEDIA_LIBRARY_DATA", RuntimeEnvironment.getApplication()) != null);
        click(main, R.id.nav_hamburger);
        assertTrue(top(main) instanceof MenuFragment);
        return main;
    }

    /** The view with that id on the screen on top (the bottom navigation is the activity's). */
    static <T extends View> T find(FragmentActivity activity, int id) {
        // requireView throws if the top fragment has no view. A null result falls back to the
        // activity, which reaches views outside the fragment.
        T view = top(activity).requireView().findViewById(id);
        return view != null ? view : activity.findViewById(id);
    }

    static void click(FragmentActivity activity, int id) {
        View view = find(activity, id);
        assertNotNull(view);
        // performClick returns true only when a click listener ran, so a view without one fails
        // here.
        assertTrue(view.performClick());
        AppRun.idle();
    }

    static void back(FragmentActivity activity) {
        activity.onBackPressed();
        AppRun.idle();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static Fragment top(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    static boolean loading(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("loadingFragment") != null;
    }
}
