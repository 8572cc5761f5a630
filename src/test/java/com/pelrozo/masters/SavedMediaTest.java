package com.pelrozo.masters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrozo.masters.API.ApiLibrary;
import com.pelrozo.masters.API.ApiSavedMedia;
import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Entities.MediaObjectManage;
import com.pelrozo.masters.Home.HomeFragment;
import com.pelrozo.masters.PublicationSummary.PublicationSummaryFragment;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import server.StandInServer;

/**
 * Favourites (the star), downloads (the download icon), My Media's two tabs and the offline
 * screen, each from the app's start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedMediaTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Downloads are expected under this folder of the app's files dir, for example video-1001.mp4
     * and thumb-1001.png.
     */
    private final File dir = new File(app.getFilesDir(), "EdwardsMasters");

    @Before
    public void freeSpace() {
        // The arguments are block count, free blocks and available blocks, all 100000, so the
        // free-space check passes. tooLittleStorageShowsMemoryFullPanel sets the last two to 0 to
        // fail it.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
    }

    @After
    public void stopServer() throws InterruptedException {
        // Pending background calls are settled first so none of them hits a stopped server.
        AppRun.settle();
        StandInServer.stop();
    }

    // ---- favourites and downloads ----

    @Test
    public void starOnHomeRowAddsThenRemovesFavourite() throws Exception {
        // home() returns once all five home videos are bound, so row 0 exists. Its item is 1001,
        // as the server lists show.
        View home = view(home(), "HOME");
        RecyclerView videos = home.findViewById(R.id.recycler_videos);
        tap(row(videos, 0).findViewById(R.id.img_fav));
        assertEquals("Add to Favorites", text(home, R.id.txt_tooltip_title));
        tap(home.findViewById(R.id.btn_tooltip_agree));
        until(() -> server("media").equals("[1001]"));
        // star_slash marks an item that is a favourite, and star (below) marks one that is not.
        assertEquals(R.drawable.star_slash, drawn(row(videos, 0), R.id.img_fav));

        tap(row(videos, 0).findViewById(R.id.img_fav));
        assertEquals("Remove from Favorites", text(home, R.id.txt_tooltip_title));
        tap(home.findViewById(R.id.btn_tooltip_agree));
        until(() -> server("media").equals("[]"));
        assertEquals(R.drawable.star, drawn(row(videos, 0), R.id.img_fav));
    }

    @Test
    public void tooltipShowsOnlyTheFirstThreeTimes() throws Exception {
        View home = view(home(), "HOME");
        RecyclerView videos = home.findViewById(R.id.recycler_videos);
        View tooltip = home.findViewById(R.id.rlLayoutRemoveSavedMediaContainer);
        // Rows 0 and 2 get the star and row 1 the download icon. Each shows the tooltip and is
        // cancelled, so nothing is sent, yet all three showings count toward the limit.
        for (int i = 0; i < 3; i++) {
            tap(row(videos, i).findViewById(i == 1 ? R.id.img_download : R.id.img_fav));
            assertEquals(View.VISIBLE, tooltip.getVisibility());
            tap(home.findViewById(R.id.btn_tooltip_cancel));
        }
        // The fourth tap acts at once with no tooltip, so row 3's item 1004 reaches the server
        // without a confirm.
        tap(row(videos, 3).findViewById(R.id.img_fav));
        assertEquals(View.GONE, tooltip.getVisibility());
        until(() -> server("media").equals("[1004]"));
    }

    @Test
    public void serverRefusalRevertsFavourite() throws Exception {
        AppCompatActivity main = home();
        // the cached home list holds an item the server no longer knows
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.MY_PREFERENCES), 0);
        // Edits the cached home JSON so the first item's id 1001 becomes 9001, an id the server
        // rejects. The trailing comma in the match keeps ids such as 10010 untouched.
        prefs.edit().putString("HOME_VIDEOS", prefs.getString("HOME_VIDEOS", "").replace("\"id\":1001,", "\"id\":9001,")).commit();
        // Leaving home and coming back rebuilds the list from the edited cache.
        tap(main.findViewById(R.id.nav_media));
        tap(main.findViewById(R.id.nav_home));
        View home = view(main, "HOME");
        RecyclerView videos = home.findViewById(R.id.recycler_videos);
        until(() -> videos.getAdapter().getItemCount() == 5);
        tap(row(videos, 0).findViewById(R.id.img_fav));
        // A bare performClick with no idle, so the check on the next line sees the local state
        // before the server's answer is handled.
        home.findViewById(R.id.btn_tooltip_agree).performClick();
        assertTrue(saved(9001).isFavorite()); // set at once, before the answer is handled
        // The refusal clears the favourite flag again, and the server list stays empty.
        until(() -> !saved(9001).isFavorite());
        assertEquals("[]", server("media"));
    }

    @Test
    public void starsOnSummaryLibrarySearchAndWebTvPostFavourites() throws Exception {
        AppCompatActivity main = home();
        View home = view(main, "HOME");
        // Tapping the first publication opens its summary screen, whose star posts to the news
        // list.
        tap(row(home.findViewById(R.id.recycler_publications), 0));
        View summary = view(main, "PublicationSummaryFragment");
        tap(summary.findViewById(R.id.img_fav));
        tap(summary.findViewById(R.id.btn_tooltip_agree));
        until(() -> server("news").equals("[4001]"));
        assertEquals(R.drawable.star_slash, drawn(summary, R.id.img_fav));

        // Back returns to home; idling lets the fragment transaction finish before the next row is
        // tapped.
        main.onBackPressed();
        AppRun.idle();
        // Tapping the fifth home video row opens the media library fragment tagged MEDIA_LIBRARY.
        tap(row(home.findViewById(R.id.recycler_videos), 4));
        View library = view(main, "MEDIA_LIBRARY");
        RecyclerView media = library.findViewById(R.id.rvMedia);
        until(() -> media.getAdapter() != null && media.getAdapter().getItemCount() > 1);
        tap(row(media, 0).findViewById(R.id.img_fav));
        tap(library.findViewById(R.id.btn_tooltip_agree));
        // The library's first row is also item 1001.
        until(() -> server("media").equals("[1001]"));

        tap(main.findViewById(R.id.nav_search));
        View search = view(main, "SEARCH_FRAGMENT");
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("digest", true);
        RecyclerView results = search.findViewById(R.id.rvSearch);
        // Waits until the search has answered; its first result is item 2001.
        until(() -> text(search, R.id.txtResultsInfo).equals("3 results found"));
        tap(row(results, 0).findViewById(R.id.img_fav));
        tap(search.findViewById(R.id.btn_tooltip_agree));
        until(() -> server("media").equals("[1001, 2001]"));

        tap(main.findViewById(R.id.nav_hamburger));
        // The web TV screen has no tag, so the next line finds it by the id of its container.
        tap(view(main, "MENU").findViewById(R.id.text_view_webtv));
        RecyclerView symposia = main.getSupportFragmentManager().findFragmentById(R.id.content_main).getView()
                .findViewById(R.id.rvPreviousSymposia);
        until(() -> symposia.getAdapter() != null && symposia.getAdapter().getItemCount() > 0);
        // Three tooltips were already shown in this test (summary, library, search), so this star
        // adds at once.
        tap(row(symposia, 0).findViewById(R.id.img_fav)); // the fourth add goes without a tooltip
        until(() -> server("media").equals("[1001, 2001, 5001]"));
    }

    @Test
    public void downloadOnHomeSavesFilesRegistersThenRemoves() throws Exception {
        View home = view(home(), "HOME");
        RecyclerView videos = home.findViewById(R.id.recycler_videos);
        // Same item as the favourites test, 1001, now through the download icon.
        tap(row(videos, 0).findViewById(R.id.img_download));
        assertEquals("Add to Downloads", text(home, R.id.txt_tooltip_title));
        tap(home.findViewById(R.id.btn_tooltip_agree));
        // The toast shows straight after confirming, before any file is written.
        assertEquals("Download started..", ShadowToast.getTextOfLatestToast());
        // The expiry date and thumbnail path are filled in only once the server has registered the
        // download and the thumbnail is saved, so both must be present before the checks below.
        until(() -> saved(1001) != null && saved(1001).getExpire_date() != null && saved(1001).getMedia_saved_image_url() != null);
        assertTrue(saved(1001).isDownloaded());
        // After the download the item's media URL points at the local file instead of the remote
        // one.
        assertEquals(new File(dir, "video-1001.mp4").getPath(), saved(1001).getMediaUrl());
        assertTrue(new File(dir, "video-1001.mp4").exists() && new File(dir, "thumb-1001.png").exists());
        // The local expiry is the same string the server reports for 1001.
        assertEquals(expiry(1001), saved(1001).getExpire_date());
        assertEquals(R.drawable.xmark_icloud, drawn(row(videos, 0), R.id.img_download));

        tap(row(videos, 0).findViewById(R.id.img_download));
        assertEquals("Remove from Downloads", text(home, R.id.txt_tooltip_title));
        tap(home.findViewById(R.id.btn_tooltip_agree));
        until(() -> server("downloads").equals("[]"));
        // Removing deletes both the video and the thumbnail, leaving the folder empty.
        assertEquals(0, dir.list().length);
        assertEquals(R.drawable.icloud_and_arrow_down, drawn(row(videos, 0), R.id.img_download));
    }

    @Test
    public void galleryDownloadSavesEveryImage() throws Exception {
        AppCompatActivity main = home();
        tap(main.findViewById(R.id.nav_hamburger));
        // The image library opens the same MEDIA_LIBRARY fragment; its first row is gallery item
        // 3001.
        tap(view(main, "MENU").findViewById(R.id.txtMenuImageLibrary));
        View library = view(main, "MEDIA_LIBRARY");
        RecyclerView media = library.findViewById(R.id.rvMedia);
        until(() -> media.getAdapter() != null && media.getAdapter().getItemCount() > 1);
        tap(row(media, 0).findViewById(R.id.img_download));
        tap(library.findViewById(R.id.btn_tooltip_agree));
        // At least three gallery paths are expected, each checked below as a file named
        // gallery-3001-1.png to -3.png.
        until(() -> saved(3001) != null && saved(3001).getExpire_date() != null
                && saved(3001).getMedia_saved_image_gallery_urls() != null && saved(3001).getMedia_saved_image_gallery_urls().size() >= 3);
        for (int i = 1; i <= 3; i++) {
            String path = new File(dir, "gallery-3001-" + i + ".png").getPath();
            assertTrue(new File(path).exists() && saved(3001).getMedia_saved_image_gallery_urls().contains(path));
        }
        assertEquals("[3001]", server("downloads"));
    }

    @Test
    public void failedRegistrationUndoesDownloadWithToast() throws Exception {
        View home = view(home(), "HOME");
        // Restarting the server drops the session from sign-in, so the download can't be
        // registered with the server.
        StandInServer.stop(); // the server forgets the session
        StandInServer.start();
        tap(row(home.findViewById(R.id.recycler_videos), 0).findViewById(R.id.img_download));
        tap(home.findViewById(R.id.btn_tooltip_agree));
        until(() -> "Couldn't save the download to server".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the downloaded flag is cleared and the file written so far is deleted.
        assertFalse(saved(1001).isDownloaded());
        assertFalse(new File(dir, "video-1001.mp4").exists());
    }

    @Test
    public void tooLittleStorageShowsMemoryFullPanel() throws Exception {
        // Zero free and available blocks, so any download fails the space check.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 0, 0);
        View home = view(home(), "HOME");
        tap(row(home.findViewById(R.id.recycler_videos), 0).findViewById(R.id.img_download));
        tap(home.findViewById(R.id.btn_tooltip_agree));
        View panel = home.findViewById(R.id.rlLayoutMemoryFullContainer);
        until(() -> panel.getVisibility() == View.VISIBLE);
        // The panel comes up before anything is written.
        assertFalse(new File(dir, "video-1001.mp4").exists());
        // OK hides the panel at once; no extra idling is needed.
        tap(home.findViewById(R.id.btn_tooltip_ok));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void videoDownloadNeedsStoragePermission() throws Exception {
        // Row 1's video (item 1002) is a case where a storage permission is required, unlike row
        // 0's.
        View home = view(home(), "HOME");
        RecyclerView videos = home.findViewById(R.id.recycler_videos);
        File video = new File(dir, "vimeo-76979871.mp4");
        tap(row(videos, 1).findViewById(R.id.img_download));
        tap(home.findViewById(R.id.btn_tooltip_agree));
        // Without WRITE_EXTERNAL_STORAGE a toast explains and no file is written. The same tap
        // succeeds once the permission is granted.
        until(() -> "You need to allow storage permission".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(video.exists());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(row(videos, 1).findViewById(R.id.img_download));
        tap(home.findViewById(R.id.btn_tooltip_agree));
        until(() -> saved(1002).getExpire_date() != null);
        assertTrue(saved(1002).isDownloaded() && video.exists());
    }

    @Test
    public void downloadPastItsDateIsDeletedAtNextStart() throws Exception {
        // One kept download expired in 2020 and one expires in 2099.
        File old = keep(1001, "video-1001.mp4", "2020-01-01 09:00:00");
        File current = keep(2001, "digest-2001.pdf", "2099-01-01 09:00:00");
        // The server holds 2001 as a download but 1001 only as a favourite.
        launchWith("download:2001", "media:1001"); // 1001 is a favourite too, so the home sync keeps it
        // Waits until the expired file is gone and 2001's local expiry matches the server's.
        until(() -> !old.exists() && expiry(2001).equals(saved(2001).getExpire_date()));
        // 1001 stays saved as a favourite; only its download state and file are dropped.
        assertFalse(saved(1001).isDownloaded());
        assertTrue(saved(1001).isFavorite());
        assertTrue(current.exists() && saved(2001).isDownloaded());
    }

    @Test
    public void syncKeepsDownloadsAfterAnItemWithoutDataAndFavouritesListedBeforeTheirDownload() throws Exception {
        // Seeds a valid download of 1001 and a data-less favourite 3001 that the server lists as a
        // download.
        File video = keep(1001, "video-1001.mp4", "2099-01-01 09:00:00");
        MediaObject noData = new MediaObject();
        noData.setId(3001);
        noData.setFavorite(true); // kept by the start's cleanup, but its file is not on disk
        MediaObjectManage.saveMediaObject(new WeakReference<>(app), noData);
        // a relative URL, so the queued download of 5001 fails at once and saves nothing
        String data = "{\"id\":5001,\"media-item__type\":\"19\",\"media-item__video\":\"v.mp4\"}";
        // parseSavedMedia is fed the JSON directly. 5001 is in media and later in downloads, and
        // the downloads list starts with 3001, which has no data, followed by 1001 and 5001.
        ApiSavedMedia.parseSavedMedia(new WeakReference<>(app), new JSONObject("{\"media\":[{\"media_id\":5001,\"data\":" + data + "}],"
                + "\"downloads\":[{\"media_id\":3001},{\"media_id\":1001,\"expire_date\":\"2099-01-01 09:00:00\"},{\"media_id\":5001,\"data\":" + data + "}]}"));
        // Skipping 3001 must not drop the later 1001 entry, so its file and flag survive the sync.
        assertTrue(video.exists() && saved(1001).isDownloaded());
        // 5001 is first saved as a favourite and is still a favourite after its download entry is
        // processed.
        assertTrue(saved(5001).isFavorite());
    }

    // ---- My Media and offline mode ----

    @Test
    public void myMediaListsFavouritesAndDownloadsAndReturnsHome() throws Exception {
        // The server holds favourite video 1001, favourite publication 4001 and download 2001.
        AppCompatActivity main = launchWith("media:1001", "news:4001", "download:2001");
        until(() -> saved(2001) != null && saved(2001).isDownloaded());
        AppRun.settle(); // the download also leaves the downloading list
        // A fake entry on the downloading list, shown in the downloads tab as in progress.
        MediaObject inProgress = new MediaObject();
        inProgress.setId(1004);
        inProgress.setMediaType("19");
        inProgress.setTitle("Peripheral Vessel Access Techniques");
        MediaObjectManage.saveToDownloadingList(new WeakReference<>(app), inProgress);

        tap(main.findViewById(R.id.nav_media));
        View media = view(main, "MY_MEDIA");
        RecyclerView list = media.findViewById(R.id.rvMyMedia);
        // Each section is a header with its count followed by its items, so row 3 is the
        // publication.
        assertEquals("[Lectures & Recorded Cases (1), Aortic Valve Replacement: Step by Step, "
                + "Publication Summaries (1), TAVR in Low-Risk Patients: Five-Year Results]", titles(list));
        tap(row(list, 3));
        // The publication row opens the summary screen in place of My Media.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof PublicationSummaryFragment);
        main.onBackPressed();
        AppRun.idle();

        tap(media.findViewById(R.id.btnDownloads));
        assertEquals("[Lectures & Recorded Cases (1), Peripheral Vessel Access Techniques, "
                + "Scientific Digests (1), Scientific Digest: Valve Durability]", titles(list));
        // The in-progress row shows this status and hides the download icon, so it can't be
        // removed mid-download.
        assertEquals("Download in progress...", text(row(list, 1), R.id.txtVideoAvailability));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.img_download).getVisibility());
        // The day count comes from the synced expiry; extending it (below) shows 13, which is
        // seven more.
        assertEquals("Available for 6 days", text(row(list, 3), R.id.txtPDFAvailability));

        // My Media's back arrow returns to HomeFragment, not to whatever screen was open before.
        tap(media.findViewById(R.id.img_back));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof HomeFragment);
    }

    @Test
    public void removeAndExtendFromMyMediaThenEmptyTabsShowTheirTexts() throws Exception {
        AppCompatActivity main = launchWith("media:1001", "download:2001");
        until(() -> saved(2001) != null && saved(2001).isDownloaded());
        AppRun.settle(); // the download also leaves the downloading list
        tap(main.findViewById(R.id.nav_media));
        View media = view(main, "MY_MEDIA");
        RecyclerView list = media.findViewById(R.id.rvMyMedia);

        // Row 1 of the favourites tab is 1001, its only favourite, so removing it empties the tab.
        tap(row(list, 1).findViewById(R.id.img_fav));
        assertEquals("Remove from Favorites", text(media, R.id.txt_tooltip_title));
        tap(media.findViewById(R.id.btn_tooltip_agree));
        until(() -> server("media").equals("[]"));
        assertEquals("No favorites yet", text(media, R.id.txtNoMediaTitle));
        assertEquals(app.getString(R.string.no_media_to_favorites_description), text(media, R.id.txtNoMediaDescription));

        tap(media.findViewById(R.id.btnDownloads));
        // The old expiry is read before extending, so the wait below ends only when the server's
        // new date has been stored.
        String before = saved(2001).getExpire_date();
        tap(row(list, 1).findViewById(R.id.img_extent_download));
        assertEquals("Extend download", text(media, R.id.txt_tooltip_title));
        tap(media.findViewById(R.id.btn_tooltip_agree));
        until(() -> !before.equals(saved(2001).getExpire_date()));
        assertEquals(expiry(2001), saved(2001).getExpire_date());
        // 6 days before plus the 7-day extension gives 13.
        assertEquals("Available for 13 days", text(row(list, 1), R.id.txtPDFAvailability));

        tap(row(list, 1).findViewById(R.id.img_download));
        assertEquals("Remove from Downloads", text(media, R.id.txt_tooltip_title));
        tap(media.findViewById(R.id.btn_tooltip_agree));
        until(() -> server("downloads").equals("[]"));
        // Removing the download also deletes its PDF and leaves the downloads tab empty.
        assertFalse(new File(dir, "digest-2001.pdf").exists());
        assertEquals("No downloads yet", text(media, R.id.txtNoMediaTitle));
        assertEquals(app.getString(R.string.no_media_downloaded_description), text(media, R.id.txtNoMediaDescription));
    }

    @Test
    public void offlineScreenListsAndPlaysDownloads() throws Exception {
        // Two synced downloads; the app starts with no network and opens the offline screen tagged
        // MY_MEDIA_OFFLINE.
        AppCompatActivity main = offlineWithDownloads();
        View offline = view(main, "MY_MEDIA_OFFLINE");
        RecyclerView list = offline.findViewById(R.id.rvMyMediaOffline);
        assertEquals("[Lectures & Recorded Cases (1), Aortic Valve Replacement: Step by Step, "
                + "Scientific Digests (1), Scientific Digest: Valve Durability]", titles(list));

        // Tapping the video starts the player with the MediaObject as an extra, and its URL is the
        // local file path.
        tap(row(list, 1));
        Intent play = shadowOf(main).getNextStartedActivity();
        String local = new File(dir, "video-1001.mp4").getPath();
        assertEquals(local, ((MediaObject) play.getSerializableExtra("MEDIA")).getMediaUrl());
        // AppRun.start creates the player from that intent; the VideoView gets the same local
        // path.
        VideoView video = AppRun.start(play).findViewById(R.id.videoView);
        assertEquals(local, shadowOf(video).getVideoURIString());

        tap(offline.findViewById(R.id.btnGotIt));
        // The description panel is hidden only after 600 ms of looper time, so that clock is
        // advanced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, offline.findViewById(R.id.rlMyMediaOfflineDescription).getVisibility());
    }

    @Test
    public void offlineChangesAreQueuedAndSentWithNextHomeCall() throws Exception {
        AppCompatActivity main = offlineWithDownloads();
        View offline = view(main, "MY_MEDIA_OFFLINE");
        RecyclerView list = offline.findViewById(R.id.rvMyMediaOffline);

        tap(row(list, 1));
        AppCompatActivity player = (AppCompatActivity) AppRun.start(shadowOf(main).getNextStartedActivity());
        VideoView video = player.findViewById(R.id.videoView);
        // A 120000 ms video stopped at 65000 ms is recorded as 1001:65.0:120.0, that is seconds
        // played and total seconds.
        shadowOf(video).setDuration(120000);
        video.seekTo(65000);
        tap(player.findViewById(R.id.imgBtn_StopVideo));

        String expires = saved(1001).getExpire_date();
        tap(row(list, 1).findViewById(R.id.img_extent_download));
        assertEquals("Do you wish to extend this media item for 7 more days?", text(offline, R.id.txt_tooltip_description));
        tap(offline.findViewById(R.id.btn_tooltip_agree));
        // Offline the extension is applied locally at once, without a server answer.
        String extended = saved(1001).getExpire_date();
        // Stored dates use a space between date and time, so it is swapped for T to fit
        // LocalDateTime.parse.
        assertEquals(7, Duration.between(LocalDateTime.parse(expires.replace(' ', 'T')),
                LocalDateTime.parse(extended.replace(' ', 'T'))).toDays());

        // Removing 2001 offline deletes its PDF and drops its header and row, leaving 2 of the 4
        // rows.
        tap(row(list, 3).findViewById(R.id.img_download));
        tap(offline.findViewById(R.id.btn_tooltip_agree));
        assertFalse(new File(dir, "digest-2001.pdf").exists());
        assertEquals(2, list.getAdapter().getItemCount());
        // Offline changes are queued in preferences as ids, one key for extensions and one for
        // removals.
        assertEquals("1001", pref("APP_IDs_TO_EXTEND_DOWNLOAD"));
        assertEquals("2001", pref("APP_IDs_TO_REMOVE_FROM_DOWNLOAD"));
        assertEquals("1001:65.0:120.0", played());
        assertEquals("[1001, 2001]", server("downloads")); // nothing has reached the server yet

        // Back online, a new launch's home call carries the queued extension, removal and played
        // time.
        online(true);
        AppRun.launch();
        // All three queues are cleared only after the call that sent them succeeds.
        until(() -> pref("APP_IDs_TO_EXTEND_DOWNLOAD").isEmpty() && pref("APP_IDs_TO_REMOVE_FROM_DOWNLOAD").isEmpty()
                && played().isEmpty());
        assertEquals("[1001]", server("downloads"));
        // The server took the locally extended date as it was.
        assertEquals(extended, expiry(1001));
        JSONObject played = serverHome().getJSONObject("video_status").getJSONObject("1001");
        assertEquals("65.0/120.0", played.getString("current_time") + "/" + played.getString("video_total"));
    }

    // ---- helpers ----

    /** Signs in, lets the server hold the given saves ("media:id", "news:id", "download:id"), starts the app. */
    private AppCompatActivity launchWith(String... saves) throws Exception {
        // A fresh server start, so only the saves listed here exist.
        StandInServer.start();
        AppRun.signIn(AppRun.USERNAME, AppRun.PASSWORD);
        String token = SharedPreferencesUtil.getAccountInfo(app).getToken();
        for (String save : saves) {
            // Each entry is "type:id". The type is sent as given, and only "download" goes through
            // addToDownload; "media" and "news" go through addToFavourite.
            String[] kv = save.split(":");
            Map<String, Object> p = new HashMap<>();
            p.put("username", AppRun.USERNAME);
            p.put("media", kv[1]);
            p.put("type", kv[0]);
            ApiSavedMedia api = new ApiSavedMedia(app);
            // Any save the server refuses fails the test here, before the app is launched.
            assertTrue((kv[0].equals("download") ? api.addToDownload(p, token) : api.addToFavourite(p, token)).getBoolean("success"));
        }
        return (AppCompatActivity) AppRun.launch();
    }

    /** The app started for a new user, its home videos shown. */
    private AppCompatActivity home() throws Exception {
        AppCompatActivity main = launchWith();
        RecyclerView videos = view(main, "HOME").findViewById(R.id.recycler_videos);
        // Five bound home videos show that the first home call has been handled.
        until(() -> videos.getAdapter().getItemCount() == 5);
        return main;
    }

    /** The app synced two downloads, then starts again with no network. */
    private AppCompatActivity offlineWithDownloads() throws Exception {
        launchWith("download:1001", "download:2001");
        // The thumbnail path is checked too, so all download work is done before the network goes
        // away.
        until(() -> saved(1001).isDownloaded() && saved(2001).isDownloaded() && saved(1001).getMedia_saved_image_url() != null);
        online(false);
        // Launched with no network, the app opens the offline screen.
        AppCompatActivity main = (AppCompatActivity) AppRun.launch();
        // the splash's home call still reaches the stand-in; let it end before going on
        until(() -> SharedPreferencesUtil.isAPISavedIntoSharedPrefs(app, "APP_HOME_API_CALLING"));
        return main;
    }

    private void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A NetworkCapabilities with no transport type stands for no network; adding Wi-Fi turns
        // it back on.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (on) {
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        // The new capabilities are set on the current active network itself.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** A download kept from an earlier run: its file and its saved entry. */
    private File keep(int id, String name, String expires) throws Exception {
        // A one-byte file, enough for exists() and for the cleanup to have something to delete.
        File file = new File(dir, name);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        MediaObject m = new MediaObject();
        m.setId(id);
        // 1001 is saved as a video ("19") and a favourite, the others as type "20" and not
        // favourites.
        m.setMediaType(id == 1001 ? "19" : "20");
        m.setMediaUrl(file.getPath());
        m.setDownloaded(true);
        m.setFavorite(id == 1001);
        m.setExpire_date(expires);
        MediaObjectManage.saveMediaObject(new WeakReference<>(app), m);
        return file;
    }

    private String pref(String key) {
        return SharedPreferencesUtil.getValueFromSharedPref(app, key);
    }

    private String played() {
        return SharedPreferencesUtil.getVideoPlayedTimeText(new WeakReference<>(app));
    }

    private MediaObject saved(int id) {
        // Looks up the saved MediaObject for the id among all saved entries.
        return MediaObjectManage.filterMediaObjectById(MediaObjectManage.getSavedData(new WeakReference<>(app)), id);
    }

    /** What the server answers a home call, asked here with nothing to send. */
    private JSONObject serverHome() throws Exception {
        // Only the username is sent, so no queued offline change travels with this call and it
        // only reads the server's state.
        Map<String, Object> p = new HashMap<>();
        p.put("username", AppRun.USERNAME);
        return new ApiLibrary(app).postHomeRequest(p, SharedPreferencesUtil.getAccountInfo(app).getToken());
    }

    /** The ids the server lists under favorites.key ("downloads", "media", "news"). */
    private String server(String key) throws Exception {
        // Collects each media_id in the server's order, printed as a list such as [1001, 2001].
        JSONArray a = serverHome().getJSONObject("favorites").getJSONArray(key);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            ids.add(a.getJSONObject(i).getInt("media_id"));
        }
        return ids.toString();
    }

    /**
     * The server's expire_date string for a download, or null when the id isn't listed.
     */
    private String expiry(int id) throws Exception {
        JSONArray a = serverHome().getJSONObject("favorites").getJSONArray("downloads");
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).getInt("media_id") == id) {
                return a.getJSONObject(i).getString("expire_date");
            }
        }
        return null;
    }

    private static View view(AppCompatActivity a, String tag) {
        // Fragments are found by the tag they were added with, such as HOME or MY_MEDIA.
        return a.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static void tap(View v) {
        // Every tap drains pending work so the next check sees its effect.
        v.performClick();
        AppRun.idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int drawn(View parent, int id) {
        // Gives the resource id the shown drawable came from, to compare with R.drawable values.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The title shown on each row, headers included. */
    private static String titles(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        // Each row adds the text of the first of these title views it holds; a row with none adds
        // nothing.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View r = row(rv, i);
            for (int id : new int[] {R.id.txtSavedMediaHeaderTitle, R.id.text_view_title, R.id.txtPdfTitle, R.id.txtNewsTitle}) {
                if (r.findViewById(id) != null) {
                    out.add(text(r, id));
                    break;
                }
            }
        }
        return out.toString();
    }

    private static View row(RecyclerView rv, int position) {
        AppRun.idle();
        // Rows off screen have no holder until scrolled into view and laid out again.
        if (rv.findViewHolderForAdapterPosition(position) == null) {
            rv.scrollToPosition(position);
            AppRun.idle();
        }
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        // Fails naming the position when the row can't be bound even after scrolling.
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** Runs background tasks and the main looper, its clock included, until the condition holds. */
    private static void until(Callable<Boolean> condition) throws InterruptedException {
        // Each poll moves the main looper clock by 100 ms so timers and delayed posts fire. An
        // exception from the condition, such as reading a null saved item or a server not yet
        // answering, counts as not yet true.
        AppRun.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                return condition.call();
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void favouriteDownloadIsRemovedWithNoLibraryCached() throws Exception {
        // 2001 is both a favourite and a download; the wait includes the library cache key so it
        // can be deleted next.
        AppCompatActivity main = launchWith("media:2001", "download:2001");
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.MY_PREFERENCES), 0);
        until(() -> saved(2001) != null && saved(2001).isDownloaded() && prefs.contains("APP_MEDIA_LIBRARY_DATA"));
        // With the cached library gone, removing the download must still work and leave the
        // favourite in place.
        prefs.edit().remove("APP_MEDIA_LIBRARY_DATA").commit();
        tap(main.findViewById(R.id.nav_media));
        View media = view(main, "MY_MEDIA");
        tap(media.findViewById(R.id.btnDownloads));
        tap(row(media.findViewById(R.id.rvMyMedia), 1).findViewById(R.id.img_download));
        tap(media.findViewById(R.id.btn_tooltip_agree));
        until(() -> server("downloads").equals("[]"));
        assertTrue(saved(2001).isFavorite() && !saved(2001).isDownloaded());
    }

    @Test
    public void downloadsTabPollsOnceAndStopsOnFavourites() throws Exception {
        // A downloading entry makes the downloads tab start polling.
        AppCompatActivity main = home();
        MediaObject inProgress = new MediaObject();
        inProgress.setId(1004);
        inProgress.setMediaType("19");
        MediaObjectManage.saveToDownloadingList(new WeakReference<>(app), inProgress);
        tap(main.findViewById(R.id.nav_media));
        View media = view(main, "MY_MEDIA");
        // Tapping the tab twice must not start a second timer.
        tap(media.findViewById(R.id.btnDownloads));
        tap(media.findViewById(R.id.btnDownloads));
        assertEquals(1, timers());
        // Switching to favourites cancels the poll, leaving no timer message.
        tap(media.findViewById(R.id.btnFavorites));
        assertEquals(0, timers());
    }

    /** The CountDownTimer rounds waiting in the main queue. */
    private static int timers() {
        int n = 0;
        // Walks the main MessageQueue's linked list through its mMessages and next fields. A
        // message counts when its handler's class name starts with CountDownTimer's, which also
        // covers nested classes such as CountDownTimer$1.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            n += m.getTarget() != null && m.getTarget().getClass().getName().startsWith(CountDownTimer.class.getName()) ? 1 : 0;
        }
        return n;
    }
}
