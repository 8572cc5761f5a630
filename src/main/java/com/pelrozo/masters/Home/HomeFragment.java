/*
 * Builds a home screen of four horizontal lists (publication summaries, popular videos, anatomy
 * filters and upcoming events), each backed by a list field that its adapter reads. On view
 * creation the lists get placeholder items and adapters are bound. Home data is then either read
 * from shared preferences or requested from the server, with two preference flags making a second
 * caller poll on a timer instead of starting another request. Video taps drive playback, downloads
 * and favourites, where a tooltip overlay holds the pending action as a string-resource tag on its
 * agree button and the target row in tappedMediaItemIndex. onDestroyView releases the adapters,
 * lists, helpers and timer.
 */
package com.pelrozo.masters.Home;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrozo.masters.Download.DownloadInterface;
import com.pelrozo.masters.Download.DownloadUtil;
import com.pelrozo.masters.Entities.EventObject;
import com.pelrozo.masters.Entities.MediaFilterObject;
import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Entities.MediaObjectManage;
import com.pelrozo.masters.Entities.UserObject;
import com.pelrozo.masters.Events.EventsCoursesFragment;
import com.pelrozo.masters.Home.Anatomy.AnatomyAdapter;
import com.pelrozo.masters.Home.Anatomy.AnatomyInterface;
import com.pelrozo.masters.Home.PopularVideo.MediaItemsAdapter;
import com.pelrozo.masters.Home.PopularVideo.MediaItemsInterface;
import com.pelrozo.masters.Home.PublicationSummary.PublicationSummaryAdapter;
import com.pelrozo.masters.Home.PublicationSummary.PublicationSummaryInterface;
import com.pelrozo.masters.Home.Upcoming.UpcomingEventsAdapter;
import com.pelrozo.masters.Home.Upcoming.UpcomingEventsInterface;
import com.pelrozo.masters.HttpConnections.HomeHttpRequest;
import com.pelrozo.masters.HttpConnections.HomeInterface;
import com.pelrozo.masters.Loading.LoadingFragment;
import com.pelrozo.masters.MediaLibrary.MediaLibrary;
import com.pelrozo.masters.MediaPlayerController.MediaPlayerController;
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
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements HomeInterface, MediaItemsInterface, PublicationSummaryInterface, AnatomyInterface, UpcomingEventsInterface, VimeoExtractorURLInterface, DownloadInterface, View.OnClickListener {

    /**
     * Passed as the tag to ActivityUtil.addFragment when the media library or events screen is
     * opened, and to MediaUtil.onExtractURLVimeo.
     */
    public static final String FRAGMENT_TAG = "HOME";

    /**
     * Root view returned by onCreateView; it is set to null again in onDestroyView.
     */
    private View mLeak;

    // VIMEO
    private VimeoExtractorURLHttp vimeoExtractorURLHttp = null;
    /**
     * Both helpers are created in onViewCreated with this fragment as their callback and set to
     * null in onDestroyView, so their getters return null once the view is gone.
     */
    private DownloadUtil downloadUtil = null;

    /**
     * Replaced with a new instance each time a library or home request starts.
     */
    private HomeHttpRequest requestHomeHttp = null;
    private UserObject user = null;

    private RecyclerView recycleListViewPopularVideos, recyclerViewPublications, recyclerViewAnatomy, recyclerViewUpcomingEvents;

    /**
     * Adapters keep references to these lists, so once the adapters exist the lists are changed in
     * place with clear and addAll rather than reassigned. Only listPopularVideos has an
     * initializer, but addPlaceHoldersObjects replaces all four lists before any adapter is built.
     */
    private ArrayList<MediaObject> listPublicationSummary, listPopularVideos = new ArrayList<>();
    private ArrayList<EventObject> listUpcommingsEvents;
    private ArrayList<MediaFilterObject> listSearchByAnatomy;
    /**
     * Row last opened for playback; onActivityResult refreshes this row when the player returns
     * RELOAD_VIDEOS.
     */
    private int selectedIndexToPlay = 0;

    private PublicationSummaryAdapter adapterPublicationSummary;
    private AnatomyAdapter adapterAnatomy;
    private MediaItemsAdapter adapterPopularVideos;
    private UpcomingEventsAdapter adapterUpcomingEvents;

    private LoadingFragment loadingFragment;

    RelativeLayout rlLayoutRemoveSavedMediaContainer, rlLayoutRemoveSavedMedia, rlLayoutMessageContainer;
    RelativeLayout rlLayoutMemoryFullContainer, rlLayoutMemoryFull;
    Button btn_tooltip_agree, btn_tooltip_cancel, btn_tooltip_memory_full_ok;
    TextView txt_tooltip_title, txt_tooltip_description;
    /**
     * Row targeted by the tooltip's agree button; -1 means no row has been chosen, and onClick
     * then only hides the tooltip.
     */
    int tappedMediaItemIndex = -1;
    /**
     * Retry timer set by getHomePageInfo while another home request is still running.
     */
    CountDownTimer mTimer = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment framework attaches the
        // returned view itself.
        mLeak = inflater.inflate(R.layout.fragment_home, container, false);
        return mLeak;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to this screen from another fragment logs the screen
        // again.
        AnalyticsEvents.logScreenNameEvent("Home", "MainActivity", new WeakReference<Context>(getContext()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews runs first because it creates the lists and adapters and may fill them
        // synchronously from saved data. The tooltip views and the download helpers are set up
        // afterwards and are only used by later taps and callbacks.
        initViews(view);
        initLayoutRemoveSavedMedia(view);
        initMemoryFull(view);
        setVimeoExtractorURLHttp(new VimeoExtractorURLHttp(this));
        setDownloadUtil(new DownloadUtil(this));

        // Ask For Storage Permission
        hasStoragePermission();
    }

    @Override
    public void onDestroyView() {
        // Adapters are emptied and dropped here, but the lists are only emptied. A late callback
        // therefore sees an empty list instead of null. For example, onDownloadComplete for row 2
        // finds size 0, which is not greater than 2, and skips the adapter.
        super.onDestroyView();

        // AVOID MEMORY LEAK
        if (adapterPublicationSummary != null) {
            adapterPublicationSummary.clear();
            adapterPublicationSummary = null;
        }

        if (adapterAnatomy != null) {
            adapterAnatomy.clear();
            adapterAnatomy = null;
        }

        if (adapterPopularVideos != null) {
            adapterPopularVideos.clear();
            adapterPopularVideos = null;
        }

        if (adapterUpcomingEvents != null) {
            adapterUpcomingEvents.clear();
            adapterUpcomingEvents = null;
        }

        if (listPublicationSummary != null) {
            listPublicationSummary.clear();
        }

        if (listUpcommingsEvents != null) {
            listUpcommingsEvents.clear();
        }

        if (listSearchByAnatomy != null) {
            listSearchByAnatomy.clear();
        }

        if (listPopularVideos != null) {
            listPopularVideos.clear();
        }

        // The adapter is detached from each RecyclerView before the reference to the view is
        // dropped.
        if (recycleListViewPopularVideos != null) {
            recycleListViewPopularVideos.setAdapter(null);
            recycleListViewPopularVideos = null;
        }

        if (recyclerViewPublications != null) {
            recyclerViewPublications.setAdapter(null);
            recyclerViewPublications = null;
        }

        if (recyclerViewAnatomy != null) {
            recyclerViewAnatomy.setAdapter(null);
            recyclerViewAnatomy = null;
        }

        if (recyclerViewUpcomingEvents != null) {
            recyclerViewUpcomingEvents.setAdapter(null);
            recyclerViewUpcomingEvents = null;
        }

        if (user != null) {
            user = null;
        }

        // Clear VimeoExtractorURLHttp
        if (vimeoExtractorURLHttp != null) {
            vimeoExtractorURLHttp.clear(this);
            vimeoExtractorURLHttp = null;
        }

        // Clear DownloadUtil
        if (downloadUtil != null) {
            downloadUtil.clear();
            downloadUtil = null;
        }

        // These buttons are not null-checked, so this relies on onViewCreated having run
        // initLayoutRemoveSavedMedia and initMemoryFull.
        btn_tooltip_agree.setOnClickListener(null);
        btn_tooltip_cancel.setOnClickListener(null);
        btn_tooltip_memory_full_ok.setOnClickListener(null);

        // Cancelling stops a pending retry from calling getHomePageInfo after the view is gone.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        // AVOID MEMORY LEAK
        if (loadingFragment != null) {
            // Only the reference is dropped; the loading view is dismissed in
            // getDataFromSharedPrefs.
            loadingFragment = null;
        }

        mLeak = null;
    }

    @Override
    public void onClick(View v) {
        // The three tooltip buttons registered in initLayoutRemoveSavedMedia and initMemoryFull
        // all route here by view id.
        switch (v.getId()) {
            case R.id.btn_tooltip_ok:
                rlLayoutMemoryFullContainer.setVisibility(View.GONE);
                break;
            case R.id.btn_tooltip_cancel:
                rlLayoutRemoveSavedMediaContainer.setVisibility(View.GONE);
                break;
            case R.id.btn_tooltip_agree:
                // The agree button's tag is the Integer string-resource id set by
                // initRemoveFromSavedMediaLayout, and equals compares it with the boxed resource
                // id. For example, tapping download on an undownloaded row 2 while the add popup
                // is enabled tags add_to_downloads with index 2, so agreeing looks up item 2 and
                // starts its download.
                if (tappedMediaItemIndex != -1 && getContext() != null) {
                    if (btn_tooltip_agree.getTag().equals(R.string.remove_from_downloads)) {
                        MediaUtil.removeFromDownloads(new WeakReference<Context>(getContext()), adapterPopularVideos, listPopularVideos, tappedMediaItemIndex);
                    } else if (btn_tooltip_agree.getTag().equals(R.string.remove_from_favorites)) {
                        MediaUtil.addToFavorites(new WeakReference<Context>(getContext()), adapterPopularVideos, listPopularVideos, tappedMediaItemIndex);
                    } else if (btn_tooltip_agree.getTag().equals(R.string.add_to_downloads)) {
                        MediaObject item = MediaObjectManage.getMediaObject(new WeakReference<Context>(getContext()), listPopularVideos, tappedMediaItemIndex);
                        MediaUtil.downloadMedia(getVimeoExtractorURLHttp(), getDownloadUtil(), getContext(), item, tappedMediaItemIndex);
                    } else if (btn_tooltip_agree.getTag().equals(R.string.add_to_favorites)) {
                        MediaUtil.addToFavorites(new WeakReference<Context>(getContext()), adapterPopularVideos, listPopularVideos, tappedMediaItemIndex);
                    }
                }
                // The tooltip is hidden whichever branch ran, including when no row was chosen or
                // the context is gone.
                rlLayoutRemoveSavedMediaContainer.setVisibility(View.GONE);
                break;
        }
    }

    private void getDataFromSharedPrefs() {
        // A home response can arrive after onDestroyView nulled the adapters while the fragment
        // stays attached on the back stack. The data stays saved for the next view.
        if (getContext() != null && getView() != null) {
            // A null result leaves the current contents, such as the placeholders, in place.
            ArrayList<MediaObject> list = SharedPreferencesUtil.getMediaFromSharedPrefs(getContext(), "HOME_PUBLICATIONS_SUMMARIES");

            if (list != null) {
                listPublicationSummary.clear();
                listPublicationSummary.addAll(list);
                list.clear();
                // An empty MediaObject is appended after the saved items, so 5 saved summaries
                // give the adapter 6 entries.
                listPublicationSummary.add(new MediaObject());
                adapterPublicationSummary.notifyDataSetChanged();
            }

            list = SharedPreferencesUtil.getMediaFromSharedPrefs(getContext(), "HOME_VIDEOS");

            if (list != null) {
                listPopularVideos.clear();
                listPopularVideos.addAll(list);
                list.clear();
                listPopularVideos.add(new MediaObject());
                adapterPopularVideos.notifyDataSetChanged();
            }

            ArrayList<EventObject> eventList = SharedPreferencesUtil.getEventsFromSharedPrefs(getContext());
            // Unlike the other lists, events are cleared before the null check. When no events are
            // saved, the placeholders are removed and the list stays empty.
            listUpcommingsEvents.clear();

            if (eventList != null) {
                listUpcommingsEvents.addAll(eventList);
                eventList.clear();
                listUpcommingsEvents.add(new EventObject());
            }

            adapterUpcomingEvents.notifyDataSetChanged();

            ArrayList<MediaFilterObject> listObject = SharedPreferencesUtil.getMediaFilterObjectFromSharedPrefs(getContext(), "anatomy");

            // Anatomy filters get no trailing empty entry, unlike the other three lists.
            if (listObject != null) {
                listSearchByAnatomy.clear();
                listSearchByAnatomy.addAll(listObject);
                listObject.clear();
                adapterAnatomy.notifyDataSetChanged();
            }
        }

        // Runs outside the view guard, so the loading view is dismissed even when the data was not
        // applied. After onDestroyView the reference is null and this step is skipped.
        if (loadingFragment != null) {
            loadingFragment = ActivityUtil.dismissLoading(loadingFragment, this.getFragmentManager());
        }
    }

    private void initViews(View view) {
        recyclerViewPublications = view.findViewById(R.id.recycler_publications);
        recycleListViewPopularVideos = view.findViewById(R.id.recycler_videos);
        recyclerViewAnatomy = view.findViewById(R.id.recycler_view_anatomy);
        recyclerViewUpcomingEvents = view.findViewById(R.id.recycler_upcoming);

        // Placeholders must exist before the populate calls, because each adapter is built around
        // the list present at that moment.
        addPlaceHoldersObjects();

        populateRecyclerPublicationSummary();
        populateRecyclerVideos();
        populateRecyclerAnatomy();
        populateRecyclerUpcomingEvents();

        // GET ACCOUNT INFO
        user = SharedPreferencesUtil.getAccountInfo(getContext());

        // SYNCHRONISE MEDIA LIBRARY API CALL HERE.
        if (user != null && StringUtil.stringIsNotEmpty(user.getToken()) && StringUtil.stringIsNotEmpty(user.getEmail()) && !SharedPreferencesUtil.isAPISavedIntoSharedPrefs(getContext(), "APP_MEDIA_LIBRARY_API_CALL")) {
            // The library request starts only for an account with a token and email whose library
            // flag is not yet saved; the response arrives in onGetLibraryResponse.
            requestHomeHttp = new HomeHttpRequest(this);
            requestHomeHttp.getLibrary(user.getUsername(), user.getToken(), getContext());
        }

        // DISPLAY LOADING
        displayLoading();

        // Loading is shown before getHomePageInfo because that call may read saved data at once,
        // and getDataFromSharedPrefs dismisses the loading view.
        getHomePageInfo();
    }

    private void initLayoutRemoveSavedMedia(View view) {
        rlLayoutRemoveSavedMediaContainer = view.findViewById(R.id.rlLayoutRemoveSavedMediaContainer);
        // Both overlays start hidden and are shown only by the download and favourite taps or by a
        // full-storage download error.
        rlLayoutRemoveSavedMediaContainer.setVisibility(View.GONE);
        rlLayoutRemoveSavedMedia = view.findViewById(R.id.rlLayoutRemoveSavedMedia);
        rlLayoutMessageContainer = view.findViewById(R.id.rlLayoutMessageContainer);
        txt_tooltip_title = view.findViewById(R.id.txt_tooltip_title);
        txt_tooltip_description = view.findViewById(R.id.txt_tooltip_description);
        btn_tooltip_agree = view.findViewById(R.id.btn_tooltip_agree);
        btn_tooltip_cancel = view.findViewById(R.id.btn_tooltip_cancel);
        btn_tooltip_agree.setOnClickListener(this);
        btn_tooltip_cancel.setOnClickListener(this);
    }

    private void initMemoryFull(View view) {
        rlLayoutMemoryFullContainer = view.findViewById(R.id.rlLayoutMemoryFullContainer);
        rlLayoutMemoryFullContainer.setVisibility(View.GONE);
        rlLayoutMemoryFull = view.findViewById(R.id.rlLayoutMemoryFull);
        btn_tooltip_memory_full_ok = view.findViewById(R.id.btn_tooltip_ok);
        btn_tooltip_memory_full_ok.setOnClickListener(this);
    }

    /**
     * Resolves one of three states. With neither flag set, it sets the start flag and requests the
     * home data. With the start flag set but no saved flag, it polls every 2.5 seconds. With the
     * saved flag set, it reads the stored data. The account is read again each time, so a missing
     * token or email on any retry logs the user out.
     */
    private void getHomePageInfo() {
        if (getContext() != null) {
            Boolean isSavedApi = SharedPreferencesUtil.isAPISavedIntoSharedPrefs(getContext(), "APP_HOME_API_CALLING");
            user = SharedPreferencesUtil.getAccountInfo(getContext());

            if (user == null || !StringUtil.stringIsNotEmpty(user.getToken()) || !StringUtil.stringIsNotEmpty(user.getEmail())) {
                logOutUser();
            } else {
                if (!isSavedApi) {
                    // A home call is already running: check again later
                    if (SharedPreferencesUtil.isAPISavedIntoSharedPrefs(getContext(), "APP_START_HOME_API_CALL")) {
                        // Total 2500 ms with a 1000 ms tick interval; only onFinish does work.
                        // Each retry stores a new timer in mTimer, and polling repeats until the
                        // saved flag is true.
                        mTimer = new CountDownTimer(2500, 1000) {

                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {
                                getHomePageInfo();
                            }
                        };

                        mTimer.start();
                    } else {
                        // The start flag is set before the request is sent, so any call made while
                        // it is running takes the polling branch.
                        SharedPreferencesUtil.updateApiSavedIntoSharedPrefs(getContext(), "APP_START_HOME_API_CALL", true);
                        // initViews creates the request only for a library call, so it may not
                        // exist yet.
                        requestHomeHttp = new HomeHttpRequest(this);
                        requestHomeHttp.getHome(user.getUsername(), user.getToken(), getContext());
                    }
                } else {
                    getDataFromSharedPrefs();
                }
            }
        }
    }

    /**
     * The placeholder counts are 3 publications, 3 videos, 2 events and 2 anatomy filters. Each
     * list except anatomy repeats one shared instance, so a change to that object shows in every
     * row that shares it. The video placeholder's id is -2.
     */
    private void addPlaceHoldersObjects() {
        MediaObject publication = new MediaObject();

        MediaObject video = new MediaObject();
        video.setId(-2);

        EventObject event = new EventObject();

        listPublicationSummary = new ArrayList<>(Arrays.asList(publication, publication, publication));
        listPopularVideos = new ArrayList<>(Arrays.asList(video, video, video));
        listUpcommingsEvents = new ArrayList<>(Arrays.asList(event, event));
        listSearchByAnatomy = new ArrayList<>(Arrays.asList(new MediaFilterObject(), new MediaFilterObject()));
    }

    // GETTERS AND SETTERS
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
     * An existing adapter is reused; after onDestroyView the adapter is null, so a new view gets a
     * new adapter around the current list. Each of the four populate methods binds a horizontal
     * LinearLayoutManager.
     */
    private void populateRecyclerPublicationSummary() {
        if (recyclerViewPublications != null) {
            if (adapterPublicationSummary == null) {
                adapterPublicationSummary = new PublicationSummaryAdapter(listPublicationSummary, this);
            }

            recyclerViewPublications.setAdapter(adapterPublicationSummary);
            recyclerViewPublications.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            recyclerViewPublications.setNestedScrollingEnabled(true);
        }
    }

    private void populateRecyclerVideos() {
        if (recycleListViewPopularVideos != null) {
            if (adapterPopularVideos == null) {
                adapterPopularVideos = new MediaItemsAdapter(listPopularVideos, this, false);
            }

            recycleListViewPopularVideos.setAdapter(adapterPopularVideos);
            recycleListViewPopularVideos.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            recycleListViewPopularVideos.setNestedScrollingEnabled(true);
        }
    }

    private void populateRecyclerUpcomingEvents() {
        if (recyclerViewUpcomingEvents != null) {
            if (adapterUpcomingEvents == null) {
                adapterUpcomingEvents = new UpcomingEventsAdapter(listUpcommingsEvents, this);
            }

            recyclerViewUpcomingEvents.setAdapter(adapterUpcomingEvents);
            recyclerViewUpcomingEvents.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            recyclerViewUpcomingEvents.setNestedScrollingEnabled(true);
        }
    }

    private void populateRecyclerAnatomy() {
        if (recyclerViewAnatomy != null) {
            if (adapterAnatomy == null) {
                adapterAnatomy = new AnatomyAdapter(listSearchByAnatomy, this);
            }

            recyclerViewAnatomy.setAdapter(adapterAnatomy);
            recyclerViewAnatomy.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            recyclerViewAnatomy.setNestedScrollingEnabled(true);
        }
    }


    /**
     * Returns true below API 23 or without a context. Otherwise it requests the permission and
     * returns false when the permission is missing. The request does not block, and the answer
     * arrives in onRequestPermissionsResult.
     */
    private boolean hasStoragePermission() {
        if (getContext() != null && Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a denial or an empty result is reported. A grant is silent, and nothing here
        // resumes a download that was waiting for it.
        if (requestCode == Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            ActivityUtil.showToast("Download cancelled. It seems that you just denied the permission for downloading the file.", getContext());
        }
    }

    /**
     * The parser returns -1 for an error toast, 0 to log out, or 1 when the data was stored. Any
     * other value is ignored.
     */
    @Override
    public void onGetHomeResponse(JSONObject response) {
        int type = UtilHttpResponse.parseHomeResponse(response, new WeakReference<Context>(getContext()));

        if (type == -1) {
            ActivityUtil.showToast("Error", getContext());
        } else if (type == 0) {
            logOutUser();
        } else if (type == 1) {
            // Mark home data as saved in shared prefs.
            SharedPreferencesUtil.updateApiSavedIntoSharedPrefs(getContext(), "APP_HOME_API_CALLING", true);
            getDataFromSharedPrefs();
        }
    }

    /**
     * Requires both a context and an activity; without them no toast is shown and no logout
     * happens.
     */
    private void logOutUser() {
        if (getContext() != null && getActivity() != null) {
            ActivityUtil.showToast(getResources().getString(R.string.expired_token), getContext());
            Util.performLogout(getContext(), new WeakReference<Activity>(getActivity()));
        }
    }

    @Override
    public void onGetLibraryResponse(JSONObject response) {
        // Only code 0 is acted on, by logging out; the returned map is not used here.
        Pair<Integer, HashMap<String, Object>> result = UtilHttpResponse.parseMediaResponse(response, new WeakReference<Context>(getContext()));

        if (result.first == 0) {
            logOutUser();
        }
    }

    @Override
    public void onMediaItemClicked(int position) {
        // The size check keeps a stale position from indexing past the list, for example after
        // onDestroyView emptied it.
        if (getContext() != null && listPopularVideos != null && listPopularVideos.size() > position && listPopularVideos.get(position) != null) {
            selectedIndexToPlay = position;
            MediaObject item = MediaObjectManage.getMediaObject(new WeakReference<Context>(getContext()), listPopularVideos, position);

            // Items without a media type are not opened.
            if (item.getMediaType() != null) {
                MediaUtil.displayMediaObjectSelected(new WeakReference<Context>(getContext()), new WeakReference<>(getActivity()), getVimeoExtractorURLHttp(), this, item);
            }
        }
    }

    @Override
    public void onDownloadClicked(int position, int x, int y) {
        // A downloaded item opens the remove tooltip. An undownloaded item opens the add tooltip
        // when Util.showAddPopup is true, and otherwise starts the download straight away.
        if (getContext() != null && listPopularVideos != null && listPopularVideos.get(position) != null) {
            MediaObject object = MediaObjectManage.getMediaObject(new WeakReference<Context>(getContext()), listPopularVideos, position);
            if (object.isDownloaded()) {
                initRemoveFromSavedMediaLayout(position, x, y, true, false);
            } else {
                if (Util.showAddPopup(getContext())) {
                    initRemoveFromSavedMediaLayout(position, x, y, true, true);
                } else {
                    MediaUtil.downloadMedia(getVimeoExtractorURLHttp(), getDownloadUtil(), getContext(), object, position);
                }
            }
        }
    }

    @Override
    public void onFavoriteClicked(int position, int x, int y) {
        // This mirrors onDownloadClicked with the favourite state. A direct save refreshes only
        // the tapped row.
        if (getContext() != null && listPopularVideos != null && listPopularVideos.get(position) != null) {
            MediaObject object = MediaObjectManage.getMediaObject(new WeakReference<Context>(getContext()), listPopularVideos, position);
            if (object.isFavorite()) {
                initRemoveFromSavedMediaLayout(position, x, y, false, false);
            } else {
                if (Util.showAddPopup(getContext())) {
                    initRemoveFromSavedMediaLayout(position, x, y, false, true);
                } else {
                    MediaObjectManage.saveToFavourite(new WeakReference<Context>(getContext()), object);
                    adapterPopularVideos.notifyItemChanged(position);
                }
            }
        }
    }

    @Override
    public void onExtendDownloadClicked(int position, int x, int y) {

    }

    @Override
    public void onViewMoreClicked() {
        AnalyticsEvents.logAnalyticsEventSelectContent(null, "More Videos", new WeakReference<Context>(getContext()));
        // Index 0 is passed as SELECTED_MEDIA_TYPE, while onViewMorePublicationSummariesClicked
        // passes 1.
        openMediaLibrary(0);
    }

    @Override
    public void onPublicationSummaryClicked(int position) {
        MediaObject publicationSummary = listPublicationSummary.get(position);

        // Items with id -1 do not open the summary screen.
        if (publicationSummary != null && publicationSummary.getId() != -1) {
            AnalyticsEvents.logAnalyticsEventSelectContent(publicationSummary, "Publications Summaries", new WeakReference<Context>(getContext()));
            PublicationSummaryFragment fragment = new PublicationSummaryFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("MEDIA_NEWS_OBJ", publicationSummary);
            fragment.setArguments(bundle);
            ActivityUtil.addFragment(new WeakReference<>(getActivity()), fragment, "MEDIA_LIBRARY", "PublicationSummaryFragment");
        }
    }

    @Override
    public void onViewMorePublicationSummariesClicked() {
        AnalyticsEvents.logAnalyticsEventSelectContent(null, "More News", new WeakReference<Context>(getContext()));
        openMediaLibrary(1);
    }

    @Override
    public void onAnatomyItemClicked(int position) {
        // The tapped filter's id is passed to the media library, which is added with a null first
        // tag, unlike openMediaLibrary.
        AnalyticsEvents.logAnalyticsEventSelectContent(null, listSearchByAnatomy.get(position).getName(), new WeakReference<Context>(getContext()));
        MediaLibrary mediaLibrary = new MediaLibrary();
        Bundle bundle = new Bundle();
        bundle.putInt("filterIdFromHomePage", listSearchByAnatomy.get(position).getId());
        mediaLibrary.setArguments(bundle);
        ActivityUtil.addFragment(new WeakReference<>(getActivity()), mediaLibrary, null, "MEDIA_LIBRARY");
    }

    @Override
    public void onExtractURLVimeo(boolean success, MediaObject mediaObject) {
        // The whole playback step after URL extraction is delegated, with this fragment's tag and
        // weak references to the context and activity.
        MediaUtil.onExtractURLVimeo(this, FRAGMENT_TAG, new WeakReference<Context>(getContext()), new WeakReference<>(getActivity()), success, mediaObject);
    }

    @Override
    public void onExtractURLVimeoForDownload(boolean success, String videoURL, int position, MediaObject item) {
        // Storage permission is checked again here, because the earlier prompt may have been
        // denied. A missing permission triggers a new request plus a toast rather than a download.
        if (getContext() != null) {
            if (success && StringUtil.stringIsNotEmpty(videoURL)) {
                if (hasStoragePermission()) {
                    getDownloadUtil().downloadFile(item, videoURL, position, getContext());
                } else {
                    ActivityUtil.showToast("You need to allow storage permission", getContext());
                }
            } else {
                ActivityUtil.showToast("Video is private and cannot be downloaded!", getContext());
            }
        }
    }

    @Override
    public void onDownloadComplete(JSONObject response, int position) {
        // Success with a DOWNLOAD_PATH refreshes the row. The message "not enough storage space"
        // opens the full-storage overlay only when it is not already shown. Any other non-empty
        // message becomes an alert, and a failure without a message shows nothing.
        if (response != null) {
            try {
                if (response.has("DOWNLOAD_SUCCESSFULLY")) {
                    if (response.getBoolean("DOWNLOAD_SUCCESSFULLY") && response.has("DOWNLOAD_PATH")) {
                        if (listPopularVideos != null && listPopularVideos.size() > position) {
                            adapterPopularVideos.notifyItemChanged(position);
                        }
                    } else {
                        if (response.has("DOWNLOAD_ERROR_MESSAGE") && response.get("DOWNLOAD_ERROR_MESSAGE") instanceof String && StringUtil.stringIsNotEmpty(response.getString("DOWNLOAD_ERROR_MESSAGE"))) {
                            if (response.getString("DOWNLOAD_ERROR_MESSAGE").equals("not enough storage space")) {
                                if (rlLayoutMemoryFullContainer.getVisibility() == View.GONE) {
                                    ViewUtil.initMemoryFullLayout(new WeakReference<Context>(getContext()), rlLayoutMemoryFull, rlLayoutMemoryFullContainer, listPopularVideos, recycleListViewPopularVideos, position);
                                }
                            } else {
                                ActivityUtil.displayAlert("Error", response.getString("DOWNLOAD_ERROR_MESSAGE"), new WeakReference<Context>(getContext()));
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                ActivityUtil.displayAlert("Error", "Error while downloading", new WeakReference<Context>(getContext()));
                e.printStackTrace();
            }
        } else {
            ActivityUtil.showToast("Error while downloading..", getContext());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When returning from the player, only the row that was played is refreshed.
        if (requestCode == MediaPlayerController.RELOAD_VIDEOS) {
            adapterPopularVideos.notifyItemChanged(selectedIndexToPlay);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onViewMoreUpcomingClicked() {
        AnalyticsEvents.logAnalyticsEventSelectContent(null, "More Events", new WeakReference<Context>(getContext()));
        EventsCoursesFragment fragment = new EventsCoursesFragment();
        // The events screen is added under this fragment's tag.
        ActivityUtil.addFragment(new WeakReference<>(getActivity()), fragment, FRAGMENT_TAG, "EVENTS_AND_COURSES");
    }

    /**
     * The index becomes SELECTED_MEDIA_TYPE for the library: 0 from the video list, 1 from the
     * publication list.
     */
    private void openMediaLibrary(int index) {
        MediaLibrary mediaLibrary = new MediaLibrary();
        Bundle bundle = new Bundle();
        bundle.putInt("SELECTED_MEDIA_TYPE", index);
        mediaLibrary.setArguments(bundle);
        ActivityUtil.addFragment(new WeakReference<>(getActivity()), mediaLibrary, FRAGMENT_TAG, "MEDIA_LIBRARY");
    }

    public void initRemoveFromSavedMediaLayout(int itemIndex, int x, int y, boolean isDownload, boolean isAdd) {
        if (getContext() != null) {
            // The left margin centres a 270dp-wide tooltip: at 1080 px screen width and 3x
            // density, (1080 - 810) / 2 gives 135. The top margin places the tooltip 33dp above
            // the tap's y. The x parameter is not used.
            int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels - getContext().getResources().getDimension(R.dimen.dimen_270dp)) / 2;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlLayoutRemoveSavedMedia.getLayoutParams();
            params.setMargins(width, y - (int) getContext().getResources().getDimension(R.dimen.dimen_33dp), 0, 0);
            rlLayoutRemoveSavedMedia.setLayoutParams(params);
            rlLayoutRemoveSavedMedia.setBackgroundColor(Color.TRANSPARENT);
            rlLayoutMessageContainer.setElevation(getContext().getResources().getDimension(R.dimen.dimen_1dp));

            // The tag encodes both flags: download or favourite, and add or remove. onClick reads
            // it back to choose the action.
            if (isAdd) {
                btn_tooltip_agree.setTag((isDownload) ? R.string.add_to_downloads : R.string.add_to_favorites);
            } else {
                btn_tooltip_agree.setTag((isDownload) ? R.string.remove_from_downloads : R.string.remove_from_favorites);
            }

            ViewUtil.initRemoveFromSavedMediaTexts(txt_tooltip_title, txt_tooltip_description, btn_tooltip_agree, isDownload, isAdd, false, getContext());
            rlLayoutRemoveSavedMediaContainer.setVisibility(View.VISIBLE);
            // The row is stored only after the tooltip is visible, and only when a context exists.
            tappedMediaItemIndex = itemIndex;
        }
    }

    // DISPLAY LOADING
    private void displayLoading() {
        // Without a fragment manager, no loading view is shown and loadingFragment stays as it
        // was.
        if (this.getFragmentManager() != null) {
            loadingFragment = ActivityUtil.displayLoading(this.getFragmentManager());
        }
    }
}
