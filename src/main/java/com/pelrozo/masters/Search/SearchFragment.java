/*
 * Runs a media search screen: a submitted query of at least two characters, from a user with a
 * stored token and username, goes to SearchHttpRequest, and onPostExecuteSearchResponse then
 * either logs the user out or keeps the unfiltered results in searchMediaHashMap and shows them.
 * Display is paged: populateRecyclerWithData resets the paging fields and posts
 * UpdateRecyclerRunnableTask, and each scroll-triggered loadMoreItems posts it again to append the
 * next PAGE_SIZE items. Filters come from a cached list, which a timer-driven retry loads once the
 * media library cache exists. Selecting filters and pressing the view-items control rebuilds
 * arrSearch from the unfiltered results. Download and favorite taps either act at once or open a
 * confirm popup whose button tag picks the action; downloads pass through the extractor callback,
 * a storage permission check and DownloadUtil, and finish in onDownloadComplete.
 */
package com.pelrozo.masters.Search;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import com.pelrozo.masters.HttpConnections.SearchHttpRequest;
import com.pelrozo.masters.HttpConnections.SearchInterface;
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
import com.pelrozo.masters.Utils.ViewUtil;
import com.pelrozo.masters.VimeoExtractor.VimeoExtractorURLHttp;
import com.pelrozo.masters.VimeoExtractor.VimeoExtractorURLInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment implements View.OnClickListener, MediaItemsInterface, FilterInterface, SearchInterface, VimeoExtractorURLInterface, DownloadInterface {
    /**
     * Used as the back-stack name when popping this screen and passed to
     * MediaUtil.onExtractURLVimeo to identify the caller.
     */
    public static final String FRAGMENT_TAG = "SEARCH_FRAGMENT";

    /*
        Search
     */
    RecyclerView rvSearch;
    /**
     * Shows the filter list inside the rlMediaFilters panel, which is hidden until the filter
     * control is tapped.
     */
    RecyclerView rvFilters;

    /**
     * The list currently shown, either all results or the filtered subset. Adapter positions from
     * item callbacks are resolved against it, which works because pages are appended to the
     * adapter in the same order.
     */
    ArrayList<MediaObject> arrSearch;
    /**
     * Holds the unfiltered results of the latest successful search under the single key "search".
     * It stays null until the first successful response, and checkMediaForFilters and
     * displayAllFilters both treat null as "no results yet".
     */
    HashMap<String, ArrayList<MediaObject>> searchMediaHashMap;
    SearchView searchView;
    RelativeLayout rlLayoutMemoryFullContainer;
    RelativeLayout rlMediaFilters;
    RelativeLayout rlLayoutMemoryFulL;
    Button btn_tooltip_memory_full_ok;
    LinearLayout llMediaFilters;
    LinearLayout llMediaClearFilters;
    TextView txtFilterCount;
    TextView txt_tooltip_title;
    TextView txt_tooltip_description;
    Button btn_tooltip_agree;
    Button btn_tooltip_cancel;
    RelativeLayout rlLayoutRemoveSavedMediaContainer;
    RelativeLayout rlLayoutRemoveSavedMedia;

    TextView txtFilterViewItems;
    TextView txtResultsInfo;
    /**
     * Starts empty and is replaced by the cached list once getMediaLibraryFilters finds the cache;
     * selection flags are changed in place on its elements.
     */
    ArrayList<MediaFilterObject> arrFilters = new ArrayList<>();

    FiltersAdapter adapterFilters;

    MediaItemsAdapter adapterMediaLibrary;
    /**
     * The prefix of arrSearch already handed to the adapter. It is recreated empty for every new
     * data set, and itemCount is the number of arrSearch items copied into it so far.
     */
    ArrayList<MediaObject> arrSearchForRecycler;

    /**
     * Paging state shared with the PaginationListener. currentPage starts at 1 and rises on each
     * loadMoreItems. totalPage is the page count of arrSearch. isLoading stays true while a
     * delayed page task is pending, which keeps the listener from asking for another page.
     */
    PaginationListener scrollListener = null;
    int currentPage = 1;
    boolean isLastPage = false;
    int totalPage = 0;
    boolean isLoading = false;
    int itemCount = 0;

    /**
     * Root view inflated in onCreateView and returned to the framework.
     */
    private View mLeak;
    /**
     * The pending cache retry from getMediaLibraryFilters. It is cancelled when the cache is found
     * and when the view is destroyed.
     */
    private CountDownTimer mTimer;

    /*
        Top Bar
     */
    ImageView imgBack;
    TextView txtHeaderTitle;

    LoadingFragment loadingFragment;
    /**
     * Index into arrSearch of the last item the user acted on, or -1 for none. The popup's agree
     * button and onActivityResult read it to know which row to change or refresh.
     */
    int tappedMediaItemIndex = -1;

    /**
     * A fresh request object is created for each submitted query; its result comes back through
     * onPostExecuteSearchResponse.
     */
    private SearchHttpRequest requestSearchHttp = null;
    /**
     * Created once per view in onViewCreated with this fragment as callback target, then handed to
     * MediaUtil for playback and downloads.
     */
    private VimeoExtractorURLHttp vimeoExtractorURLHttp = null;
    private DownloadUtil downloadUtil = null;


    public SearchFragment() {
    }

    /**
     * The inflated root is kept in mLeak as well as returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mLeak = inflater.inflate(R.layout.fragment_search, container, false);
        return mLeak;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);

        initLayoutRemoveSavedMedia(view);

        initMemoryFull(view);

        // The extractor and download helpers are created after every view is bound, since their
        // callbacks (onDownloadComplete, onExtractURLVimeoForDownload) write to views such as
        // rlLayoutMemoryFullContainer.
        setVimeoExtractorURLHttp(new VimeoExtractorURLHttp(this));
        setDownloadUtil(new DownloadUtil(this));

    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged on every resume, so returning to this screen counts as a new screen view.
        AnalyticsEvents.logScreenNameEvent("Search", "MainActivity", new WeakReference<>(getContext()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A pending cache retry is cancelled; initViews starts it again for the next view.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Binds the top bar, the filter panel and the search box, then loads filters and prepares the
     * paged results list.
     */
    private void initViews(View v) {

        /*
            Top bar
         */
        imgBack = v.findViewById(R.id.img_back);
        imgBack.setOnClickListener(this);
        txtHeaderTitle = v.findViewById(R.id.txtHeaderTitle);
        txtHeaderTitle.setText(R.string.search_title);

        /*
            Filters
         */
        llMediaFilters = v.findViewById(R.id.llMediaFilters);
        llMediaFilters.setVisibility(View.VISIBLE);
        llMediaFilters.setOnClickListener(this);
        txtFilterCount = v.findViewById(R.id.txtFilterCount);
        rlMediaFilters = v.findViewById(R.id.rlMediaFilters);
        llMediaClearFilters = v.findViewById(R.id.llMediaClearFilters);
        llMediaClearFilters.setOnClickListener(this);
        txtFilterViewItems = v.findViewById(R.id.txtFilterViewItems);
        txtFilterViewItems.setOnClickListener(this);

        /*
            Search
         */
        rvSearch = v.findViewById(R.id.rvSearch);
        rvFilters = v.findViewById(R.id.rvFilters);
        searchView = v.findViewById(R.id.searchView);
        // The SearchView's internal plate, icon and text views are looked up by their platform
        // resource names so they can all be tinted dark gray.
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        searchView.findViewById(searchPlateId).getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        int searchIconId = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ((ImageView)searchView.findViewById(searchIconId)).setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
        int searchTextViewId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        ((TextView)searchView.findViewById(searchTextViewId)).setTextColor(Color.DKGRAY);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Queries shorter than two characters are ignored: "a" does nothing, while "ab"
                // starts a search.
                if (query.length() >= 2) {
                    searchView.clearFocus();

                    // A new search clears every filter selection and resets the label, because
                    // filters apply to a result set that is about to be replaced.
                    if (arrFilters != null && arrFilters.size() > 0) {
                        for (int i = 0; i < arrFilters.size(); i++) {
                            arrFilters.get(i).setSelected(false);
                        }
                    }
                    txtFilterCount.setText("Filter");

                    UserObject userObject = SharedPreferencesUtil.getAccountInfo(getContext());
                    // The request is sent only when the stored account has both a token and a
                    // username; otherwise no loading overlay appears and nothing else changes.
                    if (userObject != null && StringUtil.stringIsNotEmpty(userObject.getToken()) && StringUtil.stringIsNotEmpty(userObject.getUsername())) {
                        AnalyticsEvents.logAnalyticsEventSearch(query, new WeakReference<>(getContext()));
                        txtResultsInfo.setText("");
                        // The overlay is kept in loadingFragment so that every branch of
                        // onPostExecuteSearchResponse can dismiss it.
                        loadingFragment = ActivityUtil.displayLoading(getFragmentManager());
                        requestSearchHttp = null;
                        requestSearchHttp = new SearchHttpRequest();
                        requestSearchHttp.getSearchResponseData(userObject, query, getContext(), SearchFragment.this);
                    }
                }

                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        txtResultsInfo = v.findViewById(R.id.txtResultsInfo);

        // Starts empty, so item callbacks that arrive before the first search see an empty list.
        arrSearch = new ArrayList<>();
        getMediaLibraryFilters();
        populateSearchRecycler();
    }

    private void initLayoutRemoveSavedMedia(View v) {
        rlLayoutRemoveSavedMediaContainer = v.findViewById(R.id.rlLayoutRemoveSavedMediaContainer);
        rlLayoutRemoveSavedMediaContainer.setVisibility(View.GONE);
        rlLayoutRemoveSavedMedia = v.findViewById(R.id.rlLayoutRemoveSavedMedia);
        txt_tooltip_title = v.findViewById(R.id.txt_tooltip_title);
        txt_tooltip_description = v.findViewById(R.id.txt_tooltip_description);
        btn_tooltip_agree = v.findViewById(R.id.btn_tooltip_agree);
        btn_tooltip_cancel = v.findViewById(R.id.btn_tooltip_cancel);
        btn_tooltip_agree.setOnClickListener(this);
        btn_tooltip_cancel.setOnClickListener(this);
    }

    private void initMemoryFull(View v) {
        rlLayoutMemoryFullContainer = v.findViewById(R.id.rlLayoutMemoryFullContainer);
        rlLayoutMemoryFullContainer.setVisibility(View.GONE);
        rlLayoutMemoryFulL = v.findViewById(R.id.rlLayoutMemoryFull);
        btn_tooltip_memory_full_ok = v.findViewById(R.id.btn_tooltip_ok);
        btn_tooltip_memory_full_ok.setOnClickListener(this);
    }

    /**
     * Reads the cached media library only to test that it exists. If it is missing or empty, a
     * CountDownTimer of 2500 ms with 1000 ms ticks calls this method again from onFinish, so the
     * check repeats every 2.5 seconds until data appears. Once found, the filters are read from
     * the "APP_MEDIA_LIBRARY_FILTERS_DATA" cache entry.
     */
    private void getMediaLibraryFilters() {

        HashMap<String, ArrayList<MediaObject>> mediaLibraryData = SharedPreferencesUtil.getMediaLibraryDataFromCache("APP_MEDIA_LIBRARY_DATA", getContext());
        if (mediaLibraryData == null || mediaLibraryData.size() == 0) {
            // Retry until the media library has been cached
            mTimer = new CountDownTimer(2500, 1000) {

                @Override
                public void onFinish() {
                    getMediaLibraryFilters();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                }
            }.start();
        } else {
            // When reached from the timer's onFinish, the timer has already run out; clearing the
            // field stops onDestroyView from cancelling a finished timer.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }

            arrFilters = SharedPreferencesUtil.getMediaFilterObjectFromSharedPrefs(getContext(), "APP_MEDIA_LIBRARY_FILTERS_DATA");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Applies the selected filters to the current results and then hides the panel.
            case R.id.txtFilterViewItems:
                checkMediaForFilters();
                rlMediaFilters.setVisibility(View.GONE);
                break;

            case R.id.llMediaFilters:
                // The adapter is built here on each open, on the current filter list;
                // updateFiltersRecycler needs it to exist, so this call must come first.
                populateFiltersRecycler();
                updateFiltersRecycler();
                break;

            // Only deselects filters; the shown results and the filter label stay as they are
            // until the view-items control is pressed.
            case R.id.llMediaClearFilters:
                clearFilters();
                break;

            case R.id.img_back:
                ActivityUtil.popBackToPrevScreen(new WeakReference<>((AppCompatActivity) getActivity()), SearchFragment.FRAGMENT_TAG);
                break;

            // The action depends on the tag that initRemoveFromSavedMediaLayout put on the button,
            // a boxed string resource id compared with each candidate id.
            case R.id.btn_tooltip_agree:
                // Nothing is done when no item was tapped or the fragment is detached, but the
                // popup is hidden in either case.
                if (tappedMediaItemIndex != -1 && getContext() != null) {
                    if (btn_tooltip_agree.getTag().equals(R.string.remove_from_downloads)) {
                        MediaUtil.removeFromDownloads(new WeakReference<>(getContext()), adapterMediaLibrary, arrSearch, tappedMediaItemIndex);
                    } else if (btn_tooltip_agree.getTag().equals(R.string.remove_from_favorites)) {
                        MediaUtil.addToFavorites(new WeakReference<>(getContext()), adapterMediaLibrary, arrSearch, tappedMediaItemIndex);
                    } else if (btn_tooltip_agree.getTag().equals(R.string.add_to_downloads)) {
                        // Downloading resolves the object, then starts MediaUtil.downloadMedia;
                        // its link arrives later in onExtractURLVimeoForDownload.
                        MediaObject mediaObject = MediaObjectManage.getMediaObject(new WeakReference<>(getContext()), arrSearch, tappedMediaItemIndex);
                        MediaUtil.downloadMedia(getVimeoExtractorURLHttp(), getDownloadUtil(), getContext(), mediaObject, tappedMediaItemIndex);
                    } else if (btn_tooltip_agree.getTag().equals(R.string.add_to_favorites)) {
                        MediaUtil.addToFavorites(new WeakReference<>(getContext()), adapterMediaLibrary, arrSearch, tappedMediaItemIndex);
                    }
                }

                rlLayoutRemoveSavedMediaContainer.setVisibility(View.GONE);
                break;

            case R.id.btn_tooltip_cancel:
                rlLayoutRemoveSavedMediaContainer.setVisibility(View.GONE);
                break;

            case R.id.btn_tooltip_ok:
                rlLayoutMemoryFullContainer.setVisibility(View.GONE);
                break;

            default:
                break;

        }
    }

    /**
     * Filters act like radio buttons within one taxonomy. Every filter sharing the tapped one's
     * taxonomy is deselected, then the tapped filter is set to the opposite of its earlier state.
     * With filter A selected, tapping filter B of the same taxonomy selects only B, and tapping B
     * again leaves none selected in that taxonomy.
     */
    @Override
    public void onFilterItemClicked(int position) {
        MediaFilterObject selectedMediaFilterObject = arrFilters.get(position);
        boolean alreadySelected = selectedMediaFilterObject.isSelected();

        for (int i = 0; i < arrFilters.size(); i++) {
            MediaFilterObject mediaFilterObject = arrFilters.get(i);
            if (mediaFilterObject.getTaxonomy().equals(selectedMediaFilterObject.getTaxonomy())) {
                arrFilters.get(i).setSelected(false);
            }
        }
        selectedMediaFilterObject.setSelected(!alreadySelected);
        // Writes back the same object already in the list, so the list and the adapter see the new
        // flag.
        arrFilters.set(position, selectedMediaFilterObject);

        updateFiltersRecycler();
    }

    @Override
    public void onMediaItemClicked(int position) {
        // Kept so that onActivityResult can refresh this row when the player or summary screen
        // returns.
        this.tappedMediaItemIndex = position;

        MediaObject mediaObject = MediaObjectManage.getMediaObject(new WeakReference<>(getContext()), arrSearch, position);

        // Items without a media type cannot be opened, so the tap only records the index.
        if (mediaObject.getMediaType() != null) {
            MediaUtil.displayMediaObjectSelected(new WeakReference<>(getContext()),
                    new WeakReference<>(getActivity()),
                    getVimeoExtractorURLHttp(), this,
                    mediaObject);
        }
    }

    /**
     * Three outcomes: an item already downloaded opens the remove popup, Util.showAddPopup
     * returning true opens the add popup, and otherwise the download starts at once. The offsets
     * are passed through only to place the popup next to the tapped row.
     */
    @Override
    public void onDownloadClicked(int position, int leftDiffByRVPadding, int topDiffByStatusBarHeight) {
        // The position must lie inside arrSearch, since get is called before the object is
        // resolved.
        if (getContext() != null && arrSearch != null && arrSearch.get(position) != null) {
            MediaObject mediaObject = MediaObjectManage.getMediaObject(new WeakReference<>(getContext()), arrSearch, position);

            if (mediaObject.isDownloaded()) {
                // Show remove from downloads
                initRemoveFromSavedMediaLayout(position, leftDiffByRVPadding, topDiffByStatusBarHeight, true, false);
            } else {
                if (Util.showAddPopup(getContext())) {
                    // Show download popup
                    initRemoveFromSavedMediaLayout(position, leftDiffByRVPadding, topDiffByStatusBarHeight, true, true);
                } else {
                    // Download media
                    MediaUtil.downloadMedia(getVimeoExtractorURLHttp(), getDownloadUtil(), getContext(), mediaObject, position);
                }
            }
        }
    }

    /**
     * Mirrors onDownloadClicked for favorites; a direct save refreshes only the tapped row.
     */
    @Override
    public void onFavoriteClicked(int position, int leftDiffByRVPadding, int topDiffByStatusBarHeight) {
        if (getContext() != null && arrSearch != null && arrSearch.get(position) != null) {
            MediaObject mediaObject = MediaObjectManage.getMediaObject(new WeakReference<>(getContext()), arrSearch, position);

            if (mediaObject.isFavorite()) {
                // Show dialog remove from favorites
                initRemoveFromSavedMediaLayout(position, leftDiffByRVPadding, topDiffByStatusBarHeight, false, false);
            } else {
                if (Util.showAddPopup(getContext())) {
                    // Show favorites add popup
                    initRemoveFromSavedMediaLayout(position, leftDiffByRVPadding, topDiffByStatusBarHeight, false, true);
                } else {
                    MediaObjectManage.saveToFavourite(new WeakReference<>(getContext()), mediaObject);
                    // Refreshing one row is enough because the save changes only that item's
                    // favorite state.
                    adapterMediaLibrary.notifyItemChanged(position);
                }
            }
        }
    }

    @Override
    public void onExtendDownloadClicked(int position, int leftDiffByRVPadding, int topDiffByStatusBarHeight) {
        // Do nothing intentionally
    }

    @Override
    public void onViewMoreClicked() {
        // Do nothing intentionally
    }

    /**
     * The status in first selects the branch: 0 means the session is no longer valid and logs the
     * user out, 1 means success, and any other value only dismisses the loading overlay.
     */
    @Override
    public void onPostExecuteSearchResponse(Pair<Integer, ArrayList<MediaObject>> searchResponse) {
        if (searchResponse.first == 0) {
            loadingFragment = ActivityUtil.dismissLoading(loadingFragment, getFragmentManager());
            logOutUser();
        } else if (searchResponse.first == 1) {
            // A new map per response replaces the previous results, so later filtering starts from
            // this search only. arrSearch then refers to the same list object that the map holds.
            searchMediaHashMap = new HashMap<>();
            searchMediaHashMap.put("search", searchResponse.second);
            arrSearch = searchMediaHashMap.get("search");
            populateRecyclerWithData(arrSearch);
            // For example, 12 results show "12 results found", and 0 shows "No results found".
            txtResultsInfo.setText(arrSearch.size() == 0 ? "No results found" : arrSearch.size() + " results found");

            loadingFragment = ActivityUtil.dismissLoading(loadingFragment, getFragmentManager());
        } else {
            loadingFragment = ActivityUtil.dismissLoading(loadingFragment, getFragmentManager());
        }
    }

    /**
     * Reads a result object from DownloadUtil. Success needs DOWNLOAD_SUCCESSFULLY true and a
     * DOWNLOAD_PATH key; failure shows a message only when DOWNLOAD_ERROR_MESSAGE is a non-empty
     * string. A result with no DOWNLOAD_SUCCESSFULLY key changes nothing.
     */
    @Override
    public void onDownloadComplete(JSONObject downloadData, int position) {
        try {
            if (downloadData != null) {
                if (downloadData.has("DOWNLOAD_SUCCESSFULLY")) {
                    /*
                        SUCCESS
                     */
                    if (downloadData.getBoolean("DOWNLOAD_SUCCESSFULLY") && downloadData.has("DOWNLOAD_PATH")) {
                        // Update the data item
                        if (arrSearch != null && arrSearch.size() > position) {
                            adapterMediaLibrary.notifyItemChanged(position);
                        }
                    } else {
                        /*
                        DOWNLOAD ERROR
                         */
                        if (downloadData.has("DOWNLOAD_ERROR_MESSAGE") && downloadData.get("DOWNLOAD_ERROR_MESSAGE") instanceof String && StringUtil.stringIsNotEmpty(downloadData.getString("DOWNLOAD_ERROR_MESSAGE"))) {
                            // A full-storage message opens the memory-full overlay only while it
                            // is hidden, so repeated failures do not rebuild it; any other message
                            // appears in an alert.
                            if (downloadData.getString("DOWNLOAD_ERROR_MESSAGE").equals("not enough storage space")) {
                                // Display memory full layout
                                if (rlLayoutMemoryFullContainer.getVisibility() == View.GONE) {
                                    ViewUtil.initMemoryFullLayout(new WeakReference<>(getContext()), rlLayoutMemoryFulL, rlLayoutMemoryFullContainer, arrSearch, rvSearch, position);
                                }
                            } else {
                                // Display other error
                                ActivityUtil.displayAlert("Error", downloadData.getString("DOWNLOAD_ERROR_MESSAGE"), new WeakReference<>(getContext()));
                            }
                        }
                    }
                }
            } else {
                ActivityUtil.showToast("Error while downloading..", getContext());
            }

        } catch (JSONException e) {
            // The alert is shown only while attached, since it needs a context.
            if (getContext() != null) {
                ActivityUtil.displayAlert("Error", "Error while downloading", new WeakReference<>(getContext()));
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onExtractURLVimeo(boolean success, MediaObject mediaObject) {
        // Playback after URL extraction is handled entirely by MediaUtil, using this screen's tag.
        MediaUtil.onExtractURLVimeo(this, SearchFragment.FRAGMENT_TAG, new WeakReference<>(getContext()), new WeakReference<>(getActivity()), success, mediaObject);
    }

    /**
     * Needs both a success flag and a non-empty link. If storage permission is missing,
     * hasStoragePermission asks for it and this download is dropped; onRequestPermissionsResult
     * does not restart it, so the user must tap again.
     */
    @Override
    public void onExtractURLVimeoForDownload(boolean success, String downloadLink, int mediaItemIndex, MediaObject downloadItem) {
        if (getContext() != null) {

            if (success && StringUtil.stringIsNotEmpty(downloadLink)) {
                if (hasStoragePermission()) {
                    // Download file
                    getDownloadUtil().downloadFile(downloadItem, downloadLink, mediaItemIndex, getContext());
                } else {
                    ActivityUtil.showToast("You need to allow storage permission", getContext());
                }
            } else {
                ActivityUtil.showToast("Video is private and cannot be downloaded!", getContext());
            }
        }
    }

    /**
     * Builds the results adapter once and keeps it across view rebuilds. Tablets get a two-column
     * grid and other devices a vertical list, and the same chosen manager is given to the recycler
     * and the PaginationListener.
     */
    private void populateSearchRecycler() {
        if (rvSearch == null) return;

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        // Starts empty; rows arrive only through addItems in the paging task.
        if (adapterMediaLibrary == null) adapterMediaLibrary = new MediaItemsAdapter(new ArrayList<MediaObject>(), this, true);
        rvSearch.setAdapter(adapterMediaLibrary);
        rvSearch.setLayoutManager(ViewUtil.isTablet(new WeakReference<>(getContext())) ? gridLayoutManager : layoutManager);
        rvSearch.setNestedScrollingEnabled(true);
        rvSearch.setHasFixedSize(true);
        // No item animator, so rows appear without animation as pages are appended.
        rvSearch.setItemAnimator(null);

        scrollListener = new PaginationListener(ViewUtil.isTablet(new WeakReference<>(getContext())) ? gridLayoutManager : layoutManager) {
            @Override
            protected void loadMoreItems() {
                // isLoading is set before the page task is posted so the listener does not request
                // the same page twice while the 1500 ms delay runs.
                isLoading = true;
                currentPage++;

                updatePaginatedRecycler();
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        };

        rvSearch.addOnScrollListener(scrollListener);
    }

    /**
     * The adapter gets the current arrFilters and the flag from displayAllFilters, which decides
     * which filters it shows.
     */
    private void populateFiltersRecycler() {
        if (rvFilters == null) return;

        boolean pureOral = displayAllFilters();

        // Built again each time: the cache retry or a new view may have replaced arrFilters.
        adapterFilters = new FiltersAdapter(this, this.arrFilters, pureOral);
        rvFilters.setAdapter(adapterFilters);

        rvFilters.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        rvFilters.setNestedScrollingEnabled(true);
    }

    private void updateFiltersRecycler() {
        // Recomputed on each call, because the results it depends on may have changed since the
        // adapter was built.
        boolean pureOral = displayAllFilters();
        // Needs adapterFilters to exist, which populateFiltersRecycler provides.
        adapterFilters.updateFilterDisplay(pureOral);
        adapterFilters.notifyDataSetChanged();
        rvFilters.invalidate();

        // Showing the panel here means every filter change also keeps the panel open.
        rlMediaFilters.setVisibility(View.VISIBLE);
    }

    private boolean displayAllFilters() {
        // True when there are no search results or any result has media type "19"
        return (searchMediaHashMap == null || searchMediaHashMap.size() <= 0 || searchMediaHashMap.get("search").indexOf(new MediaObject(){
            @Override
            public boolean equals(Object obj) {
                return ((MediaObject) obj).getMediaType().equals(MediaObject.MEDIA_TYPE_VIDEO);
            }
        }) != -1);
    }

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

    /*
        Download Permission
     */
    private boolean hasStoragePermission() {
        if (getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A grant only returns here; the user must start the download again. A denial shows a
        // toast.
        if (requestCode == Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted

            } else {
                // Permission denied
                ActivityUtil.showToast("Download cancelled. It seems that you just denied the permission for downloading the file.", getContext());
            }
        }
    }

    /*
         Remove from saved media alert
     */
    public void initRemoveFromSavedMediaLayout(int position, int leftDiffByRVPadding, int topDiffByStatusBarHeight, boolean isDownload, boolean isAdd) {
        if (getContext() != null) {
            int marginLeft = ViewUtil.getXPositionForSavedMediaPopup(getContext(), leftDiffByRVPadding, isDownload);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlLayoutRemoveSavedMedia.getLayoutParams();
            layoutParams.setMargins(marginLeft, topDiffByStatusBarHeight, 0, 0);
            rlLayoutRemoveSavedMedia.setLayoutParams(layoutParams);

            // Set button tag
            if (isAdd) {
                btn_tooltip_agree.setTag(isDownload ? R.string.add_to_downloads : R.string.add_to_favorites);
            } else {
                btn_tooltip_agree.setTag(isDownload ? R.string.remove_from_downloads : R.string.remove_from_favorites);
            }

            ViewUtil.initRemoveFromSavedMediaTexts(txt_tooltip_title, txt_tooltip_description, btn_tooltip_agree, isDownload, isAdd, false, getContext());

            rlLayoutRemoveSavedMediaContainer.setVisibility(View.VISIBLE);
            // Stored last so the agree button acts on the row that opened this popup.
            tappedMediaItemIndex = position;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Both reload codes refresh only the row that was opened; other codes go to the
            // superclass.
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
     * Replaces the shown data: paging is reset and the adapter cleared first, then totalPage
     * becomes the ceiling of size over PAGE_SIZE. With a page size of 10, 23 items give 2 + 1 = 3
     * pages, 20 give 2, and 0 give 0.
     */
    private void populateRecyclerWithData(ArrayList<MediaObject> arrMediaItems) {
        refreshPaginatedAdapterItems();

        arrSearch = arrMediaItems;

        arrSearchForRecycler = new ArrayList<>();
        totalPage = arrSearch.size() / PaginationListener.PAGE_SIZE + (arrSearch.size() % PaginationListener.PAGE_SIZE > 0 ? 1 : 0);
        Handler mHandler = new Handler();
        // Posted with no delay, so the first page is added on a later pass of the main thread's
        // message loop, after clearData has run.
        mHandler.postDelayed(new UpdateRecyclerRunnableTask(), 0);
    }

    private void updatePaginatedRecycler() {
        Handler mHandler = new Handler();
        // Later pages wait 1500 ms, so the loading row stays visible before the next items replace
        // it.
        mHandler.postDelayed(new UpdateRecyclerRunnableTask(), 1500);
    }

    /**
     * Appends the next page and manages the loading row: it removes the previous one after the
     * first page, adds one while pages remain, and otherwise marks the last page and makes sure
     * the final item is present. With a page size of 10 and 23 items, page 1 adds items 0 to 9
     * plus a loading row, page 2 adds 10 to 19, and page 3 adds 20 to 22 and sets isLastPage.
     * Empty results set isLastPage at once and add nothing.
     */
    public class UpdateRecyclerRunnableTask implements Runnable {
        @Override
        public void run() {
            if (arrSearchForRecycler != null && adapterMediaLibrary != null) {
                if (arrSearch != null && arrSearch.size() > itemCount) {
                    addNext10Items(arrSearch);
                }

                if (currentPage != 1) adapterMediaLibrary.removeLoading();

                if (currentPage < totalPage) {
                    adapterMediaLibrary.addLoading();
                } else {
                    isLastPage = true;
                    if (currentPage == 1) adapterMediaLibrary.removeLoading();
                    if (arrSearchForRecycler.size() > 0) {
                        MediaObject lastItemInList = arrSearchForRecycler.get(arrSearchForRecycler.size() - 1);
                        if (!adapterMediaLibrary.isItemInList(lastItemInList)) {
                            adapterMediaLibrary.addLastItem(lastItemInList);
                        }
                    }
                }
                // Cleared only after the page is added, which lets the listener ask for the next
                // page.
                isLoading = false;
            }
        }
    }

    /**
     * Copies up to PAGE_SIZE items of src, starting at itemCount, into arrSearchForRecycler and
     * advances itemCount. Only that new slice goes to the adapter. Any exception is logged, so a
     * failed page leaves the list as it was.
     */
    private void addNext10Items(ArrayList<MediaObject> src) {
        try {
            int itemFrom = itemCount;
            if (src != null) {
                if (src.size() > itemCount) {
                    if (arrSearchForRecycler == null) arrSearchForRecycler = new ArrayList<>();

                    if ((src.size() - itemCount) >= PaginationListener.PAGE_SIZE) {
                        arrSearchForRecycler.addAll(
                                src.subList(
                                        itemFrom,
                                        itemCount + PaginationListener.PAGE_SIZE)
                        );

                        itemCount += PaginationListener.PAGE_SIZE;
                    } else {
                        arrSearchForRecycler.addAll(
                                src.subList(
                                        itemFrom,
                                        src.size())
                        );

                        // Here src is arrSearch when called from the paging task, so itemCount
                        // ends at the full size.
                        itemCount = arrSearch.size();
                    }
                }
                // subList returns a view of its list, so the slice is copied into a new list
                // before the adapter gets it.
                adapterMediaLibrary.addItems(new ArrayList<>(arrSearchForRecycler.subList(itemFrom, itemCount)));
            }
        } catch (Exception e) {
            Log.d("Exception", Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Must run before new data is loaded, since addNext10Items starts copying at itemCount and the
     * task checks currentPage against totalPage.
     */
    private void refreshPaginatedAdapterItems() {
        itemCount = 0;
        currentPage = 1;
        isLastPage = false;
        if (adapterMediaLibrary != null) adapterMediaLibrary.clearData();
    }

    /**
     * Runs only while attached, since both the toast and the logout need a context and an
     * activity.
     */
    private void logOutUser() {
        if (getContext() != null && getActivity() != null) {
            ActivityUtil.showToast(getResources().getString(R.string.expired_token), getContext());

            Util.performLogout(getContext(), new WeakReference<>(getActivity()));
        }

    }

    /**
     * Rebuilds arrSearch from the unfiltered results; it does nothing before the first successful
     * search. Matches from all selected filters are combined, and an item appears once. A
     * non-video item is tested only against anatomy filters and only by its anatomy list, while a
     * video item is tested against any filter by anatomy, topics and video type. For example, with
     * an anatomy filter and a topic filter selected, a non-video item tagged with that topic is
     * left out.
     */
    private void checkMediaForFilters() {
        if (searchMediaHashMap != null && searchMediaHashMap.size() > 0) {
            arrSearch = new ArrayList<>();
            ArrayList<MediaObject> searchList = searchMediaHashMap.get("search");
            ArrayList<MediaObject> filteredMedia = new ArrayList<>();

            boolean filterSelected = false;
            int filterSelectionCounter = 0;

            //---- SEARCH FILTERING
            for (int i = 0; i < arrFilters.size(); i++) {
                if (arrFilters.get(i).isSelected()) {
                    filterSelectionCounter++;

                    MediaFilterObject mediaFilterObject = arrFilters.get(i);

                    for (int j = 0; j < searchList.size(); j++) {
                        MediaObject itemMediaObject = searchList.get(j);
                        if (mediaFilterObject.getTaxonomy().equals("anatomy") || itemMediaObject.getMediaType().equals(MediaObject.MEDIA_TYPE_VIDEO)) {
                            // Check in anatomy
                            if (itemMediaObject.getListAnatomy() != null && itemMediaObject.getListAnatomy().contains(mediaFilterObject.getId())) {
                                if (!filteredMedia.contains(itemMediaObject)) {
                                    filteredMedia.add(itemMediaObject);
                                }
                            }
                            if (itemMediaObject.getMediaType().equals(MediaObject.MEDIA_TYPE_VIDEO)) {
                                // Check in topic
                                if (itemMediaObject.getListTopics() != null && itemMediaObject.getListTopics().contains(mediaFilterObject.getId())) {
                                    if (!filteredMedia.contains(itemMediaObject)) {
                                        filteredMedia.add(itemMediaObject);
                                    }
                                }
                                // Check in media video type
                                if (itemMediaObject.getMedia_video_type() != null && itemMediaObject.getMedia_video_type().equals(String.valueOf(mediaFilterObject.getId()))) {
                                    if (!filteredMedia.contains(itemMediaObject)) {
                                        filteredMedia.add(itemMediaObject);
                                    }
                                }
                            }
                        }
                    }
                    filterSelected = true;
                }
            }
            if (filterSelected) {
                // With no filter selected, the full result list is shown again.
                arrSearch = filteredMedia;
            } else {
                arrSearch = searchList;
            }
            // For example, two selected filters show "Filter(2)".
            txtFilterCount.setText(filterSelectionCounter == 0 ? "Filter" : String.format("Filter(%s)", filterSelectionCounter));
            txtResultsInfo.setText(arrSearch.size() == 0 ? "No results found" : arrSearch.size() + " results found");
            populateRecyclerWithData(arrSearch);
        }
    }

    /**
     * Deselects every filter and redraws the panel; the results and label change only when the
     * view-items control is pressed.
     */
    private void clearFilters() {
        if (arrFilters != null && arrFilters.size() > 0) {
            for(int i=0; i<arrFilters.size(); i++) {
                arrFilters.get(i).setSelected(false);
            }
            updateFiltersRecycler();
        }
    }
}
