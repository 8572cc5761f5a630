/*
 * Signs in through AppRun.launchSignedIn(), opens the menu from the hamburger item and taps
 * logout. It then checks that Login is started, MainActivity finishes and the saved token is gone,
 * and a fresh launch lands on Login.
 */
package com.pelrozo.masters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelrozo.masters.Menu.MenuFragment;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;

import server.StandInServer;

/** Logout from the menu clears the account; the next start shows Login. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @After
    public void stopServer() throws InterruptedException {
        AppRun.settle();
        StandInServer.stop();
    }

    @Test
    public void menuLogoutClearsAccountAndNextStartShowsLogin() throws Exception {
        Activity main = AppRun.launchSignedIn();
        main.findViewById(R.id.nav_hamburger).performClick();
        AppRun.idle();
        assertTrue(((AppCompatActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof MenuFragment);

        main.findViewById(R.id.text_view_logout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(SharedPreferencesUtil.getAccountInfo(main).getToken());

        // Relaunching shows the cleared token holds: with no account saved the splash opens Login.
        assertTrue(AppRun.launch() instanceof LoginActivity);
    }
}
