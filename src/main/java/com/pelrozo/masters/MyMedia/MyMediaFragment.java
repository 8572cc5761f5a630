/*
 * Shows the user's saved media in one list with two tabs: favourites and downloads. After the view
 * is created, the fragment sets up the list and loads the current tab. The adapter reports taps
 * back through the MediaItemsInterface callbacks, and a shared confirmation popup then removes an
 * item from favourites or downloads, or extends a download. updateButtonsAttributes is the single
 * reload path: it fetches the tab's data, styles the two tab buttons and fills or empties the
 * list. A CountDownTimer keeps re-running that reload while downloads are still in progress.
 */
package com.pelrozo.masters.MyMedia;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Entities.MediaObjectManage;
import com.pelrozo.masters.Entities.UserObject;
import com.pelrozo.masters.Home.PopularVideo.MediaItemsAdapter;
import com.pelrozo.masters.Home.PopularVideo.MediaItemsInterface;
import com.pelrozo.masters.HttpConnections.SavedMediaHttpRequests;
import com.pelrozo.masters.HttpConnections.SavedMediaInterface;
import com.pelrozo.masters.MediaPlayerController.MediaPlayerController;
import com.pelrozo.masters.PublicationSummary.PublicationSummaryFragment;
import com.pelrozo.masters.R;
import com.pelrozo.masters.Utils.ActivityUtil;
import com.pelrozo.masters.Utils.AnalyticsEvents;
import com.pelrozo.masters.Utils.MediaUtil;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;
import com.pelrozo.masters.Utils.ViewUtil;
import com.pelrozo.masters.VimeoExtractor.VimeoExtractorURLHttp;
import com.pelrozo.masters.VimeoExtractor.VimeoExtractorURLInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Callbacks come from the list adapter, from the saved-media HTTP task through
 * onPostExecuteResponse, and from the Vimeo extractor through onExtractURLVimeo.
 */
public class MyMediaFragment extends Fragment implements View.OnClickListener, MediaItemsInterface, SavedMediaInterface, VimeoExtractorURLInterface {

    /**
     * Passed to MediaUtil.onExtractURLVimeo to identify this fragment as the caller.
     */
    public static final String FRAGMENT_TAG = "MY_MEDIA";
    // Views
    ImageView imgBack;
    /**
     * btn_tooltip_agree also carries a string-resource tag set by initRemoveFromSavedMediaLayout,
     * and onClick uses that tag to decide which action to run.
     */
    Button btnFavorites, btnDownloads, btn_tooltip_agree, btn_tooltip_cancel;
    TextView txtHeaderTitle, txtNoMediaTitle, txtNoMediaDescription, txt_tooltip_title, txt_tooltip_description;
    RecyclerView rvMyMedia;
    MediaItemsAdapter adapterMyMedia;
    /**
     * rlLayoutRemoveSavedMediaContainer wraps the confirmation popup and starts hidden;
     * rlLayoutRemoveSavedMedia is the popup itself and is repositioned on every tap.
     */
    RelativeLayout rlNoMediaSaved, rlLayoutRemoveSavedMedia, rlLayoutRemoveSavedMediaContainer;
    // Data
    boolean isFavorite = true;
    /**
     * Each list holds the parsed data of its tab. Downloaded entries may also include items still
     * downloading, flagged with is_downloading, and arrInDownloadingMedia holds just those for the
     * polling timer.
     */
    ArrayList<MediaObject> arrDownloadedMedia = new ArrayList<>(), arrFavouriteMedia = new ArrayList<>(), arrInDownloadingMedia = new ArrayList<>();
    /**
     * Row the popup actions refer to; -1 means no row has been tapped, and the agree button then
     * does nothing but close the popup.
     */
    int tappedMediaItemIndex = -1;
    /**
     * Polling timer, cancelled when switching to favourites, when no downloads remain, or when the
     * view is destroyed.
     */
    private CountDownTimer mTimer;
    /**
     * Created in onViewCreated and released in onDestroyView; it is handed to MediaUtil when a
     * media item is opened.
     */
    private VimeoExtractorURLHttp vimeoExtractorURLHttp = null;
    // Avoid leaks
    private View mLeak;

    /**
     * Keeps the inflated root in mLeak so that later calls can tell whether the view still exists.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mLeak = layoutInflater.inflate(R.layout.fragment_my_media, viewGroup, false);
        return mLeak;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Order matters: views and popup widgets must be bound before populateMyMediaRecycler
        // attaches the adapter, and the adapter must exist before updateButtonsAttributes feeds it
        // data.
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initLayoutRemoveSavedMedia(view);
        populateMyMediaRecycler();
        updateButtonsAttributes(isFavorite);
        setVimeoExtractorURLHttp(new VimeoExtractorURLHttp(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen-view event on every resume, not just the first display.
        AnalyticsEvents.logScreenNameEvent("My Media", "MainActivity", new WeakReference<>(getContext()));
    }

    /**
     * Looks up the header, tab buttons, empty-state block and list; this fragment handles the
     * clicks of the back image and both tabs.
     */
    private void initViews(View view) {
        imgBack = view.findViewById(R.id.img_back);
        imgBack.setOnClickListener(this);
        txtHeaderTitle = view.findViewById(R.id.txtHeaderTitle);
        txtHeaderTitle.setText(R.string.my_media_tile);
        btnFavorites = view.findViewById(R.id.btnFavorites);
        btnFavorites.setOnClickListener(this);
        btnDownloads = view.findViewById(R.id.btnDownloads);
        btnDownloads.setOnClickListener(this);
        rlNoMediaSaved = view.findViewById(R.id.rlNoMediaSaved);
        txtNoMediaTitle = view.findViewById(R.id.txtNoMediaTitle);
        txtNoMediaDescription = view.findViewById(R.id.txtNoMediaDescription);
        rvMyMedia = view.findViewById(R.id.rvMyMedia);
    }

    /**
     * The popup starts hidden; this fragment handles both of its buttons, and their meaning is set
     * per tap through the agree button's tag.
     */
    private void initLayoutRemoveSavedMedia(View view) {
        // Container
        rlLayoutRemoveSavedMediaContainer = view.findViewById(R.id.rlLayoutRemoveSavedMediaContainer);
        rlLayoutRemoveSavedMediaContainer.setVisibility(View.GONE);
        // Associated Layout
        rlLayoutRemoveSavedMedia = view.findViewById(R.id.rlLayoutRemoveSavedMedia);
        txt_tooltip_title = view.findViewById(R.id.txt_tooltip_title);
        txt_tooltip_description = view.findViewById(R.id.txt_tooltip_description);
        btn_tooltip_agree = view.findViewById(R.id.btn_tooltip_agree);
        btn_tooltip_cancel = view.findViewById(R.id.btn_tooltip_cancel);
        btn_tooltip_agree.setOnClickListener(this);
        btn_tooltip_cancel.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        // Drops every listener, adapter, extractor and timer reference so nothing keeps the dead
        // view alive; clearing mLeak also turns later updateButtonsAttributes calls into no-ops.
        super.onDestroyView();
        imgBack.setOnClickListener(null);
        btnFavorites.setOnClickListener(null);
        btnDownloads.setOnClickListener(null);
        btn_tooltip_agree.setOnClickListener(null);
        btn_tooltip_cancel.setOnClickListener(null);
        if (adapterMyMedia != null) {
            adapterMyMedia.clear();
            adapterMyMedia = null;
        }
        if (rvMyMedia != null) {
            rvMyMedia.setAdapter(null);
            rvMyMedia = null;
        }
        if (vimeoExtractorURLHttp != null) {
            vimeoExtractorURLHttp.clear(this);
            vimeoExtractorURLHttp = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mLeak = null;
    }

    @Override
    public void onClick(View view) {
        // Tab buttons only switch the displayed list; back returns to the home screen; the popup
        // buttons act on tappedMediaItemIndex.
        switch (view.getId()) {
            case R.id.img_back:
                ActivityUtil.popBackToHome(new WeakReference<>((AppCompatActivity) getActivity()), "HOME");
                break;
            case R.id.btnDownloads:
                updateButtonsAttributes(false);
                break;
            case R.id.btnFavorites:
                updateButtonsAttributes(true);
                break;
            case R.id.btn_tooltip_agree:
                // The tag is an Integer resource id, so equals against an int constant compares
                // values after autoboxing.
                if (tappedMediaItemIndex != -1 && getContext() != null) {
                    // It's coming from download option
                    if (btn_tooltip_agree.getTag().equals(R.string.remove_from_downloads)) {
                        // Check first if this media is also added to favorites
                        final int indexInFavorites = arrFavouriteMedia.indexOf(new MediaObject() {
                            // ArrayList.indexOf calls equals on the argument, so this anonymous
                            // MediaObject turns the search into a match by id against the tapped
                            // downloaded item.
                            @Override
                            public boolean equals(Object object) {
                                return ((MediaObject) object).getId() == arrDownloadedMedia.get(tappedMediaItemIndex).getId();
                            }
                        });
                        // A download that is not also a favourite is removed outright through
                        // MediaUtil; a favourite download takes the longer path below so its
                        // favourite state survives.
                        if (indexInFavorites == -1) {
                            // Remove it from downloads
                            MediaUtil.removeFromDownloads(new WeakReference<>(getContext()), adapterMyMedia, arrDownloadedMedia, tappedMediaItemIndex);
                        }
                        else {
                            // Update the invoked object based on the main library information to keep its isFavorite flag
                            final MediaObject mediaObjToDelete = arrDownloadedMedia.get(tappedMediaItemIndex);
                            // Starts as the downloaded object itself and is swapped for the cached
                            // library entry when one is found.
                            MediaObject mediaObjToUpdate = arrDownloadedMedia.get(tappedMediaItemIndex);
                            HashMap<String, ArrayList<MediaObject>> hashmapTabs = SharedPreferencesUtil.getMediaLibraryDataFromCache("APP_MEDIA_LIBRARY_DATA", getContext());
                            // With no cached library there is no entry to look up, so the
                            // downloaded object itself is updated and removed.
                            if (hashmapTabs == null) {
                                hashmapTabs = new HashMap<>();
                            }
                            if (hashmapTabs != null && hashmapTabs.size() >= 0) {
                                // Check with the cached media library
                                if (hashmapTabs.get(mediaObjToUpdate.getMediaType()) != null) {
                                    // The cached library is keyed by media type, so only that
                                    // type's list is searched for the same id.
                                    ArrayList<MediaObject> arrMediaObjects = Objects.requireNonNull(hashmapTabs.get(mediaObjToUpdate.getMediaType()));
                                    // Same id-matching trick as above, this time over the cached
                                    // library list.
                                    final int index = arrMediaObjects.indexOf(new MediaObject() {
                                        @Override
                                        public boolean equals(Object object) {
                                            return ((MediaObject) object).getId() == mediaObjToDelete.getId();
                                        }
                                    });
                                    if (index != -1) {
                                        // Update the downloaded obj to match the cached library entry
                                        mediaObjToUpdate = arrMediaObjects.get(index);
                                    }
                                }
                                // Update is_favorite if needed
                                mediaObjToUpdate.setFavorite(arrFavouriteMedia.get(indexInFavorites).isFavorite());
                                // Receives both the object to keep (with the favourite flag from
                                // the favourites list) and the downloaded object to remove.
                                MediaObjectManage.removeFromDownload(new WeakReference<>(getContext()), mediaObjToUpdate, mediaObjToDelete);
                                MediaObjectManage.deleteUnnecesaryData(new WeakReference<>(getContext()));
                                // Only the tapped row is refreshed here; the full tab reload
                                // follows right after.
                                adapterMyMedia.notifyItemChanged(tappedMediaItemIndex);
                            }
                        }
                        // Reloads the current tab so the list and empty state match the stored
                        // data.
                        updateButtonsAttributes(isFavorite);
                    }
                    else if (btn_tooltip_agree.getTag().equals(R.string.remove_from_favorites)) {
                        // Hands the favourites list and tapped index to MediaUtil, then reloads
                        // the tab.
                        MediaUtil.addToFavorites(new WeakReference<>(getContext()), adapterMyMedia, arrFavouriteMedia, tappedMediaItemIndex);
                        updateButtonsAttributes(isFavorite);
                    }
                    else if (btn_tooltip_agree.getTag().equals(R.string.extend_download)) {
                        // Fetch new expire_date information
                        final MediaObject mediaObject = MediaObjectManage.getMediaObject(new WeakReference<>(getContext()), arrDownloadedMedia, tappedMediaItemIndex);
                        // The content type gets a " - Extend Downloads" suffix, so an extended
                        // video logs as its type plus that suffix.
                        AnalyticsEvents.logAnalyticsEventSelectContent(mediaObject, AnalyticsEvents.getContentType(mediaObject) + " - Extend Downloads", new WeakReference<>(getContext()));
                        if (getContext() != null) {
                            final UserObject userObject = SharedPreferencesUtil.getAccountInfo(getContext());
                            if (userObject != null) {
                                // Runs only for a stored account, on the thread-pool executor; its
                                // response comes back in onPostExecuteResponse.
                                new SavedMediaHttpRequests.ExtendDownloadTask(userObject, mediaObject, getContext(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    }
                }
                // The popup closes after every agree tap, including when no row was set.
                rlLayoutRemoveSavedMediaContainer.setVisibility(View.GONE);
                break;
            case R.id.btn_tooltip_cancel:
                rlLayoutRemoveSavedMediaContainer.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The adapter is created once with an empty list and filled later by updateButtonsAttributes.
     * Phones get a vertical list and tablets a two-column grid.
     */
    private void populateMyMediaRecycler() {
        if (rvMyMedia != null && getContext() != null) {
            final GridLayoutManager tabletLayoutManager = new GridLayoutManager(getContext(), 2);
            final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
            if (adapterMyMedia == null) {
                adapterMyMedia = new MediaItemsAdapter(new ArrayList<MediaObject>(), this, true, true);
            }
            if (ViewUtil.isTablet(new WeakReference<>(getContext()))) {
                tabletLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(final int position) {
                        if (isFavorite) {
                            // A full-width row is used when the list is empty or the item's id is
                            // -1. For example, favourites with ids [5, -1] give spans 1 and 2.
                            return (arrFavouriteMedia == null || arrFavouriteMedia.size() <= 0 || arrFavouriteMedia.get(position).getId() == -1) ? 2 : 1;
                        }
                        else {
                            return (arrDownloadedMedia == null || arrDownloadedMedia.size() <= 0 || arrDownloadedMedia.get(position).getId() == -1) ? 2 : 1;
                        }
                    }
                });
            }
            rvMyMedia.setAdapter(adapterMyMedia);
            rvMyMedia.setLayoutManager(!ViewUtil.isTablet(new WeakReference<>(getContext())) ? linearLayoutManager : tabletLayoutManager);
            rvMyMedia.setNestedScrollingEnabled(true);
        }
    }

    /**
     * Loads either favourites or downloads plus in-progress items, styles the selected tab button,
     * and pushes the parsed list to the adapter or shows the empty state. It does nothing once the
     * view is gone.
     */
    private void updateButtonsAttributes(final boolean update_favorites) {
        if (getContext() != null && mLeak != null) {
            ArrayList<MediaObject> arrMediaObjs;
            if (update_favorites) {
                // Favourites never show download progress, so any polling stops when that tab is
                // loaded.
                if (this.mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                arrMediaObjs = MediaObjectManage.getFavouriteMedia(new WeakReference<>(getContext()));
            }
            else {
                arrMediaObjs = MediaObjectManage.getDownloadedMedia(new WeakReference<>(getContext()));
                arrInDownloadingMedia = MediaObjectManage.getDownloadingList(new WeakReference<>(getContext()));
                // In-progress items are flagged, merged into the downloaded list, sorted together,
                // and start the polling timer, which calls back into this method.
                if (arrInDownloadingMedia != null && arrInDownloadingMedia.size() > 0) {
                    for (int i = 0; i < arrInDownloadingMedia.size(); i++) {
                        arrInDownloadingMedia.get(i).is_downloading = true;
                    }
                    arrMediaObjs.addAll(arrInDownloadingMedia);
                    arrMediaObjs = MediaObjectManage.sortArrayData(arrMediaObjs);
                    initCheckingDownloadingTimer();
                }
            }

            isFavorite = update_favorites;
            // The selected tab gets the background drawable, 14sp and the semibold font; the other
            // gets no background (0), 13sp and the medium font.
            btnFavorites.setBackgroundResource(isFavorite ? R.drawable.drawable_my_media_btns_background : 0);
            btnFavorites.setTextSize(TypedValue.COMPLEX_UNIT_PX, isFavorite ? getResources().getDimension(R.dimen.dimen_14sp) : getResources().getDimension(R.dimen.dimen_13sp));
            btnFavorites.setTypeface(ResourcesCompat.getFont(getContext(), isFavorite ? R.font.sf_pro_text_semibold : R.font.sf_pro_text_medium));

            btnDownloads.setBackgroundResource(isFavorite ? 0 : R.drawable.drawable_my_media_btns_background);
            btnDownloads.setTextSize(TypedValue.COMPLEX_UNIT_PX, isFavorite ? getResources().getDimension(R.dimen.dimen_13sp) : getResources().getDimension(R.dimen.dimen_14sp));
            btnDownloads.setTypeface(ResourcesCompat.getFont(getContext(), isFavorite ? R.font.sf_pro_text_medium : R.font.sf_pro_text_semibold));
            // The parsed list replaces the stored list of the active tab only, and the other tab's
            // list is left as it was.
            arrMediaObjs = MediaObjectManage.getParsedSavedMediaObjects(new WeakReference<>(getContext()), arrMediaObjs);
            if (isFavorite) {
                arrFavouriteMedia = arrMediaObjs;
            }
            else {
                arrDownloadedMedia = arrMediaObjs;
            }

            if (arrMediaObjs.size() == 0) {
                rvMyMedia.setVisibility(View.GONE);
                rlNoMediaSaved.setVisibility(View.VISIBLE);
                this.txtNoMediaTitle.setText(isFavorite ? getResources().getString(R.string.no_media_to_favorites_title) : getResources().getString(R.string.no_media_downloaded_title));
                this.txtNoMediaDescription.setText(isFavorite ? getResources().getString(R.string.no_media_to_favorites_description) : getResources().getString(R.string.no_media_downloaded_description));
            }
            else {
                rvMyMedia.setVisibility(View.VISIBLE);
                rlNoMediaSaved.setVisibility(View.GONE);
                // The adapter is told which tab it shows before it receives the new list.
                adapterMyMedia.updateSettings(isFavorite);
                adapterMyMedia.updateMediaItemsList(arrMediaObjs);
                adapterMyMedia.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onViewMoreClicked() {

    }

    @Override
    public void onMediaItemClicked(int position) {
        // Stored so that a RELOAD_VIDEOS result later refreshes this row.
        this.tappedMediaItemIndex = position;
        ArrayList<MediaObject> arrMediaObjs = isFavorite ? arrFavouriteMedia : arrDownloadedMedia;
        // Rows still downloading cannot be opened; items whose fetched object has no media type
        // are ignored too.
        if (!arrMediaObjs.get(position).is_downloading) {
            MediaObject mediaObject = MediaObjectManage.getMediaObject(new WeakReference<>(getContext()), isFavorite ? arrFavouriteMedia : arrDownloadedMedia, position);
            if (mediaObject.getMediaType() != null) {
                MediaUtil.displayMediaObjectSelected(new WeakReference<>(getContext()), new WeakReference<>(getActivity()), getVimeoExtractorURLHttp(), this, mediaObject);
            }
        }
    }

    /**
     * The three handlers differ only in the flags passed to the popup: (true, false) for remove
     * from downloads, (false, false) for remove from favourites, (false, true) for extend.
     */
    @Override
    public void onDownloadClicked(int position, int xAxis, int yAxis) {
        if (getContext() != null && arrDownloadedMedia != null && arrDownloadedMedia.get(position) != null) {
            initRemoveFromSavedMediaLayout(position, xAxis, yAxis, true, false);
        }
    }

    @Override
    public void onFavoriteClicked(int position, int xAxis, int yAxis) {
        if (getContext() != null && arrFavouriteMedia != null && arrFavouriteMedia.get(position) != null) {
            initRemoveFromSavedMediaLayout(position, xAxis, yAxis, false, false);
        }
    }

    @Override
    public void onExtendDownloadClicked(int position, int xAxis, int yAxis) {
        if (getContext() != null && arrDownloadedMedia != null && arrDownloadedMedia.get(position) != null) {
            initRemoveFromSavedMediaLayout(position, xAxis, yAxis, false, true);
        }
    }

    /**
     * Forwards the extractor result to MediaUtil together with this fragment's tag.
     */
    @Override
    public void onExtractURLVimeo(boolean success, final MediaObject mediaObject) {
        MediaUtil.onExtractURLVimeo(this, MyMediaFragment.FRAGMENT_TAG, new WeakReference<>(getContext()), new WeakReference<>(getActivity()), success, mediaObject);
    }

    @Override
    public void onExtractURLVimeoForDownload(boolean success, String video_url, int index, MediaObject mediaObject) {

    }

    /**
     * Positions the popup at the tapped coordinates, with the x margin adjusted by ViewUtil, tags
     * the agree button with the action, sets the texts and shows it. Extend takes priority over
     * isDownload when choosing the tag.
     */
    public void initRemoveFromSavedMediaLayout(int position, int xAxis, int yAxis, boolean isDownload, boolean isExtend) {
        if (getContext() != null) {
            // Set margins for the main element
            int marginStart = ViewUtil.getXPositionForSavedMediaPopup(getContext(), xAxis, isExtend);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlLayoutRemoveSavedMedia.getLayoutParams();
            params.setMargins(marginStart, yAxis, 0, 0);
            rlLayoutRemoveSavedMedia.setLayoutParams(params);
            // Tag the invoker from this layout
            if (isExtend) {
                btn_tooltip_agree.setTag(R.string.extend_download);
            }
            else {
                btn_tooltip_agree.setTag((isDownload ? R.string.remove_from_downloads : R.string.remove_from_favorites));
            }
            // Set remove from downloads or favorites styles
            ViewUtil.initRemoveFromSavedMediaTexts(txt_tooltip_title, txt_tooltip_description, btn_tooltip_agree, isDownload, false, isExtend, getContext());
            // Display layout
            rlLayoutRemoveSavedMediaContainer.setVisibility(View.VISIBLE);

            tappedMediaItemIndex = position;
        }
    }

    @Override
    public void onPostExecuteResponse(final JSONObject result, final MediaObject mediaObject) {
        try {
            if (result != null && result.has("success") && result.getBoolean("success")) {
                // Update values to local media object instance
                mediaObject.setExpire_date(result.getString("expire_date"));
                MediaObjectManage.saveMediaObject(new WeakReference<>(getContext()), mediaObject);
                adapterMyMedia.notifyDataSetChanged();
            }
        } catch (final Exception ex) {
            // Any failure, such as a missing expire_date key, is logged and the item is left
            // unchanged.
            Log.d("Exception", Objects.requireNonNull(ex.getMessage()));
        }
    }

    private VimeoExtractorURLHttp getVimeoExtractorURLHttp() {
        return vimeoExtractorURLHttp;
    }

    private void setVimeoExtractorURLHttp(VimeoExtractorURLHttp vimeoExtractorURLHttp) {
        this.vimeoExtractorURLHttp = vimeoExtractorURLHttp;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Returning from the player refreshes only the last tapped row.
            case MediaPlayerController.RELOAD_VIDEOS:
                adapterMyMedia.notifyItemChanged(tappedMediaItemIndex);
                break;
            // Returning from the publication summary reloads the whole current tab.
            case PublicationSummaryFragment.FRAGMENT_CODE_RELOAD:
                updateButtonsAttributes(isFavorite);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    // Polls the downloading list until no download is in progress. A new round replaces the one
    // pending, so only one polling chain runs.
    private void initCheckingDownloadingTimer() {
        // Each round waits 2.5 s; onTick does nothing, so only onFinish does work.
        if (arrInDownloadingMedia != null && arrInDownloadingMedia.size() > 0) {
            if (this.mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new CountDownTimer(2500, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if (getContext() != null) {
                        // Reloads the tab when the shown download list is empty but stored
                        // downloads have appeared since, then re-reads the in-progress list for
                        // the next round.
                        if (arrDownloadedMedia.size() == 0 && MediaObjectManage.getDownloadedMedia(new WeakReference<>(getContext())).size() > 0) {
                            updateButtonsAttributes(isFavorite);
                        }
                        arrInDownloadingMedia = MediaObjectManage.getDownloadingList(new WeakReference<>(getContext()));
                        initCheckingDownloadingTimer();
                    }
                }
            }.start();
        }
        else {
            if (this.mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            // Once nothing is downloading, one final reload shows the finished items.
            updateButtonsAttributes(isFavorite);
        }
    }

}
