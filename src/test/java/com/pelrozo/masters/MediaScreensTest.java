/*
 * Checks the PDF viewer, the image gallery and the publication summary, each opened from the media
 * library, from the home list or from a link, all against StandInServer. Each test sets main
 * through launch(), openLibrary or a start intent, then finds fragments by tag with fragment(),
 * which waits until the tag is added. Downloads are followed through the saved media objects
 * (saved and savedCopies), and a remote PDF through the file the viewer leaves in the cache
 * directory (cachedPdf). After each test AppRun.settle runs and then the server stops.
 */
package com.pelrozo.masters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Entities.MediaObjectManage;
import com.pelrozo.masters.MediaGallery.MediaGalleryFragment;
import com.pelrozo.masters.PDF.PdfFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import server.StandInServer;

/**
 * The PDF viewer, the image gallery and the publication summary, opened from the media library
 * and the home screen. PdfRenderer cannot open a file in Robolectric, so the viewer is checked up
 * to the file it hands to the renderer.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

    /**
     * Set by launch() or by the link test; every helper that reads it needs it set first.
     */
    private FragmentActivity main;

    @After
    public void stopServer() throws InterruptedException {
        AppRun.settle();
        StandInServer.stop();
    }

    @Test
    public void digestOpensThePdfViewerOnItsFile() throws Exception {
        // Row 0 of the digests tab is item 2001.
        RecyclerView rows = openLibrary(R.id.txtMenuScientificDigests);
        rows.getChildAt(0).performClick();
        Fragment pdf = fragment("PdfFragment");
        // The viewer is given the remote URL, built on the server's base URL.
        assertEquals(StandInServer.baseUrl() + "files/digest-2001.pdf", pdf.getArguments().getString(PdfFragment.PDF_URL));
        // Once the progress bar hides, the fetched file must sit in the cache and begin with the
        // PDF header.
        AppRun.waitFor(() -> find(pdf, R.id.progressPdf).getVisibility() == View.GONE);
        File fetched = cachedPdf();
        assertNotNull("the PDF is fetched for the renderer", fetched);
        assertTrue(new String(Files.readAllBytes(fetched.toPath())).startsWith("%PDF-"));

        // Closing removes the viewer fragment from the manager.
        find(pdf, R.id.img_close).performClick();
        AppRun.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PdfFragment"));
    }

    @Test
    public void downloadedDigestOpensItsLocalFile() throws Exception {
        RecyclerView rows = openLibrary(R.id.txtMenuScientificDigests);
        // The download button first asks for consent through a tooltip on the library fragment.
        rows.getChildAt(0).findViewById(R.id.img_download).performClick();
        find(fragment("MEDIA_LIBRARY"), R.id.btn_tooltip_agree).performClick();
        // The download counts as done once the saved object for 2001 is marked downloaded.
        AppRun.waitFor(() -> saved(2001) != null && saved(2001).isDownloaded());
        File local = new File(main.getFilesDir(), "EdwardsMasters/digest-2001.pdf");
        assertTrue(local.length() > 0);

        // The list is laid out again before row 0 is clicked.
        AppRun.layOut(main);
        rows.getChildAt(0).performClick();
        Fragment pdf = fragment("PdfFragment");
        // A downloaded item hands the viewer its local path, so nothing is fetched: progress is
        // gone after one idle and the cache holds no PDF.
        assertEquals(local.getPath(), pdf.getArguments().getString(PdfFragment.PDF_URL));
        AppRun.idle();
        assertEquals(View.GONE, find(pdf, R.id.progressPdf).getVisibility());
        assertNull("a local file is read in place", cachedPdf());
    }

    @Test
    public void imageLibraryItemOpensTheGalleryWithACounter() throws Exception {
        RecyclerView rows = openLibrary(R.id.txtMenuImageLibrary);
        // Row 0 of the image library is item 3001, a gallery of 3 images.
        rows.getChildAt(0).performClick();
        Fragment gallery = fragment("MediaGalleryFragment");
        AppRun.layOut(main);
        RecyclerView images = (RecyclerView) find(gallery, R.id.rvMediaGallery);
        TextView counter = (TextView) find(gallery, R.id.txtMediaGalleryCell);
        assertEquals(3, images.getAdapter().getItemCount());
        assertEquals("1/3", counter.getText().toString());
        // The bottom navigation is hidden while the gallery shows and comes back when it closes.
        assertEquals(View.GONE, main.findViewById(R.id.bottom_nav).getVisibility());

        // Scrolling two list widths lands on the third image, as each image fills the width, so
        // the counter reads "3/3".
        images.scrollBy(images.getWidth() * 2, 0);
        assertEquals("3/3", counter.getText().toString());

        find(gallery, R.id.img_close).performClick();
        AppRun.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("MediaGalleryFragment"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_nav).getVisibility());
    }

    @Test
    public void downloadedGalleryShowsTheSavedCopies() throws Exception {
        RecyclerView rows = openLibrary(R.id.txtMenuImageLibrary);
        rows.getChildAt(0).findViewById(R.id.img_download).performClick();
        find(fragment("MEDIA_LIBRARY"), R.id.btn_tooltip_agree).performClick();
        // Also waits for all three images to have saved copies, not only for the downloaded mark.
        AppRun.waitFor(() -> saved(3001) != null && saved(3001).isDownloaded() && savedCopies(3001) >= 3);

        AppRun.layOut(main);
        rows.getChildAt(0).performClick();
        MediaGalleryFragment gallery = (MediaGalleryFragment) fragment("MediaGalleryFragment");
        AppRun.layOut(main);
        // Reads the gallery's list of saved paths directly from the fragment field.
        ArrayList<String> shown = gallery.media_saved_image_gallery_urls;
        for (int i = 1; i <= 3; i++) {
            assertTrue(shown.contains(new File(main.getFilesDir(), "EdwardsMasters/gallery-3001-" + i + ".png").getPath()));
        }
        // Every path the gallery lists must exist on disk, and the adapter and counter must match
        // the list's size.
        for (String path : shown) {
            assertTrue(path, new File(path).exists());
        }
        assertEquals(shown.size(), ((RecyclerView) find(gallery, R.id.rvMediaGallery)).getAdapter().getItemCount());
        assertEquals("1/" + shown.size(), ((TextView) find(gallery, R.id.txtMediaGalleryCell)).getText().toString());
    }

    @Test
    public void newsItemOpensItsSummaryAndItsLinks() throws Exception {
        launch();
        RecyclerView news = main.findViewById(R.id.recycler_publications);
        // The home screen lists 4 publications; row 0 is item 4001.
        AppRun.waitFor(() -> news.getAdapter().getItemCount() == 4);
        AppRun.layOut(main);
        news.getChildAt(0).performClick();
        Fragment summary = fragment("PublicationSummaryFragment");
        assertEquals("TAVR in Low-Risk Patients: Five-Year Results", text(summary, R.id.txtNewsTitle));
        assertEquals("Jun 10, 2024", text(summary, R.id.txtNewsDate));
        assertEquals("Valves", text(summary, R.id.txtNewsTag1));
        assertEquals("TAVR", text(summary, R.id.txtNewsTag2));
        // getCreatedFromResId gives the drawable resource behind img_fav, here the plain star.
        assertEquals(R.drawable.star, starOf(summary.requireView()));
        WebView page = (WebView) find(summary, R.id.webViewNews);
        String base = StandInServer.baseUrl();
        // The summary page is loaded with the mobileapp=true query.
        assertEquals(base + "news/4001?mobileapp=true", shadowOf(page).getLastLoadedUrl());

        WebViewClient client = shadowOf(page).getWebViewClient();
        // Links are fed straight to the page's WebViewClient: a PDF link opens the viewer on that
        // URL.
        client.shouldOverrideUrlLoading(page, base + "files/summary-4001.pdf");
        Fragment pdf = fragment("PdfFragment");
        assertEquals(base + "files/summary-4001.pdf", pdf.getArguments().getString(PdfFragment.PDF_URL));
        find(pdf, R.id.img_close).performClick();
        AppRun.idle();

        // A link that is not a PDF also opens the viewer fragment, but shows the file in its
        // WebView.
        client.shouldOverrideUrlLoading(page, base + "files/slides-4001.ppt");
        WebView slides = (WebView) find(fragment("PdfFragment"), R.id.webViewPdf);
        assertEquals(View.VISIBLE, slides.getVisibility());
        assertEquals(base + "files/slides-4001.ppt", shadowOf(slides).getLastLoadedUrl());
        find(fragment("PdfFragment"), R.id.img_close).performClick();
        AppRun.idle();

        // Any other link starts a view intent for a browser and opens no viewer.
        client.shouldOverrideUrlLoading(page, "https://example.org/");
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/", browser.getDataString());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PdfFragment"));
    }

    @Test
    public void missingPdfLinkShowsTheViewerError() throws Exception {
        launch();
        RecyclerView news = main.findViewById(R.id.recycler_publications);
        AppRun.waitFor(() -> news.getAdapter().getItemCount() == 4);
        AppRun.layOut(main);
        news.getChildAt(0).performClick();
        WebView page = (WebView) find(fragment("PublicationSummaryFragment"), R.id.webViewNews);
        // For a PDF the server does not have, the viewer shows its error, hides progress and
        // leaves no file in the cache.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, StandInServer.baseUrl() + "files/missing-4001.pdf");
        Fragment pdf = fragment("PdfFragment");
        AppRun.waitFor(() -> find(pdf, R.id.txtPdfError).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, find(pdf, R.id.progressPdf).getVisibility());
        assertNull(cachedPdf());
    }

    @Test
    public void starThenBackTellsTheLibraryToRedrawTheRow() throws Exception {
        RecyclerView rows = openLibrary(R.id.txtMenuPublicationsSummaries);
        View row = rows.getChildAt(1);
        // Row 1 of the summaries tab starts starred and has a single tag, so the second tag view
        // is hidden.
        assertEquals(R.drawable.star, starOf(row));
        row.performClick();
        Fragment summary = fragment("PublicationSummaryFragment");
        assertEquals("Mitral", text(summary, R.id.txtNewsTag1));
        assertEquals(View.GONE, find(summary, R.id.txtNewsTag2).getVisibility());

        // Un-starring needs the tooltip's confirmation, after which the icon turns to star_slash.
        find(summary, R.id.img_fav).performClick();
        find(summary, R.id.btn_tooltip_agree).performClick(); // the first times ask to confirm
        assertEquals(R.drawable.star_slash, starOf(summary.requireView()));
        find(summary, R.id.img_back).performClick();
        AppRun.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PublicationSummaryFragment"));
        AppRun.layOut(main);
        // After back, the library's row 1 shows star_slash too, redrawn without reopening the
        // library.
        assertEquals(R.drawable.star_slash, starOf(rows.getChildAt(1)));
    }

    /* Helpers */

    private void launch() throws Exception {
        // Grants storage permission and registers 100000 blocks for the data directory, so the app
        // sees permission and space for downloads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        main = (FragmentActivity) AppRun.launchSignedIn();
    }

    /** Opens the media library on a type from the menu and returns its list, laid out. */
    private RecyclerView openLibrary(int menuItem) throws Exception {
        launch();
        main.findViewById(R.id.nav_hamburger).performClick();
        AppRun.idle();
        main.findViewById(menuItem).performClick();
        // The library fragment is tagged MEDIA_LIBRARY; its list is ready once it holds any row.
        RecyclerView rows = (RecyclerView) find(fragment("MEDIA_LIBRARY"), R.id.rvMedia);
        AppRun.waitFor(() -> rows.getAdapter().getItemCount() > 0);
        AppRun.layOut(main);
        return rows;
    }

    private Fragment fragment(String tag) throws InterruptedException {
        // Fragment transactions commit later, so the tag is waited for before it is read.
        AppRun.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static View find(Fragment fragment, int id) {
        return fragment.requireView().findViewById(id);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) find(fragment, id)).getText().toString();
    }

    private static int starOf(View view) {
        return shadowOf(((ImageView) view.findViewById(R.id.img_fav)).getDrawable()).getCreatedFromResId();
    }

    private MediaObject saved(int id) {
        // Reads the stored media objects and returns the one with that id, which can be null
        // before the download is saved.
        return MediaObjectManage.filterMediaObjectById(MediaObjectManage.getSavedData(new WeakReference<>(main)), id);
    }

    /** How many of the item's gallery images have a saved copy. */
    private int savedCopies(int id) {
        // Counts remote images whose file name, joined to the app's files folder, appears among
        // the saved paths; a null saved list gives 0. Example: ".../gallery-3001-2.png" gives
        // "/gallery-3001-2.png", which is appended to the folder path.
        ArrayList<String> copies = saved(id).getMedia_saved_image_gallery_urls();
        int count = 0;
        for (String url : saved(id).getListImageGalleryUrls()) {
            String name = url.substring(url.lastIndexOf('/'));
            count += copies != null && copies.contains(new File(main.getFilesDir(), "EdwardsMasters" + name).getPath()) ? 1 : 0;
        }
        return count;
    }

    /** The PDF the viewer fetched into the cache for the renderer, if any. */
    private File cachedPdf() {
        // Returns the first .pdf in the cache, or null when there is none or the folder cannot be
        // listed.
        File[] files = main.getCacheDir().listFiles((dir, name) -> name.endsWith(".pdf"));
        return files == null || files.length == 0 ? null : files[0];
    }

    @Test
    public void galleryFromALinkComesBackAfterOfflineMode() throws Exception {
        StandInServer.start();
        AppRun.signIn(AppRun.USERNAME, AppRun.PASSWORD);
        // A link with type popular, media type 21 and id 3001 opens the gallery straight away when
        // MainActivity starts.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("type", "popular").putExtra("media_type", "21").putExtra("media_id", "3001");
        main = (FragmentActivity) AppRun.start(link);
        Fragment gallery = fragment("MediaGalleryFragment");
        ShadowChoreographer.setPaused(true); // frames follow the clock, as Home's loading overlay animates
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities online = cm.getNetworkCapabilities(network);
        // Offline mode replaces the gallery; going online again pops back to it.
        for (NetworkCapabilities state : new NetworkCapabilities[]{null, online}) {
            // The first pass sets null capabilities, going offline; the second restores the saved
            // ones. Each pass broadcasts the change, waits a second, presses the neutral button of
            // the newest dialog and waits again.
            shadowOf(cm).setNetworkCapabilities(network, state);
            main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // After the switch back online, the same gallery fragment shows its 3 images again.
        assertEquals(3, ((RecyclerView) find(gallery, R.id.rvMediaGallery)).getAdapter().getItemCount());
    }
}
