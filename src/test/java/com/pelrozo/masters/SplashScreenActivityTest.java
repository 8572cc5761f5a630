/*
 * Robolectric tests of the launcher's splash screen. The three tests that call StandInServer.start
 * run against that local server, and stopServer stops it after every test. Each test seeds
 * preferences or saved media, then starts the splash with Choreographer frames paused. Animations
 * then move only as idleFor advances the main looper, 16 ms at a time. The tests check view alpha
 * values, the stored media lists and which activity is started. waitFramesFor mixes AppRun.waitFor
 * polling with frame steps, so work that needs both background threads and main-looper frames can
 * finish.
 */
package com.pelrozo.masters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Entities.MediaObjectManage;
import com.pelrozo.masters.Entities.UserObject;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import server.StandInServer;

/** The splash: fade-in, start-up clean-up, the home sync for a saved account and where it leads. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * A SharedPreferences key; the logout test saves a value under it to check that the value
     * survives.
     */
    private static final String PUSH_TOKEN = "App user device token for push notifications";
    private static final long HOUR = 3600 * 1000L;
    /**
     * One display frame in milliseconds (1000 / 16 is about 62 frames per second). idleFor steps
     * the clock by this amount, so each step runs at most one frame's callbacks.
     */
    private static final long FRAME = 16;
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() throws InterruptedException {
        // When a test never started the server, as in splashLeftBeforeItsTimeOpensNothing, stop
        // does nothing because its server field is null.
        AppRun.settle();
        StandInServer.stop();
    }

    @Test
    public void fadesInCleansUpAndOpensLoginWithoutAccount() throws Exception {
        StandInServer.start();
        // Puts one entry in the downloading list, so the check after start-up can show that the
        // splash empties it.
        MediaObjectManage.saveMediaDataToDownloading(new WeakReference<>(context), new ArrayList<>(List.of(download(1, "", null))));
        // Sets up four downloaded videos: 11 expired a day ago, 12 expires in 12 hours, 13 in
        // three days, and 14 has an empty expiry. The assertion below expects only 13 and 14 to
        // remain.
        MediaObjectManage.saveMediaData(new WeakReference<>(context), new ArrayList<>(Arrays.asList(
                download(11, inHours(-24), null), download(12, inHours(12), null),
                download(13, inHours(72), null), download(14, "", null))));

        Activity splash = startSplash();
        View edwards = splash.findViewById(R.id.img_edwards);
        View logo = splash.findViewById(R.id.img_logo);
        View lastDot = splash.findViewById(R.id.view_dot_4);
        // No frame has run yet, so both images are still fully transparent. The media checks that
        // follow also run before any idling, so the clean-up must already have happened during
        // start-up.
        assertEquals(0f, edwards.getAlpha(), 0f);
        assertEquals(0f, logo.getAlpha(), 0f);
        // expired and less than a day away are no longer downloads; the downloading list is empty
        assertEquals(List.of(13, 14), MediaObjectManage.getDownloadedMedia(new WeakReference<>(context))
                .stream().map(MediaObject::getId).sorted().collect(Collectors.toList()));
        assertTrue(MediaObjectManage.getDownloadingList(new WeakReference<>(context)).isEmpty());

        // At 1100 ms the first image has finished fading in. The logo is still part way, the last
        // dot has not begun, and no activity has been started yet.
        idleFor(1100);
        assertEquals(1f, edwards.getAlpha(), 0f);
        assertTrue(logo.getAlpha() < 1f);
        assertEquals(0f, lastDot.getAlpha(), 0f);
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // Runs the rest of SPLASH_TIME_OUT, so 1100 + (SPLASH_TIME_OUT - 1100) ms in all. With no
        // saved account, the splash must then open LoginActivity and finish itself.
        idleFor(SplashScreenActivity.SPLASH_TIME_OUT - 1100);
        assertEquals(1f, logo.getAlpha(), 0f);
        assertTrue(lastDot.getAlpha() > 0f);
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void savedAccountSyncsHomeDeletesExpiredFilesAndOpensMain() throws Exception {
        StandInServer.start();
        // Signs in before the splash starts, so the splash takes the saved-account path.
        AppRun.signIn(AppRun.USERNAME, AppRun.PASSWORD);
        // A real file referenced by an entry that expired a day ago. Its removal from disk is one
        // of the two things the wait below watches for.
        File expiredFile = new File(context.getFilesDir(), "expired.mp4");
        assertTrue(expiredFile.createNewFile());
        MediaObjectManage.saveMediaData(new WeakReference<>(context),
                new ArrayList<>(List.of(download(11, inHours(-24), expiredFile.getAbsolutePath()))));

        Activity splash = startSplash();
        // Polls frame by frame until the home answer is cached under APP_HOME_API_CALLING and the
        // expired file is gone. Both happen asynchronously, so plain asserts here would race.
        waitFramesFor(() -> SharedPreferencesUtil.isAPISavedIntoSharedPrefs(context, "APP_HOME_API_CALLING")
                && !expiredFile.exists());
        List<MediaObject> videos = SharedPreferencesUtil.getMediaFromSharedPrefs(context, "HOME_VIDEOS");
        assertFalse(videos.isEmpty());
        assertFalse(SharedPreferencesUtil.getMediaFromSharedPrefs(context, "HOME_PUBLICATIONS_SUMMARIES").isEmpty());

        // The splash moves on only after the full time-out. AppRun.follow gives the activity it
        // started, which must be MainActivity.
        idleFor(SplashScreenActivity.SPLASH_TIME_OUT);
        Activity main = AppRun.follow(splash);
        assertTrue(main instanceof MainActivity);
        // Home lists the cached videos, plus its trailing blank entry
        RecyclerView homeVideos = main.findViewById(R.id.recycler_videos);
        // For example, 3 cached videos give an item count of 4.
        assertEquals(videos.size() + 1, homeVideos.getAdapter().getItemCount());
    }

    @Test
    public void expiredSessionShowsToastAndLogsOut() throws Exception {
        StandInServer.start();
        // Builds an account whose token the server never issued. The server answers any call with
        // an unknown bearer token with code jwt_auth_invalid_token and message Expired token.
        UserObject stale = new UserObject();
        stale.setUsername(AppRun.USERNAME);
        stale.setEmail(AppRun.USERNAME);
        stale.setToken("no-longer-valid");
        SharedPreferencesUtil.saveAccountInfo(stale, context);
        SharedPreferencesUtil.saveValueToSharedPref(context, PUSH_TOKEN, "device-1");

        Activity splash = startSplash();
        String expired = context.getString(R.string.expired_token);
        // Waits for the expired-token toast. After it, the saved token must be cleared and
        // LoginActivity started.
        waitFramesFor(() -> expired.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(SharedPreferencesUtil.getAccountInfo(context).getToken());
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Splash's token listener fails here (no Play services) and logout keeps the push token
        assertEquals("device-1", SharedPreferencesUtil.getValueFromSharedPref(context, PUSH_TOKEN));
        // the timed routing does not follow the logout with the cached user's main screen
        idleFor(SplashScreenActivity.SPLASH_TIME_OUT);
        // getNextStartedActivity above already took the LoginActivity intent off the queue, so
        // null here means nothing new was started after the time-out.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** Starts the launcher's splash with animation frames tied to the test's clock. */
    private Activity startSplash() throws Exception {
        // With the Choreographer paused, animation frames run only when the main looper's clock is
        // advanced, so alpha values depend on idleFor alone.
        ShadowChoreographer.setPaused(true);
        // Starts whatever activity the manifest declares as the launcher, rather than naming
        // SplashScreenActivity directly.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return AppRun.start(launcher);
    }

    /** Advances the clock frame by frame, as the display would, running what falls due. */
    private static void idleFor(long millis) {
        // Steps FRAME ms at a time with a shorter last step. For example, idleFor(40) advances 16,
        // 16, then 8 ms.
        for (long t = 0; t < millis; t += FRAME) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(FRAME, millis - t)));
        }
    }

    /** Waits as AppRun.waitFor does, letting a frame pass on each look. */
    private static void waitFramesFor(BooleanSupplier condition) throws InterruptedException {
        // Each poll advances one frame before checking, so a condition that waits on animations or
        // posted main-thread work can come true during the wait.
        AppRun.waitFor(() -> {
            idleFor(FRAME);
            return condition.getAsBoolean();
        });
    }

    private static String inHours(long hours) {
        // Gives the expiry-date text used by saved media, in the default time zone. For example,
        // inHours(-24) is the date and time one day before now.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + hours * HOUR));
    }

    private static MediaObject download(int id, String expireDate, String file) {
        MediaObject media = new MediaObject();
        media.setId(id);
        // Type 19 is the media type the server lists as home videos (itemsOfType("19")).
        media.setMediaType("19");
        media.setDownloaded(true);
        media.setExpire_date(expireDate);
        // The media URL is the local file path. Callers pass null when no file exists on disk.
        media.setMediaUrl(file);
        return media;
    }

    @Test
    public void splashLeftBeforeItsTimeOpensNothing() throws Exception {
        // Back during the splash destroys it before its time is up.
        ShadowChoreographer.setPaused(true);
        // Runs the whole lifecycle down to destroy without idling the clock, so the timed routing
        // is still pending when the activity is destroyed. After the time-out, nothing may be
        // started.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().pause().stop().destroy().get();
        idleFor(SplashScreenActivity.SPLASH_TIME_OUT);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
