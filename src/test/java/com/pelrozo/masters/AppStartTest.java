package com.pelrozo.masters;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.StandInServer;

/** The app's start: the launcher's splash runs to its end and the screen it reaches is drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @After
    public void stopServer() throws InterruptedException {
        AppRun.settle();
        StandInServer.stop();
    }

    @Test
    public void splashOpensLoginWithoutAccount() throws Exception {
        Activity screen = AppRun.launch();
        assertTrue(screen instanceof LoginActivity);
        AppRun.screenshot(screen, "target/screen.png");
    }
}
