package com.pelrozo.masters;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.pelrozo.masters.API.ApiLogin;
import com.pelrozo.masters.Entities.UserObject;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import server.StandInServer;

/**
 * Runs the app in Robolectric as Android would: the launcher activity from the manifest, the
 * splash to its end, then whatever activity it starts, against the stand-in server.
 */
public final class AppRun {

    public static final String USERNAME = "anna@example.com";
    public static final String PASSWORD = "Heart2024";

    private AppRun() {
    }

    /** Starts the stand-in server and the launcher activity, and follows the splash. */
    public static Activity launch() throws Exception {
        StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no launcher activity", launcher);
        Activity splash = start(launcher);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashScreenActivity.SPLASH_TIME_OUT));
        return follow(splash);
    }

    /** Saves the catalogue's first account as LoginActivity does, then launches the app. */
    public static Activity launchSignedIn() throws Exception {
        StandInServer.start();
        signIn(USERNAME, PASSWORD);
        return launch();
    }

    /** Logs in through the app's own API class and saves the account the way LoginActivity does. */
    public static UserObject signIn(String username, String password) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("device_type", "android");
        params.put("push_id", "");
        JSONObject response = new ApiLogin(context).postLoginRequest(params);
        UserObject user = new UserObject();
        user.setUsername(username);
        user.setToken(response.getString("token"));
        user.setEmail(response.getString("user_email"));
        SharedPreferencesUtil.saveAccountInfo(user, context);
        return user;
    }

    /** Builds, creates, starts and resumes the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that the given one started last. */
    public static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        return start(next);
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background tasks and the main thread run until the condition holds, for 15 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Lets the app's background tasks and their answers run until the tasks' pool is found empty
     * three times in a row, so that no answer reaches the main thread after this.
     */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] emptyChecks = {0};
        waitFor(() -> {
            emptyChecks[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? emptyChecks[0] + 1 : 0;
            return emptyChecks[0] == 3;
        });
    }

    /** Lays the activity's window out at a phone's size, so lists bind their rows. */
    public static void layOut(Activity activity) {
        idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
