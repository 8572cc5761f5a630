package com.pelrozo.masters.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelrozo.masters.Download.DownloadUtil;
import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Entities.MediaObjectManage;
import com.pelrozo.masters.Home.PopularVideo.MediaItemsAdapter;
import com.pelrozo.masters.MediaGallery.MediaGalleryFragment;
import com.pelrozo.masters.MediaPlayerController.MediaPlayerController;
import com.pelrozo.masters.PDF.PdfFragment;
import com.pelrozo.masters.PublicationSummary.PublicationSummaryFragment;
import com.pelrozo.masters.VimeoExtractor.VimeoExtractorURLHttp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Util class with common methods used when uploaded media objects lists
 */
public class MediaUtil {

    /**
     * Display current selected item about media types:
     * <ul>
     *   MEDIA_TYPE 19 or web TV type: video
     *   MEDIA_TYPE 20: pdf
     *   MEDIA_TYPE 21: image gallery
     *   MEDIA_TYPE 22: publication summary
     * </ul>
     *
     * @param mContext                 - current activity context
     * @param activity                 - current activity
     * @param vimeoExtractorURLHttp    - {@link VimeoExtractorURLHttp}
     * @param currentFragment          - current displayed fragment
     * @param mediaObjectSelected      - selected media item
     */
    public static void displayMediaObjectSelected(WeakReference<Context> mContext, WeakReference<FragmentActivity> activity, VimeoExtractorURLHttp vimeoExtractorURLHttp, Fragment currentFragment, MediaObject mediaObjectSelected) {

        // A null context reference or a null media type opens nothing.
        if (mContext != null && mediaObjectSelected.getMediaType() != null) {
            // Type "19", or whatever type is stored under webtv_type in shared preferences, plays
            // as a video. Types with no branch do nothing.
            if (mediaObjectSelected.getMediaType().equals(MediaObject.MEDIA_TYPE_VIDEO)
                    || mediaObjectSelected.getMediaType().equals(SharedPreferencesUtil.getValueFromSharedPref(mContext.get(), Constants.webtv_type))) {
                // Every branch logs the selection before opening, so type "21" is logged even when
                // it has no gallery list.
                AnalyticsEvents.logAnalyticsEventSelectContent(mediaObjectSelected, "Lectures & Recorded Cases", mContext);
                playVideo(mContext, currentFragment, vimeoExtractorURLHttp, mediaObjectSelected);
            } else if (mediaObjectSelected.getMediaType().equals(MediaObject.MEDIA_TYPE_PDF)) {
                AnalyticsEvents.logAnalyticsEventSelectContent(mediaObjectSelected, "Scientific Digests", mContext);
                PdfFragment pdfFragment = new PdfFragment();
                Bundle extras = new Bundle();
                extras.putString("PDF_URL", mediaObjectSelected.getMediaUrl());
                pdfFragment.setArguments(extras);
                // Fixed tags mean a second PDF opened while one is already registered replaces the
                // container contents instead of adding.
                ActivityUtil.addFragment(activity, pdfFragment, "MEDIA_LIBRARY", "PdfFragment");
            } else if (mediaObjectSelected.getMediaType().equals(MediaObject.MEDIA_TYPE_IMAGE)) {
                AnalyticsEvents.logAnalyticsEventSelectContent(mediaObjectSelected, "Image Library", mContext);
                // Without gallery URLs nothing opens. The saved URLs are optional.
                if (mediaObjectSelected.getListImageGalleryUrls() != null) {
                    MediaGalleryFragment mediaGalleryFragment = new MediaGalleryFragment();
                    Bundle extras = new Bundle();
                    extras.putStringArrayList("GALLERY_URLS", mediaObjectSelected.getListImageGalleryUrls());
                    if (mediaObjectSelected.getMedia_saved_image_gallery_urls() != null)
                        extras.putStringArrayList("GALLERY_SAVED_URLS", mediaObjectSelected.getMedia_saved_image_gallery_urls());
                    mediaGalleryFragment.setArguments(extras);
                    ActivityUtil.addFragment(activity, mediaGalleryFragment, "MEDIA_LIBRARY", "MediaGalleryFragment");
                }
            } else if (mediaObjectSelected.getMediaType().equals(MediaObject.MEDIA_TYPE_PUBLICATION_SUMMARIES)) {
                AnalyticsEvents.logAnalyticsEventSelectContent(mediaObjectSelected, "Publications Summaries", mContext);
                PublicationSummaryFragment publicationSummaryFragment = new PublicationSummaryFragment();
                Bundle extras = new Bundle();
                extras.putSerializable("MEDIA_NEWS_OBJ", mediaObjectSelected);
                publicationSummaryFragment.setArguments(extras);
                // Request code 125 lets the summary report back to currentFragment.
                publicationSummaryFragment.setTargetFragment(currentFragment, PublicationSummaryFragment.FRAGMENT_CODE_RELOAD);
                ActivityUtil.addFragment(activity, publicationSummaryFragment, "MEDIA_LIBRARY", "PublicationSummaryFragment");
            }
        }
    }

    /**
     * Start downloading new file videos, images, or pdf files
     *
     * @param vimeoExtractorURLHttp - {@link VimeoExtractorURLHttp}
     * @param mDownloadUtil         - {@link DownloadUtil}
     * @param mContext              - activity context
     * @param mediaObject           - current selected file item
     * @param size                  - value passed on to the download calls
     */
    public static void downloadMedia(VimeoExtractorURLHttp vimeoExtractorURLHttp, DownloadUtil mDownloadUtil, Context mContext, MediaObject mediaObject, int size) {
        if (mContext != null) {
            // The toast and analytics come first, even when the URL turns out to be missing.
            ActivityUtil.showToast("Download started..", mContext);
            AnalyticsEvents.logAnalyticsEventSelectContent(mediaObject, AnalyticsEvents.getContentType(mediaObject) + Constants.ADD_TO_DOWNLOADS, new WeakReference<>(mContext));
            if (StringUtil.stringIsNotEmpty(mediaObject.getMediaUrl()) && mContext != null)
                if (mediaObject.getMediaUrl().contains("vimeo.com")) {
                    vimeoExtractorURLHttp.getVimeoUrl(mediaObject, mediaObject.getMediaUrl(), size, mContext, true);
                } else mDownloadUtil.downloadFile(mediaObject, mediaObject.getMediaUrl(), size, mContext);
            else
                ActivityUtil.displayAlert("Error", "It seems that some data are missing..", new WeakReference<>(mContext));
            // The thumbnail and gallery images are fetched even when the main URL was missing and
            // the alert was shown.
            if (mediaObject.getMediaImageUrl() != null && !mediaObject.getMediaImageUrl().equals("") && mContext != null)
                mDownloadUtil.downloadFile(mediaObject, mediaObject.getMediaImageUrl(), size, mContext, true);
            // Empty gallery entries are skipped. Each other entry is a separate download.
            if (mediaObject.getListImageGalleryUrls() != null && mediaObject.getListImageGalleryUrls().size() > 0)
                for (int index = 0; index < mediaObject.getListImageGalleryUrls().size(); index++)
                    if (!mediaObject.getListImageGalleryUrls().get(index).equals("") && mContext != null)
                        mDownloadUtil.downloadFile(mediaObject, mediaObject.getListImageGalleryUrls().get(index), size, mContext, true);
        }
    }

    /**
     * Remove current selected file item from downloads
     *
     * @param mContext      - activity context
     * @param adapter       - adapter to refresh
     * @param mediaObjects  - full list of media objects
     * @param selectedIndex - current item position from full list
     */
    public static void removeFromDownloads(WeakReference<Context> mContext, MediaItemsAdapter adapter, ArrayList<MediaObject> mediaObjects, int selectedIndex) {
        if (mContext != null) {

            // The object from MediaObjectManage and the list entry are separate objects, and the
            // stored object's favorite flag is copied onto the list entry before removal.
            // selectedIndex must be a valid index into mediaObjects, or get() throws.
            MediaObject mediaObject = MediaObjectManage.getMediaObject(mContext, mediaObjects, selectedIndex);
            AnalyticsEvents.logAnalyticsEventSelectContent(mediaObject, AnalyticsEvents.getContentType(mediaObject) + Constants.REMOVE_FROM_DOWNLOADS, mContext);
            boolean isFavorite = mediaObject.isFavorite();
            MediaObject listEntry = mediaObjects.get(selectedIndex);
            listEntry.setFavorite(isFavorite);
            MediaObjectManage.removeFromDownload(mContext, listEntry, mediaObject);
            // Runs after the removal so that data left unused by it is cleared. Only the changed
            // row is then redrawn.
            MediaObjectManage.deleteUnnecesaryData(mContext);
            adapter.notifyItemChanged(selectedIndex);
        }
    }

    /**
     * Add media object to favorites
     *
     * @param mContext      - activity context
     * @param adapter       - adapter to refresh
     * @param mediaObjects  - full list of media objects
     * @param selectedIndex - current item position from full list
     */
    public static void addToFavorites(WeakReference<Context> mContext, MediaItemsAdapter adapter, ArrayList<MediaObject> mediaObjects, int selectedIndex) {
        if (mContext != null) {
            MediaObjectManage.saveToFavourite(mContext, MediaObjectManage.getMediaObject(mContext, mediaObjects, selectedIndex));
            adapter.notifyItemChanged(selectedIndex);
        }
    }

    /**
     * Display current selected media object into {@link MediaPlayerController}
     *
     * @param mContext      - activity context
     * @param currentFragment     - fragment that starts the player
     * @param mediaObjectSelected - get selected item from full list
     */
    public static void displayVideoActivity(Context mContext, Fragment currentFragment, MediaObject mediaObjectSelected) {
        // currentFragment must not be null. The result comes back to it with request code 101.
        if (mediaObjectSelected != null && mContext != null) {
            Intent mediaPlayerIntent = new Intent(mContext, MediaPlayerController.class);
            mediaPlayerIntent.putExtra("MEDIA", mediaObjectSelected);
            currentFragment.startActivityForResult(mediaPlayerIntent, MediaPlayerController.RELOAD_VIDEOS);
        }
    }

    /**
     * Open selected video into iframe - website
     * Or play video into {@link MediaPlayerController}
     *
     * @param currentFragment - fragment that starts the player
     * @param vimeoVideoUrl   - vimeo video url
     * @param mContext        - activity context
     * @param activity        - current activity
     * @param isVideo         - true if media object is video
     * @param mediaObject     - current selected media item object
     */
    public static void onExtractURLVimeo(Fragment currentFragment, String vimeoVideoUrl, WeakReference<Context> mContext, WeakReference<FragmentActivity> activity, boolean isVideo, MediaObject mediaObject) {
        if (mContext != null && activity != null) {
            // A video with a URL goes to the player. Otherwise a non-empty link opens in an
            // iframe, and with neither the private-video toast is shown.
            if (isVideo && StringUtil.stringIsNotEmpty(mediaObject.getMediaUrl())) {
                displayVideoActivity(mContext.get(), currentFragment, mediaObject);
            } else if (StringUtil.stringIsNotEmpty(mediaObject.getLink()))
                ViewUtil.openMediaItemUrlInIframe(mContext, activity, mediaObject, vimeoVideoUrl);
            else
                ActivityUtil.showToast(Constants.PRIVATE_VIDEO, mContext.get());
        }
    }

    /**
     * Play current selected video object
     *
     * @param mContext              - activity context
     * @param currentFragment             - fragment that starts the player
     * @param vimeoExtractorURLHttp - {@link VimeoExtractorURLHttp}
     * @param mediaObjectSelected   - {@link MediaObject}
     */
    public static void playVideo(WeakReference<Context> mContext, Fragment currentFragment, VimeoExtractorURLHttp vimeoExtractorURLHttp, MediaObject mediaObjectSelected) {
        // Id -1 is skipped.
        if (mediaObjectSelected.getId() != -1 && mContext != null)
            if (mediaObjectSelected.isDownloaded()) {
                displayVideoActivity(mContext.get(), currentFragment, mediaObjectSelected);
            } else if (StringUtil.stringIsNotEmpty(mediaObjectSelected.getMediaUrl())) {
                // Vimeo URLs are resolved through the extractor first. Other URLs play directly,
                // and an empty URL shows the missing-data alert.
                if (mediaObjectSelected.getMediaUrl().contains("vimeo.com"))
                    vimeoExtractorURLHttp.getVimeoUrl(mediaObjectSelected, mediaObjectSelected.getMediaUrl(), mContext.get());
                else
                    displayVideoActivity(mContext.get(), currentFragment, mediaObjectSelected);
            } else
                ActivityUtil.displayAlert("Error", "It seems that some data are missing..", mContext);
    }
}
