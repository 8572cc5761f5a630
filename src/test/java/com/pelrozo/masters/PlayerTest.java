/*
 * Plays items from the Home screen's popular videos and checks MediaPlayerController, saved
 * playback positions, downloads and the handling of Vimeo links, against the local server.
 * openHome launches the signed-in app and waits for five video rows. play taps a row, keeps the
 * started intent and follows it into the player. prepare fires the VideoView's prepared callback
 * by hand, which is when the player seeks and starts. Positions are read back from the server
 * through serverTimes, or from the offline queue in preferences. The fields main, videos and
 * playerIntent are set by openHome and play and are shared by later steps.
 */
package com.pelrozo.masters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrozo.masters.API.ApiLibrary;
import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Entities.MediaObjectManage;
import com.pelrozo.masters.Entities.UserObject;
import com.pelrozo.masters.Entities.VideoStatusManage;
import com.pelrozo.masters.Home.HomeFragment;
import com.pelrozo.masters.MediaLibrary.MediaLibrary;
import com.pelrozo.masters.MediaPlayerController.MediaPlayerController;
import com.pelrozo.masters.PDF.PdfFragment;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;
import com.pelrozo.masters.VimeoExtractor.VimeoExtractorURLHttp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import server.StandInServer;

/** The player (MediaPlayerController) and Vimeo links, from the home screen's popular videos. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    // Popular videos on the home screen, in catalogue order.
    private static final int ROW_MP4 = 0, ROW_VIMEO = 1, ROW_VIMEO_PRIVATE = 2;

    private Activity main;
    /**
     * The intent of the last player started, kept so its result can be returned to main against
     * the matching request.
     */
    private Intent playerIntent;
    private RecyclerView videos;

    @After
    public void stopServer() throws InterruptedException {
        AppRun.settle();
        StandInServer.stop();
    }

    @Test
    public void videoPlaysFromSavedPositionAndStopSavesIt() throws Exception {
        openHome();
        Activity player = play(ROW_MP4);
        VideoView video = player.findViewById(R.id.videoView);
        ShadowVideoView shadow = shadowOf(video);
        // An mp4 item plays its file URL straight from the server.
        assertEquals(StandInServer.baseUrl() + "files/video-1001.mp4", shadow.getVideoURIString());
        prepare(video, 120000);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        // With no saved position, the prepared player sits at 1 ms rather than 0.
        assertEquals(1, video.getCurrentPosition());

        // A position of 65400 ms is stored in whole seconds: the server then reports "65.0/120.0",
        // and the next play resumes at 65000 ms.
        video.seekTo(65400);
        player.findViewById(R.id.imgBtn_StopVideo).performClick();
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        AppRun.waitFor(() -> "65.0/120.0".equals(serverTimes(1001)));

        // Returns the player's result to Home as the result of the started intent, after which the
        // row's progress is read.
        shadowOf(main).receiveResult(playerIntent, Activity.RESULT_OK, shadowOf(player).getResultIntent());
        AppRun.layOut(main);
        // After 65 of 120 seconds, the row's bar must read 5.
        assertEquals(5, ((ProgressBar) videos.getChildAt(ROW_MP4).findViewById(R.id.progress_horizontal)).getProgress());

        VideoView again = play(ROW_MP4).findViewById(R.id.videoView);
        prepare(again, 120000);
        assertEquals(65000, again.getCurrentPosition());
    }

    @Test
    public void backSavesThePositionAndPlayingToTheEndRemovesIt() throws Exception {
        openHome();
        Activity player = play(ROW_MP4);
        VideoView video = player.findViewById(R.id.videoView);
        prepare(video, 120000);
        video.seekTo(30000);
        // Back is sent to the MediaController; it closes the player and saves the position the
        // same way the stop button does.
        pressBack(video);
        assertTrue(player.isFinishing());
        AppRun.waitFor(() -> "30.0/120.0".equals(serverTimes(1001)));

        player = play(ROW_MP4);
        video = player.findViewById(R.id.videoView);
        prepare(video, 120000);
        // Seeking to the full duration and then stopping removes the saved position from the
        // server and from the local status store.
        video.seekTo(120000);
        player.findViewById(R.id.imgBtn_StopVideo).performClick();
        AppRun.waitFor(() -> serverTimes(1001) == null);
        assertNull(VideoStatusManage.sharedInstance.getVideoStatusObj(1001, main));
    }

    @Test
    public void offlineStopIsQueuedAndSentWithTheNextHomeCall() throws Exception {
        openHome();
        Activity player = play(ROW_MP4);
        VideoView video = player.findViewById(R.id.videoView);
        prepare(video, 120000);
        video.seekTo(42000);

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities online = cm.getNetworkCapabilities(network);
        // An empty capabilities object makes the active network report no connectivity, so the
        // stop cannot reach the server.
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
        player.findViewById(R.id.imgBtn_StopVideo).performClick();
        assertTrue(player.isFinishing());
        // The unsent position is queued in preferences as id:current:total, with 42000 ms becoming
        // 42.0 of 120.0 seconds.
        assertEquals("1001:42.0:120.0", SharedPreferencesUtil.getVideoPlayedTimeText(new WeakReference<>(main)));
        assertNull(serverTimes(1001));

        shadowOf(cm).setNetworkCapabilities(network, online);
        // Connectivity is restored first so that the launch's home call can send the queue. Once
        // it is sent, the queue reads empty.
        AppRun.launch(); // the next start's home call carries the queue
        AppRun.waitFor(() -> "42.0/120.0".equals(serverTimes(1001)));
        AppRun.waitFor(() -> SharedPreferencesUtil.getVideoPlayedTimeText(new WeakReference<>(main)).isEmpty());
    }

    @Test
    public void vimeoItemPlaysAndDownloadsItsProgressiveFile() throws Exception {
        openHome();
        String file = StandInServer.baseUrl() + "files/vimeo-76979871.mp4";
        // The Vimeo row resolves to a progressive mp4 file URL, and the player receives that URL
        // in place of the page link.
        assertEquals(file, shadowOf((VideoView) play(ROW_VIMEO).findViewById(R.id.videoView)).getVideoURIString());

        AppRun.layOut(main);
        videos.getChildAt(ROW_VIMEO).findViewById(R.id.img_download).performClick();
        // The first download asks for confirmation, so the agree button has to be pressed before
        // anything is fetched.
        main.findViewById(R.id.btn_tooltip_agree).performClick(); // first downloads ask to confirm
        File saved = new File(main.getFilesDir(), "EdwardsMasters/vimeo-76979871.mp4");
        AppRun.waitFor(() -> downloaded(1002));
        assertTrue(saved.length() > 0);
        // After the download, the player is given the saved file's path instead of the server URL.
        assertEquals(saved.getPath(), shadowOf((VideoView) play(ROW_VIMEO).findViewById(R.id.videoView)).getVideoURIString());
    }

    @Test
    public void vimeoOnHomePlaysAfterTheLibraryOpenedFromHomeCloses() throws Exception {
        openHome();
        openAndCloseLibrary();
        assertEquals(StandInServer.baseUrl() + "files/vimeo-76979871.mp4",
                shadowOf((VideoView) play(ROW_VIMEO).findViewById(R.id.videoView)).getVideoURIString());
    }

    @Test
    public void downloadOnHomeShowsDownloadedAfterTheLibraryOpenedFromHomeCloses() throws Exception {
        openHome();
        openAndCloseLibrary();
        AppRun.layOut(main);
        videos.getChildAt(ROW_MP4).findViewById(R.id.img_download).performClick();
        main.findViewById(R.id.btn_tooltip_agree).performClick();
        AppRun.waitFor(() -> downloaded(1001));
        AppRun.waitFor(() -> {
            AppRun.layOut(main);
            ImageView icon = videos.getChildAt(ROW_MP4).findViewById(R.id.img_download);
            // The icon changes to the xmark_icloud drawable once the row shows the item as saved.
            // Laying out inside the wait rebinds the row on each poll.
            return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.xmark_icloud;
        });
    }

    @Test
    public void vimeoWithoutConfigOpensTheWebPlayerPage() throws Exception {
        openHome();
        // The private row has no playable config, so the tap opens the web player page in a
        // PdfFragment instead of the player activity.
        videos.getChildAt(ROW_VIMEO_PRIVATE).performClick();
        FragmentActivity activity = (FragmentActivity) main;
        AppRun.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("PdfFragment") != null);
        UserObject user = SharedPreferencesUtil.getAccountInfo(main);
        // The page URL carries the token, the URL-encoded username, the media id and a start
        // second of 0.0.
        String page = StandInServer.baseUrl() + "media/1003?mobileapp=true&t=" + user.getToken()
                + "&u=anna%40example.com&media=1003&sec=0.0";
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("PdfFragment").getArguments().getBoolean(PdfFragment.IS_VIDEO));
        WebView web = main.findViewById(R.id.webViewPdf);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void vimeoWithoutConfigOrLinkShowsThePrivateVideoToast() throws Exception {
        openHome();
        // A lecture that the player service does not know, with no page link.
        MediaObject item = MediaObject.getPopularVideoFromJson(new JSONObject(
                "{\"id\":1003,\"media-item__type\":\"19\",\"media-item__video\":\"https://vimeo.com/11111111\"}"));
        HomeFragment home = (HomeFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("HOME");
        // Asks the extractor directly for an item that has neither a player config nor a page
        // link, so neither the player nor the web page can open.
        new VimeoExtractorURLHttp(home).getVimeoUrl(item, item.getMediaUrl(), main);
        AppRun.waitFor(() -> "Video is private and cannot be downloaded!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("PdfFragment"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Downloading it fails the same way.
        ShadowToast.reset();
        AppRun.layOut(main);
        videos.getChildAt(ROW_VIMEO_PRIVATE).findViewById(R.id.img_download).performClick();
        main.findViewById(R.id.btn_tooltip_agree).performClick();
        // Waits until two toasts have been shown since the reset; the latest must be the
        // private-video message, and no download may be recorded.
        AppRun.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Video is private and cannot be downloaded!", ShadowToast.getTextOfLatestToast());
        assertFalse(downloaded(1003));
    }

    /* Helpers */

    private void openHome() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers StatFs block counts for the data directory, so that space queries made while
        // downloading see these numbers.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        main = AppRun.launchSignedIn();
        videos = main.findViewById(R.id.recycler_videos);
        // Position 4 of the five rows is the "View more videos" row that openAndCloseLibrary taps.
        AppRun.waitFor(() -> videos.getAdapter().getItemCount() == 5);
        AppRun.layOut(main);
    }

    /** "View more videos" opens the library on top of Home; its back button closes it. */
    private void openAndCloseLibrary() throws Exception {
        // Row 4 may be off screen, so it is scrolled into view and laid out before its holder is
        // read.
        videos.scrollToPosition(4);
        AppRun.layOut(main);
        videos.findViewHolderForAdapterPosition(4).itemView.performClick();
        AppRun.waitFor(() -> top() instanceof MediaLibrary && ((RecyclerView) main.findViewById(R.id.rvMedia)).getAdapter().getItemCount() > 0);
        top().getView().findViewById(R.id.img_back).performClick();
        AppRun.waitFor(() -> top() instanceof HomeFragment);
        // Scrolling back to the top keeps getChildAt with the ROW_ constants pointing at the first
        // rows for later taps.
        videos.scrollToPosition(0);
    }

    private Fragment top() {
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /** Taps a row and starts the player it opens. */
    private Activity play(int row) throws Exception {
        // getChildAt indexes laid-out children, so the list is laid out before the row is taken.
        AppRun.layOut(main);
        videos.getChildAt(row).performClick();
        AppRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // peek leaves the intent queued. playerIntent is kept for receiveResult, and follow starts
        // the activity the intent describes.
        playerIntent = shadowOf(main).peekNextStartedActivity();
        return AppRun.follow(main);
    }

    /** The platform reports the video ready: the player seeks and starts. */
    private static void prepare(VideoView video, int duration) {
        // The duration is set before the callback so that the player can read it when it seeks and
        // starts.
        shadowOf(video).setDuration(duration);
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
    }

    /** Back goes to the controller the player keeps on screen. */
    private static void pressBack(VideoView video) {
        // The controller is held in VideoView's private mMediaController field, which is read here
        // by reflection.
        MediaController controller = ReflectionHelpers.getField(video, "mMediaController");
        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private boolean downloaded(int id) {
        for (MediaObject m : MediaObjectManage.getDownloadedMedia(new WeakReference<>(main))) {
            if (m.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /** "current/total" the server holds for the item, read through the app's home call. */
    private static String serverTimes(int id) {
        try {
            Context context = RuntimeEnvironment.getApplication();
            UserObject user = SharedPreferencesUtil.getAccountInfo(context);
            Map<String, Object> params = new HashMap<>();
            params.put("username", user.getUsername());
            JSONObject status = new ApiLibrary(context).postHomeRequest(params, user.getToken()).getJSONObject("video_status");
            // No entry for the id means the server holds no position for it, which is returned as
            // null.
            if (!status.has(String.valueOf(id))) {
                return null;
            }
            JSONObject times = status.getJSONObject(String.valueOf(id));
            return times.getString("current_time") + "/" + times.getString("video_total");
        } catch (Exception e) {
            // Unlike serverStatus in NotificationsTest, a failed request here fails the test
            // instead of being polled again.
            throw new AssertionError(e);
        }
    }

    @Test
    public void playsOnBothSidesAndStopClosesAfterLeavingAndComingBackOrWithoutAMedia() throws Exception {
        // Starts the server and signs in without launching Home, so the player is built on its
        // own.
        StandInServer.start();
        AppRun.signIn(AppRun.USERNAME, AppRun.PASSWORD);
        MediaObject media = new MediaObject();
        media.setId(1001);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerController.class);
        // A copy of the base intent carries a MEDIA extra whose item has only the id 1001 set.
        ActivityController<MediaPlayerController> player = Robolectric.buildActivity(MediaPlayerController.class, new Intent(intent).putExtra("MEDIA", media)).setup();
        MediaPlayer mp = new MediaPlayer();
        shadowOf((VideoView) player.get().findViewById(R.id.videoView)).getOnPreparedListener().onPrepared(mp);
        // Once prepared, both channels play at full volume.
        assertEquals(1f, shadowOf(mp).getLeftVolume(), 0f);
        assertEquals(1f, shadowOf(mp).getRightVolume(), 0f);
        // After leaving and returning through the full lifecycle, the stop button must still close
        // the player.
        player.pause().stop().restart().start().resume();
        player.get().findViewById(R.id.imgBtn_StopVideo).performClick();
        assertTrue(player.get().isFinishing());

        // Without a MEDIA extra the player still starts, and its stop button still closes it.
        Activity bare = Robolectric.buildActivity(MediaPlayerController.class, intent).setup().get();
        bare.findViewById(R.id.imgBtn_StopVideo).performClick();
        assertTrue(bare.isFinishing());
    }
}
