/*
 * Shows a screen with two horizontal lists: upcoming symposium events fetched from the server by
 * an AsyncTask, and previous symposia read from a cached media library map, using the list stored
 * under the "webtv_type" preference. Download and favorite taps on a previous item either act at
 * once or open a confirm tooltip. The tooltip's agree button tag records the pending action and
 * tappedMediaItemIndex records the item. Downloads go through VimeoExtractorURLHttp and
 * DownloadUtil, both created with this fragment as their callback, so results come back to
 * onExtractURLVimeoForDownload and onDownloadComplete. Views must be found before the recyclers
 * are populated, and the adapters must exist before the fetch callbacks update them.
 */
package com.pelrozo.masters.WebTV;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrozo.masters.Download.DownloadInterface;
import com.pelrozo.masters.Download.DownloadUtil;
import com.pelrozo.masters.Entities.EventObject;
import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Entities.MediaObjectManage;
import com.pelrozo.masters.Entities.UserObject;
import com.pelrozo.masters.Home.PopularVideo.MediaItemsAdapter;
import com.pelrozo.masters.Home.PopularVideo.MediaItemsInterface;
import com.pelrozo.masters.HttpConnections.EventsAndCoursesHttpRequest;
import com.pelrozo.masters.HttpConnections.EventsInterface;
import com.pelrozo.masters.Loading.LoadingFragment;
import com.pelrozo.masters.MediaPlayerController.MediaPlayerController;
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
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own buttons, the upcoming-events HTTP task, the media item adapter,
 * the Vimeo extractor and the download helper, so every async result lands in one of the
 * overridden callbacks below.
 */
public class WebTVFragment extends Fragment implements View.OnClickListener, EventsInterface, MediaItemsInterface, VimeoExtractorURLInterface, DownloadInterface {

    /**
     * Built over the same list object as arrPreviousSymp, so clearing and refilling that list in
     * place changes what this adapter shows.
     */
    MediaItemsAdapter adapterMediaItems;
    /**
     * Backing list for the previous symposia row; the positions passed to the adapter callbacks
     * index into it.
     */
    ArrayList<MediaObject> arrPreviousSymp = new ArrayList<>();
    /**
     * Non-null while the loading overlay is shown, which keeps displayLoading from adding a second
     * one; onPostExecuteResponse stores whatever dismissLoading returns.
     */
    LoadingFragment loadingFragment;
    public static final String FRAGMENT_TAG = "WEB_TV";
    TextView txtHeaderTitle, txtUpcomingSympDescription;

    ImageView imgBack;
    UpcomingSymposiumAdapter adapterUpcomingSymp;
    RelativeLayout rlUpcomingSymposium, rlPreviousSymposia;
    RecyclerView rvPreviousSymposia, rvUpcomingSymposium;


    //Remove from saved media tooltip
    RelativeLayout rlLayoutRemoveSavedMediaContainer, rlLayoutMessageContainer,
            rlLayoutRemoveSavedMedia;
    TextView txt_tooltip_title, txt_tooltip_description;
    Button btn_tooltip_agree, btn_tooltip_cancel;

    //Memory Full
    RelativeLayout rlLayoutMemoryFullContainer, rlLayoutMemoryFulL;
    Button btn_tooltip_memory_full_ok;

    /**
     * -1 means no item is selected. onMediaItemClicked and initRemoveFromSavedMediaLayout set it;
     * the agree button and onActivityResult read it.
     */
    int tappedMediaItemIndex = -1;


    /**
     * Stays null until the end of onViewCreated; the getter below returns it as is.
     */
    private VimeoExtractorURLHttp vimeoExtractorURLHttp = null;
    private DownloadUtil downloadUtil = null;
    /**
     * Pending retry for reading the media library cache; getPreviousSymposia replaces it on each
     * retry, so it always holds the newest timer for onDestroyView to cancel.
     */
    private CountDownTimer countDownTimer;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is also kept in mLeak, which onDestroyView clears.
        mLeak = inflater.inflate(R.layout.fragment_web_tv, container, false);
        return mLeak;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 1. Init views
        initViews(view);
        initLayoutRemoveSavedMedia(view); //Init tooltip remove from saved media
        initMemoryFull(view); //Init memory full

        // 2. Populate Recycler
        populateUpcomingSymposiumRecycler();
        // Both populate methods skip their work if the recycler field is null, so they must run
        // after initViews. They also create the adapters that getPreviousSymposia and
        // onPostExecuteResponse later update.
        populatePreviousSymposiaRecycler();



        // 3. Fetch upcoming symposium
        getUpcomingSymposium();
        //Fetch Previous Synposia
        getPreviousSymposia();

        // Taps that reach downloadMedia or displayMediaObjectSelected use these instances, which
        // are created only at this point.
        setVimeoExtractorURLHttp(new VimeoExtractorURLHttp(this));
        setDownloadUtil(new DownloadUtil(this));

    }



    @Override
    public void onResume() {
        super.onResume();

        // Track screen view
        AnalyticsEvents.logScreenNameEvent("WEBTV", "MainActivity", new WeakReference<Context>(getContext()));
    }


    private void initViews(View view) {

        imgBack = view.findViewById(R.id.img_back);
        imgBack.setOnClickListener(this);

        txtHeaderTitle = view.findViewById(R.id.txtHeaderTitle);

        txtHeaderTitle.setText(R.string.webtv);

        txtUpcomingSympDescription = view.findViewById(R.id.txtUpcomingSympDescription);


        // The description text comes from the "webtv_description" preference, not from the layout.
        final String upcomingSymposiumDescription = SharedPreferencesUtil.getValueFromSharedPref(getContext(), "webtv_description");
        txtUpcomingSympDescription.setText(upcomingSymposiumDescription);

        rvUpcomingSymposium = view.findViewById(R.id.rvUpcomingSymposium);
        rvPreviousSymposia = view.findViewById(R.id.rvPreviousSymposia);

        rlUpcomingSymposium = view.findViewById(R.id.rlUpcomingSymposium);
        rlPreviousSymposia = view.findViewById(R.id.rlPreviousSymposia);


    }


    /**
     * Initialise views for tooltip saved media which is displayed to user when user taps on the fav/download button of a media item which is saved by the user in the app
     *
     * @param rootView
     */
    private void initLayoutRemoveSavedMedia(View rootView) {

        rlLayoutRemoveSavedMediaContainer = rootView.findViewById(R.id.rlLayoutRemoveSavedMediaContainer);
        // Starts hidden; only initRemoveFromSavedMediaLayout makes it visible.
        rlLayoutRemoveSavedMediaContainer.setVisibility(View.GONE);

        rlLayoutRemoveSavedMedia = rootView.findViewById(R.id.rlLayoutRemoveSavedMedia);

        rlLayoutMessageContainer = rootView.findViewById(R.id.rlLayoutMessageContainer);

        txt_tooltip_title = rootView.findViewById(R.id.txt_tooltip_title);
        txt_tooltip_description = rootView.findViewById(R.id.txt_tooltip_description);

        btn_tooltip_agree = rootView.findViewById(R.id.btn_tooltip_agree);
        btn_tooltip_cancel = rootView.findViewById(R.id.btn_tooltip_cancel);
        btn_tooltip_agree.setOnClickListener(this);
        btn_tooltip_cancel.setOnClickListener(this);
    }


    private void initMemoryFull(View rootView) {
        rlLayoutMemoryFullContainer = rootView.findViewById(R.id.rlLayoutMemoryFullContainer);
        // Starts hidden; onDownloadComplete asks ViewUtil to show it when storage runs out.
        rlLayoutMemoryFullContainer.setVisibility(View.GONE);

        rlLayoutMemoryFulL = rootView.findViewById(R.id.rlLayoutMemoryFull);

        btn_tooltip_memory_full_ok = rootView.findViewById(R.id.btn_tooltip_ok);
        btn_tooltip_memory_full_ok.setOnClickListener(this);
    }


    /**
     * Detaches listeners, empties the adapters, cancels a pending cache retry and drops view
     * references so nothing keeps the destroyed view alive. A later onViewCreated builds new
     * adapters because these are set to null, and starts the retry again if it is still needed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        imgBack.setOnClickListener(null);
        btn_tooltip_agree.setOnClickListener(null);
        btn_tooltip_cancel.setOnClickListener(null);

        if (adapterMediaItems != null) {
            adapterMediaItems.clear();
            adapterMediaItems = null;
        }
        if (adapterUpcomingSymp != null) {
            adapterUpcomingSymp.clear();
            adapterUpcomingSymp = null;
        }

        if (rvPreviousSymposia != null) {
            rvPreviousSymposia = null;
        }

        if (rvUpcomingSymposium != null) {
            rvUpcomingSymposium = null;
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        mLeak = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:

                // Pops the back stack by this fragment's tag rather than finishing the activity.
                ActivityUtil.popBackToPrevScreen(new WeakReference<AppCompatActivity>((AppCompatActivity) getActivity()), FRAGMENT_TAG);
                break;




            case R.id.btn_tooltip_cancel:
                rlLayoutRemoveSavedMediaContainer.setVisibility(View.GONE); //Hide popup
                break;

            case R.id.btn_tooltip_ok: // Ok button event handler for memory full layout

                rlLayoutMemoryFullContainer.setVisibility(View.GONE); //Hide popup
                break;


            case R.id.btn_tooltip_agree:
                // The guard skips the action when no item was chosen or the fragment is detached,
                // but the popup is still hidden below in either case.
                if (tappedMediaItemIndex != -1 && getContext() != null) {
                    // The tag is a string resource id that initRemoveFromSavedMediaLayout stored
                    // as a boxed Integer; equals boxes the int here too, so the match is by value.
                    // Example: a download tap on an undownloaded item with the add popup enabled
                    // stores add_to_downloads, and agree then reaches downloadMedia.
                    if (btn_tooltip_agree.getTag().equals(R.string.remove_from_downloads)) {
                        MediaUtil.removeFromDownloads(new WeakReference<Context>(getContext()), adapterMediaItems, arrPreviousSymp, tappedMediaItemIndex);

                    } else if (btn_tooltip_agree.getTag().equals(R.string.remove_from_favorites)) {
                        MediaUtil.addToFavorites(new WeakReference<Context>(getContext()), adapterMediaItems, arrPreviousSymp, tappedMediaItemIndex);

                    } else if (btn_tooltip_agree.getTag().equals(R.string.add_to_downloads)){

                        // Looks the object up through MediaObjectManage, the same way the tap
                        // handlers do, before starting the download.
                        MediaObject mediaObject = MediaObjectManage.getMediaObject(new WeakReference<Context>(getContext()), arrPreviousSymp, tappedMediaItemIndex);
                        MediaUtil.downloadMedia(getVimeoExtractorURLHttp(), getDownloadUtil(), getContext(), mediaObject, tappedMediaItemIndex);

                    } else if (btn_tooltip_agree.getTag().equals(R.string.add_to_favorites)) {
                        MediaUtil.addToFavorites(new WeakReference<Context>(getContext()), adapterMediaItems, arrPreviousSymp, tappedMediaItemIndex);
                    }
                }

                rlLayoutRemoveSavedMediaContainer.setVisibility(View.GONE);

                break;
        }
    }






    /*************
     * Recycler Upcoming Symposium
     **************************/
    private void populateUpcomingSymposiumRecycler() {

        if (rvUpcomingSymposium != null) {

            if (adapterUpcomingSymp == null) {
                // The list starts with a single new EventObject, so it has one entry until
                // onPostExecuteResponse replaces the list via updateList.
                adapterUpcomingSymp = new UpcomingSymposiumAdapter(new ArrayList<EventObject>(Arrays.asList(new EventObject())));
            }
            rvUpcomingSymposium.setAdapter(adapterUpcomingSymp);
            // Horizontal and not reversed; the previous symposia row uses the same layout.
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
            rvUpcomingSymposium.setLayoutManager(mLayoutManager);
            rvUpcomingSymposium.setNestedScrollingEnabled(true);
        }
    }



    /*************
     * Recycler Symposia
     **************************/
    private void populatePreviousSymposiaRecycler() {

        if (rvPreviousSymposia != null) {

            if (adapterMediaItems == null) {
                // Passes the live arrPreviousSymp reference, not a copy, so later in-place changes
                // reach the adapter.
                adapterMediaItems = new MediaItemsAdapter(arrPreviousSymp, this, false);
            }

            rvPreviousSymposia.setAdapter(adapterMediaItems);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
            rvPreviousSymposia.setLayoutManager(mLayoutManager);
            rvPreviousSymposia.setNestedScrollingEnabled(true);
        }
    }




    // Get previous symposia from local cache, retrying until the cache is filled
    private void getPreviousSymposia() {

        // The cache holds a map from a media type key to its list of media objects, stored under
        // "APP_MEDIA_LIBRARY_DATA".
        HashMap<String, ArrayList<MediaObject>> mediaLibraryData = SharedPreferencesUtil.getMediaLibraryDataFromCache("APP_MEDIA_LIBRARY_DATA", getContext());
        if (mediaLibraryData == null || mediaLibraryData.size() == 0) {

            // Until the media library cache has data, this re-reads it every 2.5 seconds; onTick
            // does nothing and only onFinish matters. It keeps retrying for as long as the cache
            // stays null or empty, until onDestroyView cancels it.
            countDownTimer = new CountDownTimer(2500, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // Each retry calls this method again, which builds and starts a fresh timer
                    // and assigns it to countDownTimer.
                    getPreviousSymposia();
                }
            };
            countDownTimer.start();

            return;
        }

        // Cleared in place rather than replaced, so the adapter holding this list sees the new
        // content.
        arrPreviousSymp.clear();

        // Picks the list for the type named in the "webtv_type" preference; if that preference
        // names a key the map lacks, get returns null.
        ArrayList<MediaObject> arrMedia = mediaLibraryData.get(SharedPreferencesUtil.getValueFromSharedPref(getContext(), "webtv_type"));
        if (arrMedia == null) {
            // With no list for that type the result is empty, and the size check below hides the
            // previous symposia section.
            arrPreviousSymp = new ArrayList<>();
        } else {
            arrPreviousSymp.addAll(mediaLibraryData.get(SharedPreferencesUtil.getValueFromSharedPref(getContext(), "webtv_type")));
        }
        // An empty result hides the whole section. Otherwise the list is handed to the adapter and
        // the row is fully redrawn.
        if (arrPreviousSymp.size() == 0) {
            rlPreviousSymposia.setVisibility(View.GONE);
        } else {
            adapterMediaItems.updateMediaItemsList(arrPreviousSymp);
            adapterMediaItems.notifyDataSetChanged();
        }
    }

    /*************
     * Get Upcoming Symposia from Server
     **************************/
    private void getUpcomingSymposium() {

        // Without a context nothing runs, and the loading overlay is not shown.
        if (getContext() != null) {

            // The overlay appears before the account check; onPostExecuteResponse dismisses it.
            displayLoading();

            UserObject userObject = SharedPreferencesUtil.getAccountInfo(getContext());

            if(userObject != null){

                // THREAD_POOL_EXECUTOR lets the task run in parallel instead of queueing behind
                // other AsyncTasks on the default serial executor.
                new EventsAndCoursesHttpRequest.GetUpcomingSymposiumTask(userObject, getContext(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }


        }
    }




    /*************
     * Control Loading
     **************************/


    private void displayLoading() {
        // Only the first call shows the overlay; later calls keep the existing fragment until it
        // is dismissed.
        if (loadingFragment == null) {
            loadingFragment = ActivityUtil.displayLoading(getFragmentManager());
        }
    }


    @Override
    public void onViewMoreClicked() {

    }

    @Override
    public void onPostExecuteResponse(ArrayList arrEvents) {
        // An empty response hides the upcoming section. Otherwise the events replace the adapter's
        // initial single entry.
        if (arrEvents.size() == 0) {
            rlUpcomingSymposium.setVisibility(View.GONE);
        } else {
            adapterUpcomingSymp.updateList(arrEvents);
            adapterUpcomingSymp.notifyDataSetChanged();
        }

        loadingFragment = ActivityUtil.dismissLoading(loadingFragment, getFragmentManager());
    }


    @Override
    public void onMediaItemClicked(int position) {
        // The position must lie within the list and point to a non-null entry. Example: a list of
        // size 3 accepts positions 0 to 2.
        if (getContext() != null && arrPreviousSymp != null && arrPreviousSymp.size() > position && arrPreviousSymp.get(position) != null) {
            // Recorded so that onActivityResult can redraw this row when the player returns.
            tappedMediaItemIndex = position;


            MediaObject mediaObject = MediaObjectManage.getMediaObject(new WeakReference<Context>(getContext()), arrPreviousSymp, position);
            // This fragment is passed as the extractor callback, so the playback result arrives in
            // onExtractURLVimeo.
            MediaUtil.displayMediaObjectSelected(new WeakReference<Context>(getContext()), new WeakReference<>(getActivity()), getVimeoExtractorURLHttp(), this, mediaObject);
        }
    }

    @Override
    public void onDownloadClicked(int position, int positionLeft, int positionTop) {

        // A downloaded item opens the remove tooltip. An undownloaded item opens the add confirm
        // when Util.showAddPopup allows it, and otherwise starts downloading at once. positionTop
        // is passed before positionLeft to match the layout method's parameter order.
        if(getContext() != null && arrPreviousSymp != null && arrPreviousSymp.get(position) != null){

            MediaObject mediaObject = MediaObjectManage.getMediaObject(new WeakReference<Context>(getContext()), arrPreviousSymp, position);
            if (mediaObject.isDownloaded()) {

                initRemoveFromSavedMediaLayout(position, positionTop, positionLeft, true, false);

            } else {
                if (Util.showAddPopup(getContext())) {
                    initRemoveFromSavedMediaLayout(position, positionTop, positionLeft, true, true);

                } else {

                    // Both helpers were created with this fragment as their callback, so progress
                    // comes back through onExtractURLVimeoForDownload and onDownloadComplete with
                    // this position.
                    MediaUtil.downloadMedia(getVimeoExtractorURLHttp(), getDownloadUtil(), getContext(), mediaObject, position);
                }
            }
        }
    }

    @Override
    public void onExtendDownloadClicked(int position, int positionLeft, int positionTop) {
    }

    @Override
    public void onFavoriteClicked(int position, int positionLeft, int positionTop) {

        if (getContext() != null && arrPreviousSymp != null && arrPreviousSymp.get(position) != null) {

            MediaObject mediaObject = MediaObjectManage.getMediaObject(new WeakReference<Context>(getContext()), arrPreviousSymp, position);

            // Same three-way choice as downloads: remove tooltip, add confirm, or save at once.
            if (mediaObject.isFavorite()) {
                initRemoveFromSavedMediaLayout(position, positionTop, positionLeft, false, false);

            } else {
                if (Util.showAddPopup(getContext())) {
                    initRemoveFromSavedMediaLayout(position, positionTop, positionLeft, false, true);

                } else {

                    MediaObjectManage.saveToFavourite(new WeakReference<Context>(getContext()), mediaObject);
                    // Redraws only the tapped row so its favorite state updates.
                    adapterMediaItems.notifyItemChanged(position);

                }
            }
        }
    }


    private VimeoExtractorURLHttp getVimeoExtractorURLHttp(){
        return vimeoExtractorURLHttp;
    }


    private void setVimeoExtractorURLHttp(VimeoExtractorURLHttp vimeoExtractorURLHttp){
        this.vimeoExtractorURLHttp = vimeoExtractorURLHttp;
    }


    private DownloadUtil getDownloadUtil(){
        return downloadUtil;
    }


    private void setDownloadUtil(DownloadUtil downloadUtil){
        this.downloadUtil = downloadUtil;
    }


    @Override
    public void onDownloadComplete(JSONObject result, int position) {

        // The result is read through three keys: DOWNLOAD_SUCCESSFULLY, DOWNLOAD_PATH and
        // DOWNLOAD_ERROR_MESSAGE. A non-null result without DOWNLOAD_SUCCESSFULLY does nothing.
        if(result != null){
            try {
                if(result.has("DOWNLOAD_SUCCESSFULLY")){

                    // Success needs both a true flag and a path. A true flag without DOWNLOAD_PATH
                    // falls through to the error branch.
                    if(result.getBoolean("DOWNLOAD_SUCCESSFULLY") && result.has("DOWNLOAD_PATH")){

                        // Redraws the row only if the position still lies within the list.
                        if(arrPreviousSymp != null && arrPreviousSymp.size() > position){
                            adapterMediaItems.notifyItemChanged(position);
                        }
                    }
                    else{
                        // Only this exact message opens the memory-full layout, and only if it
                        // isn't already showing; other messages become an alert. A missing
                        // DOWNLOAD_ERROR_MESSAGE makes getString throw, which lands in the catch
                        // below.
                        if(result.getString("DOWNLOAD_ERROR_MESSAGE").equals("not enough storage space")){

                            if(rlLayoutMemoryFullContainer.getVisibility() == View.GONE){
                                ViewUtil.initMemoryFullLayout(new WeakReference<Context>(getContext()), rlLayoutMemoryFulL, rlLayoutMemoryFullContainer, arrPreviousSymp, rvPreviousSymposia, position);
                            }
                        }
                        else{
                            ActivityUtil.displayAlert("Error", result.getString("DOWNLOAD_ERROR_MESSAGE"), new WeakReference<Context>(getContext()));
                        }
                    }
                }
            } catch (JSONException e) {
                ActivityUtil.displayAlert("Error", "Error while downloading", new WeakReference<Context>(getContext()));
                e.printStackTrace();
            }
        }
        else{
            // A null result shows a short toast instead of an alert dialog.
            ActivityUtil.showToast("Error while downloading..", getContext());
        }
    }


    @Override
    public void onExtractURLVimeo(boolean extractedSuccess, MediaObject mediaObject) {

        // Playback handling after extraction is delegated entirely to MediaUtil, with this
        // fragment's tag.
        MediaUtil.onExtractURLVimeo(this, FRAGMENT_TAG, new WeakReference<Context>(getContext()), new WeakReference<>(getActivity()), extractedSuccess, mediaObject);
    }


    @Override
    public void onExtractURLVimeoForDownload(boolean extractedSuccess, String cdnVideoUrl, int position, MediaObject mediaObject) {

        if (getContext() != null) {
            // Private vimeo videos come back without a usable url
            if (extractedSuccess && StringUtil.stringIsNotEmpty(cdnVideoUrl)) {
                // When permission is missing, the check below also requests it and returns false,
                // so this download ends with the toast. Granting the permission later doesn't
                // resume it.
                if (hasStoragePermission()) {
                    getDownloadUtil().downloadFile(mediaObject, cdnVideoUrl, position, getContext());
                } else {
                    ActivityUtil.showToast("You need to allow storage permission", getContext());
                }
            } else {
                ActivityUtil.showToast("Video is private and cannot be downloaded!", getContext());
            }
        }
    }


    private boolean hasStoragePermission() {

        // Without a context the check can't be made, and the method answers true.
        if (getContext() == null) {
            return true;
        }

        // Before API 23 (M) storage permission is granted at install time, so the runtime check
        // applies only from M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Calling requestPermissions on the Fragment routes the answer to this fragment's
                // onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

                // Permission not granted yet, it has just been requested
                return false;
            }
        }

        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // An empty grantResults array, as when the request is interrupted, counts as a denial. A
        // grant produces no action here.
        if (requestCode == Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {

            // Permission is not granted

            ActivityUtil.showToast("Download cancelled. It seems that you just denied the permission for downloading the file.", getContext());
        }
    }



    public void initRemoveFromSavedMediaLayout(int position, int positionTop, int positionLeft, boolean isDownload, boolean showAddPopup) {

        if (getContext() != null) {
            // Worked numbers at density 3: the navigation bar is 34dp = 102 px and the popup is
            // 270dp = 810 px. On a 1080 px wide display the left margin is (1080 − 810) / 2 = 135,
            // which centres the popup; a positionTop of 600 gives a top margin of 498.
            final int navigationBarHeight = (int) getContext().getResources().getDimension(R.dimen.dimen_34dp);
            final int displayWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            final float popupActionWidth = getContext().getResources().getDimension(R.dimen.dimen_270dp);

            // The cast truncates the float difference first, and then integer division halves it,
            // so an odd difference such as 271 gives 135.
            final int popupMarginLeft = (int) (displayWidth - popupActionWidth) / 2;
            final int popupMarginTop = positionTop - navigationBarHeight;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlLayoutRemoveSavedMedia.getLayoutParams();
            params.setMargins(popupMarginLeft, popupMarginTop, 0, 0);
            rlLayoutRemoveSavedMedia.setLayoutParams(params);
            rlLayoutRemoveSavedMedia.setBackgroundColor(Color.TRANSPARENT);

            rlLayoutMessageContainer.setElevation(getContext().getResources().getDimension(R.dimen.dimen_1dp));

            // Four tags are possible: add_to_downloads, add_to_favorites, remove_from_downloads
            // and remove_from_favorites. The agree handler in onClick picks its action by this
            // tag.
            if (showAddPopup) {
                btn_tooltip_agree.setTag(isDownload ? R.string.add_to_downloads : R.string.add_to_favorites);
            } else {
                btn_tooltip_agree.setTag(isDownload ? R.string.remove_from_downloads : R.string.remove_from_favorites);
            }
            // ViewUtil fills the title, description and button texts from the same two flags.
            ViewUtil.initRemoveFromSavedMediaTexts(txt_tooltip_title, txt_tooltip_description, btn_tooltip_agree, isDownload, showAddPopup, false, getContext());
            rlLayoutRemoveSavedMediaContainer.setVisibility(View.VISIBLE);
            // Set last, after the popup is visible; the agree handler uses this index.
            tappedMediaItemIndex = position;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the player returns with RELOAD_VIDEOS, only the row at tappedMediaItemIndex is
        // redrawn.
        if(requestCode == MediaPlayerController.RELOAD_VIDEOS) {
            adapterMediaItems.notifyItemChanged(tappedMediaItemIndex);
        }
        else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Holds the root view from onCreateView until onDestroyView sets it to null.
     */
    private View mLeak;

}
