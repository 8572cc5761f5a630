/*
 * Shows a fragment that lists the user's media library by media type, with a horizontal type
 * selector, an optional taxonomy filter panel and a list that grows ten items at a time. On view
 * creation it reads a preselected type and filter id from its arguments and shows a loading
 * screen. It then either requests the library from the server, for a notification launch with a
 * stored username and token, or polls the shared-preferences cache until library data appears.
 * Once data is there, checkMediaForFilters picks the list for the selected type and narrows it by
 * the selected filters, and populateRecyclerWithData resets paging and posts
 * UpdateRecyclerRunnableTask to append items. Download and favorite taps either open a
 * confirmation popup or act at once, and download results and Vimeo URL extraction come back
 * through the implemented callback interfaces.
 */
package com.pelrozo.masters.MediaLibrary;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrozo.masters.Download.DownloadInterface;
import com.pelrozo.masters.Download.DownloadUtil;
import com.pelrozo.masters.Entities.MediaFilterObject;
import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Entities.MediaObjectManage;
import com.pelrozo.masters.Entities.UserObject;
import com.pelrozo.masters.Home.PopularVideo.FilterInterface;
import com.pelrozo.masters.Home.PopularVideo.FiltersAdapter;
import com.pelrozo.masters.Home.PopularVideo.MediaItemsAdapter;
import com.pelrozo.masters.Home.PopularVideo.MediaItemsInterface;
import com.pelrozo.masters.HttpConnections.HomeHttpRequest;
import com.pelrozo.masters.HttpConnections.HomeInterface;
import com.pelrozo.masters.Loading.LoadingFragment;
import com.pelrozo.masters.MediaPlayerController.MediaPlayerController;
import com.pelrozo.masters.Pagination.PaginationListener;
import com.pelrozo.masters.PublicationSummary.PublicationSummaryFragment;
import com.pelrozo.masters.R;
import com.pelrozo.masters.Utils.ActivityUtil;
import com.pelrozo.masters.Utils.AnalyticsEvents;
import com.pelrozo.masters.Utils.Constants;
import com.pelrozo.masters.Utils.MediaUtil;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;
import com.pelrozo.masters.Utils.StringUtil;
import com.pelrozo.masters.Utils.Util;
import com.pelrozo.masters.Utils.UtilHttpResponse;
import com.pelrozo.masters.Utils.ViewUtil;
import com.pelrozo.masters.VimeoExtractor.VimeoExtractorURLHttp;
import com.pelrozo.masters.VimeoExtractor.VimeoExtractorURLInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own views, both filter adapters, the media item adapter and the
 * Vimeo, download and home HTTP helpers, so all of their callbacks land on this one instance and
 * share its fields.
 */
public class MediaLibrary extends Fragment implements View.OnClickListener, MediaFiltersInterface,
        MediaItemsInterface, FilterInterface, VimeoExtractorURLInterface, DownloadInterface, HomeInterface {
    /**
     * Root view returned from onCreateView; set to null again in onDestroyView.
     */
    private View mLeak;
    /**
     * Tag passed when popping back to the previous screen and when handing extracted Vimeo URLs to
     * MediaUtil.
     */
    public static final String FRAGMENT_TAG = "MEDIA_LIBRARY";
    /**
     * Argument key holding an index into MediaObject.getArrayMediaType() to preselect; without it
     * index 0 is used.
     */
    public static final String SELECTED_MEDIA_TYPE = "SELECTED_MEDIA_TYPE";
    /**
     * Argument key holding a filter id; once filter data is loaded, filters with this id are
     * marked selected.
     */
    public static final String filterIdFromHomePage = "filterIdFromHomePage";
    /**
     * Argument key for a boolean; when true and a token and username are stored, the library is
     * fetched from the server instead of the cache.
     */
    public static final String isFromNotification = "isFromNotification";
    /**
     * Argument key for a media type id string; on a notification launch it overrides the
     * SELECTED_MEDIA_TYPE index.
     */
    public static final String notificationType = "notificationType";
    /**
     * Argument key for a string with a media id; onGetLibraryResponse parses it as an int and
     * opens the matching item.
     */
    public static final String notificationInfo = "notificationInfo";
    ImageView imgBack;
    RecyclerView rvMedia, rvFilters, rvMediaFilters;
    TextView txtHeaderTitle;
    LinearLayout llMediaFilters, llMediaClearFilters;
    TextView txtFilterCount, txtFilterViewItems;
    RelativeLayout rlMediaFilters;
    MediaFiltersAdapter adapterMediaFilters;
    MediaItemsAdapter adapterMediaLibrary;
    FiltersAdapter adapterFilters;
    RelativeLayout rlLayoutRemoveSavedMediaContainer, rlLayoutRemoveSavedMedia, rlLayoutMemoryFullContainer, rlLayoutMemoryFulL;
    TextView txt_tooltip_title, txt_tooltip_description;
    Button btn_tooltip_agree, btn_tooltip_cancel, btn_tooltip_memory_full_ok;
    LoadingFragment loadingFragment;
    /**
     * arrMediaLibrary holds the full list for the current type after filtering;
     * arrMediaLibraryForRecycler holds the prefix of it already handed to the adapter, so its size
     * follows itemCount.
     */
    ArrayList<MediaObject> arrMediaLibrary, arrMediaLibraryForRecycler;
    /**
     * Library items keyed by media type id, as read from the cache.
     */
    HashMap<String, ArrayList<MediaObject>> mediaLibraryHashMap;
    /**
     * Retry timer used while the cache has no library data; cancelled once data arrives or in
     * onDestroyView.
     */
    private CountDownTimer mTimer;
    private HomeHttpRequest requestHomeHttp = null;
    private VimeoExtractorURLHttp vimeoExtractorURLHttp = null;
    private DownloadUtil downloadUtil = null;

    /**
     * selectedMediaFilterIndex indexes the media type list; selectedFilterId is -1 when no filter
     * was preselected.
     */
    int selectedMediaFilterIndex = 0, selectedFilterId = -1;
    ArrayList<MediaFilterObject> arrFilters = new ArrayList<>();
    PaginationListener scrollListener = null;
    /**
     * Paging state: currentPage starts at 1, totalPage is the list size divided by 10 rounded up,
     * itemCount counts items already added to the adapter, and tappedMediaItemIndex stays -1 until
     * an item is tapped.
     */
    int currentPage = 1, totalPage = 0, itemCount = 0, tappedMediaItemIndex = -1;
    /**
     * Flags read by the PaginationListener; while either is true no further page is requested.
     */
    boolean isLastPage = false, isLoading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager attaches the returned
        // view.
        mLeak = inflater.inflate(R.layout.fragment_media_library, container, false);
        return mLeak;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The preselected type index is read only when the key is present; otherwise index 0
        // stays.
        if (getArguments() != null) {
            if (getArguments().get(SELECTED_MEDIA_TYPE) != null) {
                selectedMediaFilterIndex = getArguments().getInt(SELECTED_MEDIA_TYPE);
            }
        }

        // Any filter id found here is applied later, when the filters are loaded from the cache.
        if(getArguments() != null && getArguments().get(filterIdFromHomePage) != null) {
            selectedFilterId = getArguments().getInt(filterIdFromHomePage);
        }
        // A notification's media type id wins over SELECTED_MEDIA_TYPE: the index of the first
        // type whose id equals it is used, and if none matches the earlier index stays.
        if (getArguments() != null && getArguments().containsKey(MediaLibrary.isFromNotification)) {
            if (getArguments().getBoolean(MediaLibrary.isFromNotification) && getArguments().containsKey(notificationType)) {
                String mediaType = getArguments().getString(notificationType);
                for (int i = 0; i < MediaObject.getArrayMediaType().size(); i++) {
                    if (Objects.requireNonNull(MediaObject.getArrayMediaType().get(i).get("id")).equals(mediaType)) {
                        selectedMediaFilterIndex = i;
                        break;
                    }
                }
            }
        }
        // Views are bound before the helpers and the loading screen, since both data paths below
        // write into the recyclers and labels set up here.
        initViews(view);
        initLayoutRemoveSavedMedia(view);
        initMemoryFull(view);
        // Both helpers report back to this fragment and are cleared in onDestroyView.
        setVimeoExtractorURLHttp(new VimeoExtractorURLHttp(this));
        setDownloadUtil(new DownloadUtil(this));
        // The loading screen shown here is dismissed by getMediaLibraryData or
        // onGetLibraryResponse once data arrives.
        displayLoading();
        // Only a notification launch with a stored non-empty token and username goes to the
        // server; every other case, including missing arguments, reads the cache.
        if (getArguments() != null) {
            if (getArguments().containsKey(MediaLibrary.isFromNotification)) {
                if (getArguments().getBoolean(MediaLibrary.isFromNotification)) {
                    UserObject userObject = SharedPreferencesUtil.getAccountInfo(getContext());
                    if (userObject != null && StringUtil.stringIsNotEmpty(userObject.getToken()) &&
                            StringUtil.stringIsNotEmpty(userObject.getUsername())) {
                        requestHomeHttp = new HomeHttpRequest(this);
                        // The reply arrives in onGetLibraryResponse.
                        requestHomeHttp.getLibrary(userObject.getUsername(), userObject.getToken(), getContext());
                    } else {
                        getMediaLibraryData();
                    }
                } else {
                    getMediaLibraryData();
                }
            } else {
                getMediaLibraryData();
            }
        } else {
            getMediaLibraryData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getContext() != null) {
            // Runs on every start; the context is passed inside a WeakReference so the helper does
            // not hold it strongly.
            MediaObjectManage.deleteUnnecesaryData(new WeakReference<>(getContext()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen-view event each time the fragment resumes.
        AnalyticsEvents.logScreenNameEvent("Media Library",
                "MainActivity", new WeakReference<>(getContext()));
    }

    /**
     * Binds the header, filter controls and recyclers, registers this fragment as click listener
     * and creates the empty arrMediaLibrary that checkMediaForFilters later clears and fills; both
     * recyclers are set up here before any data exists.
     */
    private void initViews(View view) {
        imgBack = view.findViewById(R.id.img_back);
        imgBack.setOnClickListener(this);
        txtHeaderTitle = view.findViewById(R.id.txtHeaderTitle);
        txtHeaderTitle.setText(R.string.media_library);
        llMediaFilters = view.findViewById(R.id.llMediaFilters);
        llMediaFilters.setOnClickListener(this);
        txtFilterCount = view.findViewById(R.id.txtFilterCount);
        rlMediaFilters = view.findViewById(R.id.rlMediaFilters);
        llMediaClearFilters = view.findViewById(R.id.llMediaClearFilters);
        llMediaClearFilters.setOnClickListener(this);
        txtFilterViewItems = view.findViewById(R.id.txtFilterViewItems);
        txtFilterViewItems.setOnClickListener(this);
        rvMediaFilters = view.findViewById(R.id.rvMediaFilters);
        rvMedia = view.findViewById(R.id.rvMedia);
        rvFilters = view.findViewById(R.id.rvFilters);
        arrMediaLibrary = new ArrayList<>();
        populateMediaFiltersRecycler();
        populateMediaLibraryRecycler();
    }

    /**
     * Binds the confirmation popup used to add or remove downloads and favorites; it starts hidden
     * and is shown by initRemoveFromSavedMediaLayout.
     */
    private void initLayoutRemoveSavedMedia(View view) {
        rlLayoutRemoveSavedMediaContainer = view.findViewById(R.id.rlLayoutRemoveSavedMediaContainer);
        rlLayoutRemoveSavedMediaContainer.setVisibility(View.GONE);
        rlLayoutRemoveSavedMedia = view.findViewById(R.id.rlLayoutRemoveSavedMedia);
        txt_tooltip_title = view.findViewById(R.id.txt_tooltip_title);
        txt_tooltip_description = view.findViewById(R.id.txt_tooltip_description);
        btn_tooltip_agree = view.findViewById(R.id.btn_tooltip_agree);
        btn_tooltip_cancel = view.findViewById(R.id.btn_tooltip_cancel);
        btn_tooltip_agree.setOnClickListener(this);
        btn_tooltip_cancel.setOnClickListener(this);
    }

    /**
     * Binds the storage-full popup, hidden until onDownloadComplete reports a lack of space.
     */
    private void initMemoryFull(View view) {
        rlLayoutMemoryFullContainer = view.findViewById(R.id.rlLayoutMemoryFullContainer);
        rlLayoutMemoryFullContainer.setVisibility(View.GONE);
        rlLayoutMemoryFulL = view.findViewById(R.id.rlLayoutMemoryFull);
        btn_tooltip_memory_full_ok = view.findViewById(R.id.btn_tooltip_ok);
        btn_tooltip_memory_full_ok.setOnClickListener(this);
    }

    /**
     * Detaches click listeners, empties and drops the adapters and recyclers, drops the lists,
     * releases the Vimeo and download helpers and cancels the retry timer. Callbacks that arrive
     * later must cope with these null fields, as UpdateRecyclerRunnableTask and
     * onGetLibraryResponse do.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        imgBack.setOnClickListener(null);
        llMediaFilters.setOnClickListener(null);
        llMediaClearFilters.setOnClickListener(null);
        txtFilterViewItems.setOnClickListener(null);
        btn_tooltip_agree.setOnClickListener(null);
        btn_tooltip_cancel.setOnClickListener(null);
        if (adapterMediaFilters != null) {
            adapterMediaFilters.clear();
            adapterMediaFilters = null;
        }
        if (adapterMediaLibrary != null) {
            adapterMediaLibrary.clear();
            adapterMediaLibrary = null;
        }
        if (adapterFilters != null) {
            adapterFilters.clear();
            adapterFilters = null;
        }
        if (rvMediaFilters != null) {
            rvMediaFilters.setAdapter(null);
            rvMediaFilters = null;
        }
        if (rvMedia != null) {
            rvMedia.setAdapter(null);
            rvMedia = null;
        }
        if (rvFilters != null) {
            rvFilters.setAdapter(null);
            rvFilters = null;
        }
        if (loadingFragment != null) {
            loadingFragment = null;
        }
        // A posted UpdateRecyclerRunnableTask may still run after this; it checks these lists for
        // null before use.
        arrMediaLibraryForRecycler = null;
        arrMediaLibrary = null;
        arrFilters = null;
        if (vimeoExtractorURLHttp != null) {
            vimeoExtractorURLHttp.clear(this);
            vimeoExtractorURLHttp = null;
        }
        if (downloadUtil != null) {
            downloadUtil.clear();
            downloadUtil = null;
        }
        // Stops the cache polling started by getMediaLibraryData.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mLeak = null;
    }

    /**
     * Appends the next page to the adapter and sets the loading footer; posted with a delay of 0
     * ms from populateRecyclerWithData and 1500 ms from updatePaginatedRecycler.
     */
    public class UpdateRecyclerRunnableTask implements Runnable {
        @Override
        public void run() {
            // Does nothing if the view was destroyed after the task was posted.
            if (arrMediaLibraryForRecycler != null && adapterMediaLibrary != null) {
                if (arrMediaLibrary != null) {
                    // Adds another page only while items remain beyond itemCount.
                    if (arrMediaLibrary.size() > itemCount) {
                        addNext10Items(arrMediaLibrary);
                    }
                }
                // For later pages the footer added by the previous run is removed before deciding
                // whether another one is needed.
                if (currentPage != 1) {
                    adapterMediaLibrary.removeLoading();
                }
                // Example: 23 items give totalPage 3; pages 1 and 2 end with a loading footer and
                // page 3 marks the last page.
                if (currentPage < totalPage) {
                    adapterMediaLibrary.addLoading();
                } else {
                    // From here on the scroll listener stops requesting pages.
                    isLastPage = true;
                    if (currentPage == 1) {
                        adapterMediaLibrary.removeLoading();
                    }
                    // Makes sure the last prepared item is in the adapter, adding it if
                    // isItemInList reports it missing.
                    if (arrMediaLibraryForRecycler.size() > 0) {
                        MediaObject mediaObject = arrMediaLibraryForRecycler.get(arrMediaLibraryForRecycler.size()-1);
                        if (!adapterMediaLibrary.isItemInList(mediaObject)) {
                            adapterMediaLibrary.addLastItem(mediaObject);
                        }
                    }
                }
                // Clears the flag set in loadMoreItems so the scroll listener may request the next
                // page.
                isLoading = false;
            }
        }
    }

    /**
     * Reads the library from the cache; if it has entries, stops the retry timer, dismisses
     * loading, loads the filters, marks any preselected filter and applies the type and filters.
     * Otherwise it schedules itself again, so it keeps polling every 2.5 seconds until data
     * appears or onDestroyView cancels the timer.
     */
    private void getMediaLibraryData() {
        mediaLibraryHashMap = SharedPreferencesUtil.getMediaLibraryDataFromCache("APP_MEDIA_LIBRARY_DATA", getContext());
        if (mediaLibraryHashMap != null && mediaLibraryHashMap.size() != 0) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            loadingFragment = ActivityUtil.dismissLoading(loadingFragment, getFragmentManager());
            arrFilters = SharedPreferencesUtil.getMediaFilterObjectFromSharedPrefs(getContext(),
                    "APP_MEDIA_LIBRARY_FILTERS_DATA");
            // Every filter whose id matches the preselected id is marked, not only the first.
            if (selectedFilterId != -1) {
                for (int i = 0; i < arrFilters.size(); i++) {
                    if (arrFilters.get(i).getId() == selectedFilterId) {
                        arrFilters.get(i).setSelected(true);
                    }
                }
            }
            // Fills the shared media type list on first use so checkMediaForFilters can index it.
            if (Constants.arrMediaType.size() == 0) {
                Constants.arrMediaType = MediaObject.getArrayMediaType();
            }
            checkMediaForFilters();
        } else {
            // Cached library data is not ready yet, so check again shortly
            mTimer = new CountDownTimer(2500, 1000) {
                public void onTick(long millisUntilFinished) {
                }
                public void onFinish() {
                    getMediaLibraryData();
                }
            };
            mTimer.start();
        }
    }

    /**
     * Builds the horizontal media type selector with the current index highlighted and scrolls it
     * into view; an existing adapter is reused.
     */
    private void populateMediaFiltersRecycler() {
        if (rvMediaFilters != null) {
            if (adapterMediaFilters == null) {
                adapterMediaFilters = new MediaFiltersAdapter(MediaObject.getArrayMediaType(), this, selectedMediaFilterIndex);
            }
            rvMediaFilters.setAdapter(adapterMediaFilters);
            rvMediaFilters.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
            rvMediaFilters.setNestedScrollingEnabled(true);
            rvMediaFilters.scrollToPosition(selectedMediaFilterIndex);
        }
    }

    /**
     * Sets up the media list as a two-column grid on tablets or a vertical list on phones; the
     * PaginationListener is given the same kind of manager so its scroll position checks match the
     * recycler's layout.
     */
    private void populateMediaLibraryRecycler() {
        if (rvMedia != null) {
            LinearLayoutManager tabletLayoutManager = new GridLayoutManager(getContext(), 2);
            LinearLayoutManager phoneLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
            // The adapter starts empty; items are added page by page through addNext10Items.
            if (adapterMediaLibrary == null) {
                adapterMediaLibrary = new MediaItemsAdapter(new ArrayList<MediaObject>(), this,true);
            }
            rvMedia.setAdapter(adapterMediaLibrary);
            rvMedia.setLayoutManager(ViewUtil.isTablet(new WeakReference<>(getContext())) ? tabletLayoutManager : phoneLayoutManager);
            rvMedia.setNestedScrollingEnabled(true);
            rvMedia.setHasFixedSize(true);
            // Item animations are turned off for this list.
            rvMedia.setItemAnimator(null);
            scrollListener = new PaginationListener(ViewUtil.isTablet(new WeakReference<>(getContext())) ? tabletLayoutManager : phoneLayoutManager) {
                @Override
                protected void loadMoreItems() {
                    MediaLibrary.this.isLoading = true;
                    currentPage += 1;
                    updatePaginatedRecycler();
                }
                @Override
                public boolean isLastPage() {
                    return MediaLibrary.this.isLastPage;
                }
                @Override
                public boolean isLoading() {
                    return MediaLibrary.this.isLoading;
                }
            };
            rvMedia.addOnScrollListener(scrollListener);
        }
    }

    /**
     * Creates the filter list adapter the first time the filter panel is opened; isVideosFilter
     * tells it whether the current type is video.
     */
    private void populateFiltersRecycler() {
        if (rvFilters != null) {
            boolean isVideosFilter = Objects.requireNonNull(MediaObject.getArrayMediaType().get
                    (selectedMediaFilterIndex).get("id")).equals(MediaObject.MEDIA_TYPE_VIDEO);
            if (adapterFilters == null) {
                adapterFilters = new FiltersAdapter(this, arrFilters, isVideosFilter);
            }
            rvFilters.setAdapter(adapterFilters);
            rvFilters.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
            rvFilters.setNestedScrollingEnabled(true);
        }
    }

    /**
     * Refreshes the filter panel for the current type and shows it; adapterFilters must already
     * exist, which onClick ensures by calling populateFiltersRecycler first, and clearFilters and
     * onFilterItemClicked run from within that open panel.
     */
    private void updateFiltersRecycler() {
        boolean isVideosFilter = Objects.requireNonNull(MediaObject.getArrayMediaType().get
                (selectedMediaFilterIndex).get("id")).equals(MediaObject.MEDIA_TYPE_VIDEO);
        adapterFilters.updateFilterDisplay(isVideosFilter);
        adapterFilters.notifyDataSetChanged();
        rvFilters.invalidate();
        rlMediaFilters.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_tooltip_agree:
                // The agree button's tag, set in initRemoveFromSavedMediaLayout, records which of
                // four actions the popup offers; nothing runs unless an item has been tapped and
                // the fragment is attached.
                if (tappedMediaItemIndex != -1 && getContext() != null) {
                    if (btn_tooltip_agree.getTag().equals(R.string.remove_from_downloads)) {
                        MediaUtil.removeFromDownloads(new WeakReference<>(getContext()), adapterMediaLibrary,
                                arrMediaLibrary, tappedMediaItemIndex);
                    } else if (btn_tooltip_agree.getTag().equals(R.string.remove_from_favorites)) {
                        MediaUtil.addToFavorites(new WeakReference<>(getContext()), adapterMediaLibrary,
                                arrMediaLibrary, tappedMediaItemIndex);
                    } else if (btn_tooltip_agree.getTag().equals(R.string.add_to_downloads)) {
                        // The item is looked up at confirmation time, then handed with its index
                        // to the download helper.
                        MediaObject mediaObject = MediaObjectManage.getMediaObject(new WeakReference<>(getContext()),
                                arrMediaLibrary, tappedMediaItemIndex);
                        MediaUtil.downloadMedia(getVimeoExtractorURLHttp(), getDownloadUtil(), getContext(), mediaObject,
                                tappedMediaItemIndex);
                    } else if (btn_tooltip_agree.getTag().equals(R.string.add_to_favorites)) {
                        MediaUtil.addToFavorites(new WeakReference<>(getContext()), adapterMediaLibrary,
                                arrMediaLibrary, tappedMediaItemIndex);
                    }
                }
                // The popup closes whether or not an action ran.
                rlLayoutRemoveSavedMediaContainer.setVisibility(View.GONE);
                break;
            case R.id.btn_tooltip_cancel:
                rlLayoutRemoveSavedMediaContainer.setVisibility(View.GONE);
                break;
            case R.id.btn_tooltip_ok:
                rlLayoutMemoryFullContainer.setVisibility(View.GONE);
                break;
            case R.id.img_back:
                ActivityUtil.popBackToPrevScreen(new WeakReference<>((AppCompatActivity) getActivity()), FRAGMENT_TAG);
                break;
            // Clears the selections in the panel only; the list is refiltered when view-items is
            // tapped.
            case R.id.llMediaClearFilters:
                clearFilters();
                break;
            // Opening the panel only updates its display; selections are applied to the list on
            // the view-items tap.
            case R.id.llMediaFilters:
                populateFiltersRecycler();
                updateFiltersRecycler();
                break;
            // Applies the selected filters to the list, which resets paging, and hides the panel.
            case R.id.txtFilterViewItems:
                checkMediaForFilters();
                rlMediaFilters.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onItemClicked(int mediaFilterIndex) {
        selectedMediaFilterIndex = mediaFilterIndex;
        adapterMediaFilters.notifyDataSetChanged();
        checkMediaForFilters();
    }

    @Override
    public void onMediaItemClicked(int mediaItemIndex) {
        tappedMediaItemIndex = mediaItemIndex;
        MediaObject mediaObject = MediaObjectManage.getMediaObject(new WeakReference<>(getContext()),
                arrMediaLibrary, mediaItemIndex);
        if (mediaObject.getMediaType() != null) {
            MediaUtil.displayMediaObjectSelected(new WeakReference<>(getContext()), new WeakReference<>(getActivity()),
                    getVimeoExtractorURLHttp(), this, mediaObject);
        }
    }

    @Override
    public void onDownloadClicked(int tappedMediaItemIndex, int dotsX, int dotsY) {
        if (getContext() != null && arrMediaLibrary != null && arrMediaLibrary.get(tappedMediaItemIndex) != null) {
            MediaObject mediaObject = MediaObjectManage.getMediaObject(new WeakReference<>(getContext()),
                    arrMediaLibrary, tappedMediaItemIndex);
            if (mediaObject.isDownloaded()) {
                initRemoveFromSavedMediaLayout(tappedMediaItemIndex, dotsX, dotsY, true, false);
            } else {
                if(Util.showAddPopup(getContext())) {
                    initRemoveFromSavedMediaLayout(tappedMediaItemIndex, dotsX, dotsY, true, true);
                } else {
                    MediaUtil.downloadMedia(getVimeoExtractorURLHttp(), getDownloadUtil(), getContext(), mediaObject,
                            tappedMediaItemIndex);
                }
            }
        }
    }

    @Override
    public void onExtendDownloadClicked(int tappedMediaItemIndex, int dotsX, int dotsY) {

    }

    @Override
    public void onFavoriteClicked(int tappedMediaItemIndex, int dotsX, int dotsY) {
        if (getContext() != null && arrMediaLibrary != null && arrMediaLibrary.get(tappedMediaItemIndex) != null) {
            MediaObject mediaObject = MediaObjectManage.getMediaObject(new WeakReference<>(getContext()),
                    arrMediaLibrary, tappedMediaItemIndex);
            if (mediaObject.isFavorite()) {
                initRemoveFromSavedMediaLayout(tappedMediaItemIndex, dotsX, dotsY, false, false);
            } else {
                if(Util.showAddPopup(getContext())) {
                    initRemoveFromSavedMediaLayout(tappedMediaItemIndex, dotsX, dotsY, false, true);
                } else {
                    MediaObjectManage.saveToFavourite(new WeakReference<>(getContext()), mediaObject);
                    // Only that row is redrawn to show its new favorite state.
                    adapterMediaLibrary.notifyItemChanged(tappedMediaItemIndex);
                }
            }
        }
    }

    @Override
    public void onViewMoreClicked() {

    }

    @Override
    public void onFilterItemClicked(int position) {
        MediaFilterObject clickedMediaFilter = arrFilters.get(position);
        // Captured before the loop below clears it.
        boolean selected = clickedMediaFilter.isSelected();
        for (int i = 0; i < arrFilters.size(); i++) {
            if (arrFilters.get(i).getTaxonomy().equals(clickedMediaFilter.getTaxonomy())) {
                arrFilters.get(i).setSelected(false);
            }
        }
        clickedMediaFilter.setSelected(!selected);
        arrFilters.set(position, clickedMediaFilter);
        updateFiltersRecycler();
    }

    /**
     * Shows the loading screen only when a fragment manager is available; otherwise
     * loadingFragment stays as it was.
     */
    private void displayLoading() {
        if (getFragmentManager() != null) {
            loadingFragment = ActivityUtil.displayLoading(getFragmentManager());
        }
    }

    /**
     * Rebuilds arrMediaLibrary from the cache map for the selected type and, for every type other
     * than index 1, narrows it to items matching any selected filter, then updates the filter
     * count label and repaginates. Matching is an OR: an item stays if it matches at least one
     * counted filter, and each item is kept once.
     */
    private void checkMediaForFilters() {
        int numFilter = 0;
        // For type index 1 the filter button is hidden and the whole list for that type is shown
        // unfiltered; the map must hold a list for it or requireNonNull throws.
        if (selectedMediaFilterIndex == 1) {
            llMediaFilters.setVisibility(View.GONE);
            arrMediaLibrary.clear();
            arrMediaLibrary.addAll(Objects.requireNonNull(mediaLibraryHashMap.get(Constants.arrMediaType
                    .get(selectedMediaFilterIndex).get("id"))));
        } else {
            llMediaFilters.setVisibility(View.VISIBLE);
            boolean filterExist = false;
            String selectedMediaId = Constants.arrMediaType.get(selectedMediaFilterIndex).get("id");
            arrMediaLibrary.clear();
            // A type missing from the map yields an empty list.
            if (mediaLibraryHashMap.get(selectedMediaId) != null) {
                arrMediaLibrary.addAll(Objects.requireNonNull(mediaLibraryHashMap.get(selectedMediaId)));
            } else {
                arrMediaLibrary = new ArrayList<>();
            }
            ArrayList<MediaObject> matchingArrMediaLibrary = new ArrayList<>();

            for (int i = 0; i < arrFilters.size(); i++) {
                if (arrFilters.get(i).isSelected()) {
                    MediaFilterObject mediaFilterObject = arrFilters.get(i);
                    // A selected filter counts only if its taxonomy is anatomy or the current type
                    // is video; other selected filters on non-video types are ignored.
                    if (((arrFilters.get(i).getTaxonomy().equals("anatomy")) || (selectedMediaId != null
                            && selectedMediaId.equals(MediaObject.MEDIA_TYPE_VIDEO)))) {
                        numFilter++;
                        filterExist = true;

                        // An item matches through its anatomy ids, or, for video items, through
                        // its topic ids or its video type, which is compared with the filter id as
                        // a string.
                        for (int j = 0; j < arrMediaLibrary.size(); j++) {
                            MediaObject mediaObject = arrMediaLibrary.get(j);
                            if (mediaObject.getListAnatomy() != null) {
                                if (mediaObject.getListAnatomy().contains(mediaFilterObject.getId())) {
                                    // The contains check keeps each item once even when several
                                    // filters match it.
                                    if (!matchingArrMediaLibrary.contains(mediaObject)) {
                                        matchingArrMediaLibrary.add(mediaObject);
                                    }
                                }
                            }

                            if (mediaObject.getMediaType().equals(MediaObject.MEDIA_TYPE_VIDEO)) {
                                if (mediaObject.getListTopics() != null) {
                                    if (mediaObject.getListTopics().contains(mediaFilterObject.getId())) {
                                        if (!matchingArrMediaLibrary.contains(mediaObject)) {
                                            matchingArrMediaLibrary.add(mediaObject);
                                        }

                                    }
                                }
                                if (mediaObject.getMedia_video_type() != null) {
                                    if (mediaObject.getMedia_video_type().equals(String.valueOf(mediaFilterObject.getId()))) {
                                        if (!matchingArrMediaLibrary.contains(mediaObject)) {
                                            matchingArrMediaLibrary.add(mediaObject);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // If no filter counted, the unfiltered list stays; if one counted but nothing matched,
            // the list becomes empty.
            if (filterExist) {
                arrMediaLibrary.clear();
                arrMediaLibrary = matchingArrMediaLibrary;
            }
        }
        // Example: two counted filters show Filter(2); none shows Filter.
        txtFilterCount.setText(numFilter == 0 ? "Filter" : String.format("Filter(%s)", numFilter));
        populateRecyclerWithData(arrMediaLibrary);
    }

    private void clearFilters() {
        for (int i = 0; i < arrFilters.size(); i++) {
            arrFilters.get(i).setSelected(false);
        }
        updateFiltersRecycler();
    }

    /**
     * Accessors for the helpers created in onViewCreated; after onDestroyView they return null.
     */
    private VimeoExtractorURLHttp getVimeoExtractorURLHttp() {
        return vimeoExtractorURLHttp;
    }

    private void setVimeoExtractorURLHttp(VimeoExtractorURLHttp vimeoExtractorURLHttp) {
        this.vimeoExtractorURLHttp = vimeoExtractorURLHttp;
    }

    private DownloadUtil getDownloadUtil() {
        return downloadUtil;
    }

    private void setDownloadUtil(DownloadUtil downloadUtil) {
        this.downloadUtil = downloadUtil;
    }

    /**
     * Handles a download result by its JSON keys: success with a path redraws that row if the
     * index is still in range; the exact message not enough storage space opens the storage-full
     * popup unless it is already visible; any other non-empty message is shown in an alert. A null
     * response shows a toast, and a JSONException shows an alert only while attached.
     */
    @Override
    public void onDownloadComplete(JSONObject jsonResponse, int currentMediaItemIndex) {
        if (jsonResponse != null) {
            try {
                if (jsonResponse.has("DOWNLOAD_SUCCESSFULLY")) {
                    if (jsonResponse.getBoolean("DOWNLOAD_SUCCESSFULLY") &&
                            jsonResponse.has("DOWNLOAD_PATH")) {
                        // The bounds check covers a list that shrank or was nulled since the
                        // download began.
                        if (arrMediaLibrary != null && arrMediaLibrary.size() > currentMediaItemIndex) {
                            adapterMediaLibrary.notifyItemChanged(currentMediaItemIndex);
                        }
                    } else if (jsonResponse.has("DOWNLOAD_ERROR_MESSAGE")) {
                        // Only string messages are handled; a message of any other type is
                        // ignored.
                        if (jsonResponse.get("DOWNLOAD_ERROR_MESSAGE") instanceof String) {
                            if (StringUtil.stringIsNotEmpty(jsonResponse.getString("DOWNLOAD_ERROR_MESSAGE"))) {
                                if (jsonResponse.getString("DOWNLOAD_ERROR_MESSAGE")
                                        .equals("not enough storage space")) {
                                    if (rlLayoutMemoryFullContainer.getVisibility() == View.GONE) {
                                        ViewUtil.initMemoryFullLayout(new WeakReference<>(getContext()),
                                                rlLayoutMemoryFulL, rlLayoutMemoryFullContainer, arrMediaLibrary,
                                                rvMedia, currentMediaItemIndex);
                                    }
                                } else {
                                    ActivityUtil.displayAlert("Error",
                                            jsonResponse.getString("DOWNLOAD_ERROR_MESSAGE"),
                                            new WeakReference<>(getContext()));
                                }
                            }
                        }
                    }
                }
            } catch (JSONException ex) {
                if (getContext() != null) {
                    ActivityUtil.displayAlert("Error",
                            "Error while downloading", new WeakReference<>(getContext()));
                    ex.printStackTrace();
                }
            }
        } else {
            ActivityUtil.showToast("Error while downloading..", getContext());
        }
    }

    @Override
    public void onExtractURLVimeo(boolean success, MediaObject mediaObject) {
        // Delegates to MediaUtil with this fragment's tag, context and activity.
        MediaUtil.onExtractURLVimeo(this, FRAGMENT_TAG, new WeakReference<>(getContext()),
                new WeakReference<>(getActivity()), success, mediaObject);
    }

    @Override
    public void onExtractURLVimeoForDownload(boolean success, String mediaURL, int selectedMediaItem, MediaObject mediaObject) {
        if (getContext() != null) {
            if (success && StringUtil.stringIsNotEmpty(mediaURL)) {
                if (hasStoragePermission()) {
                    getDownloadUtil().downloadFile(mediaObject, mediaURL, selectedMediaItem, getContext());
                } else {
                    ActivityUtil.showToast("You need to allow storage permission", getContext());
                }
            } else {
                ActivityUtil.showToast("Video is private and cannot be downloaded!", getContext());
            }
        }
    }

    @Override
    public void onGetLibraryResponse(JSONObject jsonResponse) {
        if (UtilHttpResponse.parseMediaResponse(jsonResponse, new WeakReference<>(getContext())).first == 1) {
            // notificationInfo must hold a decimal integer string or parseInt throws; without the
            // key the id 0 is used.
            final int notificationMediaID = getArguments() != null && getArguments().containsKey(MediaLibrary.notificationInfo)
                    ? Integer.parseInt(getArguments().getString(MediaLibrary.notificationInfo)) : 0;
            mediaLibraryHashMap = SharedPreferencesUtil.getMediaLibraryDataFromCache("APP_MEDIA_LIBRARY_DATA", getContext());
            // A response that arrives after onDestroyView nulled the lists only fills the cache.
            if (mediaLibraryHashMap != null && getView() != null) {
                arrFilters = SharedPreferencesUtil.getMediaFilterObjectFromSharedPrefs(getContext(),
                        "APP_MEDIA_LIBRARY_FILTERS_DATA");
                if (selectedFilterId != -1) {
                    for (int i = 0; i < arrFilters.size(); i++) {
                        if (arrFilters.get(i).getId() == selectedFilterId) {
                            arrFilters.get(i).setSelected(true);
                        }
                    }
                }
                if (Constants.arrMediaType.size() == 0) {
                    Constants.arrMediaType = MediaObject.getArrayMediaType();
                }
                checkMediaForFilters();
                // Probe object that equals any media item with the notification's media id
                int notificationItemIndex = arrMediaLibrary.indexOf(new MediaObject() {
                    // indexOf calls this equals with each list element in order, so the first item
                    // carrying the notification id is returned, or -1 if none has it.
                    @Override
                    public boolean equals(@Nullable Object obj) {
                        if (!(obj instanceof MediaObject)) {
                            return false;
                        }
                        MediaObject object = (MediaObject) obj;
                        return object.getId() == notificationMediaID;
                    }
                });
                loadingFragment = ActivityUtil.dismissLoading(loadingFragment, getFragmentManager());
                // The item is opened as if tapped, which also stores its index in
                // tappedMediaItemIndex.
                if (notificationItemIndex != -1) {
                    onMediaItemClicked(notificationItemIndex);
                }
            } else {
                loadingFragment = ActivityUtil.dismissLoading(loadingFragment, getFragmentManager());
            }
        } else {
            loadingFragment = ActivityUtil.dismissLoading(loadingFragment, getFragmentManager());
            // Any parse result other than 1 is handled as an expired token.
            logOutUser();
        }
    }

    @Override
    public void onGetHomeResponse(JSONObject jsonResponse) {

    }

    /**
     * Returns true below API level 23, when write permission is granted, or when detached;
     * otherwise it starts the permission request and returns false at once, without waiting for
     * the user's answer.
     */
    private boolean hasStoragePermission() {
        boolean isPermissionGranted = true;
        if (getContext() != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    isPermissionGranted = false;
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
            }
        }
        return isPermissionGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only a denial, or an empty result, is reported; a grant does not resume the pending
        // download.
        if (requestCode == Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ActivityUtil.showToast("Download cancelled. It seems that you just denied the permission for downloading the file.", getContext());
            }
        }
    }

    /**
     * Positions the popup next to the tapped dots icon, tags the agree button for onClick to
     * dispatch, sets its texts, shows it and records the item index. shouldRemoveFromDownloads
     * picks downloads over favorites and isAddNeeded picks add over remove; for example true and
     * true tag add_to_downloads, false and false tag remove_from_favorites.
     */
    public void initRemoveFromSavedMediaLayout(int selectedMediaItemIndex, int dotsX, int dotsY,
                                               boolean shouldRemoveFromDownloads, boolean isAddNeeded) {
        if (getContext() != null) {
            int xPos = ViewUtil.getXPositionForSavedMediaPopup(getContext(), dotsX, shouldRemoveFromDownloads);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlLayoutRemoveSavedMedia.getLayoutParams();
            // The x offset comes from ViewUtil; the y offset is the dots' y value unchanged.
            params.setMargins(xPos, dotsY, 0, 0);
            rlLayoutRemoveSavedMedia.setLayoutParams(params);
            if (isAddNeeded) {
                btn_tooltip_agree.setTag(shouldRemoveFromDownloads ? R.string.add_to_downloads : R.string.add_to_favorites);
            } else {
                btn_tooltip_agree.setTag(shouldRemoveFromDownloads ? R.string.remove_from_downloads : R.string.remove_from_favorites);
            }
            ViewUtil.initRemoveFromSavedMediaTexts(txt_tooltip_title, txt_tooltip_description, btn_tooltip_agree,
                    shouldRemoveFromDownloads, isAddNeeded, false, getContext());
            rlLayoutRemoveSavedMediaContainer.setVisibility(View.VISIBLE);
            tappedMediaItemIndex = selectedMediaItemIndex;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MediaPlayerController.RELOAD_VIDEOS:
                adapterMediaLibrary.notifyItemChanged(tappedMediaItemIndex);
                break;
            case PublicationSummaryFragment.FRAGMENT_CODE_RELOAD:
                adapterMediaLibrary.notifyItemChanged(tappedMediaItemIndex);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Resets paging and empties the adapter, adopts the given list and computes the page count,
     * then posts the first page to the handler of the current thread.
     */
    private void populateRecyclerWithData(ArrayList<MediaObject> list) {
        refreshPaginatedAdapterItems();
        arrMediaLibrary = list;
        arrMediaLibraryForRecycler = new ArrayList<>();
        // Size divided by 10 rounded up: 25 items give 2 + 1 = 3 pages, 20 give 2, and 0 give 0.
        totalPage = (arrMediaLibrary.size() / 10) + ((arrMediaLibrary.size() % 10) > 0 ? 1 : 0);
        // With an empty list the task adds nothing and, since currentPage 1 is not below totalPage
        // 0, marks the last page.
        new Handler().postDelayed(new UpdateRecyclerRunnableTask(), 0L);
    }

    private void updatePaginatedRecycler() {
        // Throughout the 1500 ms delay the loading footer added by the previous run stays at the
        // end of the list.
        new Handler().postDelayed(new UpdateRecyclerRunnableTask(), 1500L);
    }

    /**
     * Copies the next slice of up to ten items from list into arrMediaLibraryForRecycler and
     * passes only those new items to the adapter. Example: 23 items with itemCount 20 copy indices
     * 20 to 22 and set itemCount to 23. Any exception is logged and swallowed.
     */
    private void addNext10Items(ArrayList<MediaObject> list) {
        try {
            int prevItemCount = itemCount;
            if (list != null) {
                if(list.size() > itemCount) {
                    if (arrMediaLibraryForRecycler == null) {
                        arrMediaLibraryForRecycler = new ArrayList<>();
                    }
                    if (list.size() - itemCount >= 10) {
                        arrMediaLibraryForRecycler.addAll(list.subList(prevItemCount, itemCount + 10));
                        itemCount = itemCount + 10;
                    } else {
                        arrMediaLibraryForRecycler.addAll(list.subList(prevItemCount, list.size()));
                        // In the short branch itemCount is taken from arrMediaLibrary, which is
                        // the list the runnable passes in.
                        itemCount = arrMediaLibrary.size();
                    }
                }
                // The slice from prevItemCount to itemCount is exactly the items added in this
                // call.
                adapterMediaLibrary.addItems(new ArrayList<>(arrMediaLibraryForRecycler.subList(prevItemCount, itemCount)));
            }
        } catch (Exception ex) {
            Log.d("Exception", Objects.requireNonNull(ex.getMessage()));
        }
    }

    /**
     * Puts paging back to page 1 and empties the adapter so the next list starts from its first
     * item.
     */
    private void refreshPaginatedAdapterItems() {
        itemCount = 0;
        currentPage = 1;
        isLastPage = false;
        if (adapterMediaLibrary != null) {
            adapterMediaLibrary.clearData();
        }
    }

    /**
     * Shows the expired-token message and logs out, only while attached to a context and activity.
     */
    private void logOutUser() {
        if (getContext() != null && getActivity() != null) {
            ActivityUtil.showToast(getResources().getString(R.string.expired_token), getContext());
            Util.performLogout(getContext(), new WeakReference<>(getActivity()));
        }
    }

}
