package com.pelrozo.masters;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.pelrozo.masters.Entities.UserObject;
import com.pelrozo.masters.FCM.MyFirebaseMessagingService;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;

import server.StandInServer;

/** The push token: a new one handed to the messaging service reaches the server for the saved account. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    /**
     * The preferences key holding the stored push token; storedToken() and the second test's
     * seeding both use it.
     */
    private static final String PUSH_TOKEN = "App user device token for push notifications";
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() throws InterruptedException {
        // Settling first lets requests still in flight reach a running server instead of failing
        // after the stop.
        AppRun.settle();
        StandInServer.stop();
    }

    @Test
    public void newTokenIsSentForSavedAccountAndStored() throws Exception {
        Activity main = AppRun.launchSignedIn();
        assertEquals(MainActivity.class, main.getClass());
        // getInstanceId() fails without Play services, so the splash stored no token
        assertEquals("", storedToken());

        // setupService builds the service through its normal lifecycle, so onNewToken runs as it
        // would on a real token refresh.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-2");
        // stored only once the server has accepted it for the account's session
        AppRun.waitFor(() -> "token-2".equals(storedToken()));
    }

    @Test
    public void tokenRefusedByServerIsNotStored() throws Exception {
        // The server is started without a sign-in, so the session token saved below is one the
        // server never issued and it refuses the upload.
        StandInServer.start();
        UserObject stale = new UserObject();
        stale.setUsername(AppRun.USERNAME);
        stale.setToken("no-longer-valid");
        SharedPreferencesUtil.saveAccountInfo(stale, context);
        SharedPreferencesUtil.saveValueToSharedPref(context, PUSH_TOKEN, "token-1");
        // Runs AsyncTasks on the calling thread, so the request and its handling are done by the
        // time AppRun.idle() returns and the assertion doesn't race them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-2");
        AppRun.idle();
        // The refused token-2 must not overwrite the value stored before the refresh.
        assertEquals("token-1", storedToken());
    }

    private String storedToken() {
        return SharedPreferencesUtil.getValueFromSharedPref(context, PUSH_TOKEN);
    }
}
