/*
 * Shows the media saved for offline use. It switches between the list and an empty-state panel,
 * depending on whether any downloaded items are parsed from storage. Items come from
 * MediaObjectManage and feed a MediaItemsAdapter, laid out as one column on phones or a two-span
 * grid on tablets. Adapter taps come back through the MediaItemsInterface callbacks: a media tap
 * opens the item through MediaUtil and the Vimeo extractor, while download and extend taps open a
 * positioned tooltip whose confirm button removes the item or extends its expiry.
 * tappedMediaItemIndex links each tap to the later confirm click and to the row refresh after the
 * player returns.
 */
package com.pelrozo.masters.MyMedia;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Entities.MediaObjectManage;
import com.pelrozo.masters.Home.PopularVideo.MediaItemsAdapter;
import com.pelrozo.masters.Home.PopularVideo.MediaItemsInterface;
import com.pelrozo.masters.MainActivity;
import com.pelrozo.masters.MediaPlayerController.MediaPlayerController;
import com.pelrozo.masters.R;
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

public class MyMediaOfflineFragment extends Fragment implements View.OnClickListener, MediaItemsInterface, VimeoExtractorURLInterface {

    /**
     * Passed to MediaUtil.onExtractURLVimeo so it can tell which screen the extraction result
     * belongs to.
     */
    public static final String FRAGMENT_TAG = "MY_MEDIA_OFFLINE";

    /**
     * Holds the inflated root view; cleared again in onDestroyView.
     */
    private View mLeak;

    RelativeLayout rlNoMediaSaved;
    TextView txtNoMediaTitle;
    TextView txtNoMediaDescription;
    RecyclerView rvMyMediaOffline;

    RelativeLayout rlLayoutRemoveSavedMediaContainer;
    RelativeLayout rlMyMediaOfflineDescription;
    Button btnGotIt;

    RelativeLayout rlLayoutRemoveSavedMedia;
    TextView txt_tooltip_title;
    TextView txt_tooltip_description;
    Button btn_tooltip_agree;
    Button btn_tooltip_cancel;

    LinearLayout llMyMediaOffline;

    MediaItemsAdapter adapterMyMedia;

    /**
     * -1 means no item has been tapped yet. It is set by onMediaItemClicked and
     * initRemoveFromSavedMediaLayout, and read by the tooltip confirm button and onActivityResult.
     */
    int tappedMediaItemIndex = -1;
    /**
     * Shared listener that writes each animated value into the description panel's height; created
     * in initViews and nulled in onDestroyView.
     */
    ValueAnimator.AnimatorUpdateListener animationUpdateListener;
    /**
     * Adapter positions from the callbacks index into this list, so it must match what the adapter
     * shows; getDownloadedMedia replaces it as a whole.
     */
    ArrayList<MediaObject> arrDownloadedMedia = new ArrayList<>();
    /**
     * Created last in onViewCreated and handed to MediaUtil, which reports back through
     * onExtractURLVimeo.
     */
    private VimeoExtractorURLHttp vimeoExtractorURLHttp = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mLeak = inflater.inflate(R.layout.fragment_my_media_offline, container, false);
        return mLeak;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The bottom navigation stays hidden while this screen is shown and is restored in
        // onDestroyView.
        MainActivity.hideBottomNavigationView();
        initViews(view);
        initLayoutRemoveSavedMedia(view);
        // Order matters: initViews must set rvMyMediaOffline before the adapter is attached here,
        // and the adapter must exist before getDownloadedMedia calls methods on it.
        populateMyMediaOfflineRecycler();
        getDownloadedMedia();
        this.setVimeoExtractorURLHttp(new VimeoExtractorURLHttp(this));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Hidden again on every start, so it stays hidden after returning from another screen.
        MainActivity.hideBottomNavigationView();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsEvents.logScreenNameEvent("Edwards Masters Offline", "MainActivity", new WeakReference<>(getContext()));
    }

    private void initViews(View view) {

        view.findViewById(R.id.img_back).setVisibility(View.GONE);

        ((TextView) view.findViewById(R.id.txtHeaderTitle)).setText(R.string.edwards_masters);

        rlNoMediaSaved = view.findViewById(R.id.rlNoMediaSaved);
        txtNoMediaTitle = view.findViewById(R.id.txtNoMediaTitle);
        txtNoMediaDescription = view.findViewById(R.id.txtNoMediaDescription);
        rvMyMediaOffline = view.findViewById(R.id.rvMyMediaOffline);

        llMyMediaOffline = view.findViewById(R.id.llMyMediaOffline);

        rlMyMediaOfflineDescription = view.findViewById(R.id.rlMyMediaOfflineDescription);
        btnGotIt = view.findViewById(R.id.btnGotIt);
        btnGotIt.setOnClickListener(this);
        // The cast to Integer holds because the animator is built with ValueAnimator.ofInt;
        // requestLayout makes each new height take effect on that frame.
        animationUpdateListener = animation -> {
            rlMyMediaOfflineDescription.getLayoutParams().height = (Integer) animation.getAnimatedValue();
            rlMyMediaOfflineDescription.requestLayout();
        };
    }

    private void initLayoutRemoveSavedMedia(View view) {

        rlLayoutRemoveSavedMediaContainer = view.findViewById(R.id.rlLayoutRemoveSavedMediaContainer);
        // The tooltip starts hidden and is shown only by initRemoveFromSavedMediaLayout.
        rlLayoutRemoveSavedMediaContainer.setVisibility(View.GONE);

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
        super.onDestroyView();
        // Detaching the click listeners stops the buttons from keeping a reference to this
        // fragment once its view is gone.
        btn_tooltip_agree.setOnClickListener(null);
        btn_tooltip_cancel.setOnClickListener(null);
        btnGotIt.setOnClickListener(null);

        if (adapterMyMedia != null) {
            adapterMyMedia.clear();
            adapterMyMedia = null;
        }
        if (rvMyMediaOffline != null) {
            rvMyMediaOffline = null;
        }

        animationUpdateListener = null;
        mLeak = null;
        MainActivity.showBottomNavigationView();
    }


    private void populateMyMediaOfflineRecycler() {
        if (rvMyMediaOffline != null) {
            final LinearLayoutManager phoneManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            final GridLayoutManager tabletManager = new GridLayoutManager(getContext(), 2);
            if (adapterMyMedia == null) {
                // Starts with an empty list; getDownloadedMedia fills it once the stored items are
                // loaded.
                adapterMyMedia = new MediaItemsAdapter(new ArrayList<>(), this, true, true);
            }
            if (ViewUtil.isTablet(new WeakReference<>(getContext()))) {
                // Only tablets get a span lookup, and the grid has two spans per row.
                tabletManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {

                        // An item whose id is not -1 takes one span, so two such items share a
                        // row; an item with id -1, or any position while the list is empty, fills
                        // the whole row. Example: ids 5, -1, 7 give one span, two spans, one span.
                        return (arrDownloadedMedia != null && arrDownloadedMedia.size() > 0 && arrDownloadedMedia.get(position).getId() != -1) ? 1 : 2;
                    }
                });
            }
            rvMyMediaOffline.setAdapter(adapterMyMedia);
            // Both managers are built, but only the one matching the device type is attached.
            rvMyMediaOffline.setLayoutManager(ViewUtil.isTablet(new WeakReference<>(getContext())) ? tabletManager : phoneManager);
            rvMyMediaOffline.setNestedScrollingEnabled(true);
        }
    }


    private void getDownloadedMedia() {
        // Without a context nothing is loaded, and the list and panels keep their current state.
        if (getContext() != null) {
            // Raw downloaded records are read first, then parsed into the items shown; the local
            // variable shadows the field until it is assigned on the next line.
            final ArrayList<MediaObject> arrData = MediaObjectManage.getDownloadedMedia(new WeakReference<>(getContext()));
            final ArrayList<MediaObject> arrDownloadedMedia = MediaObjectManage.getParsedSavedMediaObjects(new WeakReference<>(getContext()), arrData);
            this.arrDownloadedMedia = arrDownloadedMedia;
            // An empty result hides the list and fills the empty-state panel with the no-downloads
            // texts.
            if (arrDownloadedMedia.size() == 0) {
                llMyMediaOffline.setVisibility(View.GONE);
                rlNoMediaSaved.setVisibility(View.VISIBLE);
                txtNoMediaTitle.setText(getResources().getString(R.string.no_media_downloaded_title));
                txtNoMediaDescription.setText(getResources().getString(R.string.no_media_downloaded_description));
            } else {
                llMyMediaOffline.setVisibility(View.VISIBLE);
                rlNoMediaSaved.setVisibility(View.GONE);
                adapterMyMedia.updateSettings(false);
                adapterMyMedia.updateMediaItemsList(arrDownloadedMedia);
                // The whole list is replaced, so every row is redrawn rather than single items.
                adapterMyMedia.notifyDataSetChanged();
            }
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_tooltip_agree: {
                // With no tapped item the confirm click changes nothing, but the tooltip is still
                // hidden below.
                if (tappedMediaItemIndex != -1) {
                    if (getContext() != null) {
                        // The tag holds the string resource id set in
                        // initRemoveFromSavedMediaLayout, so the boxed Integer ids are compared,
                        // not the displayed text.
                        if (btn_tooltip_agree.getTag().equals(R.string.remove_from_downloads)) {
                            MediaObject mediaObject = MediaObjectManage.getMediaObject(
                                    new WeakReference<>(getContext()),
                                    arrDownloadedMedia,
                                    tappedMediaItemIndex);
                            // Removal marks the item as not downloaded, records its id in shared
                            // preferences, saves it, deletes its file, and then reloads the list.
                            mediaObject.setDownloaded(false);

                            String mediaIdsToRemoveFromDownloads = SharedPreferencesUtil.getValueFromSharedPref(getContext(), Constants.APP_IDs_TO_REMOVE_FROM_DOWNLOAD);
                            // Ids are kept as a comma-separated string: stored "" with id 12 gives
                            // "12", and stored "12" with id 30 gives "12,30". Existing ids are not
                            // checked, so one id can appear twice.
                            mediaIdsToRemoveFromDownloads = mediaIdsToRemoveFromDownloads + (mediaIdsToRemoveFromDownloads.equals("") ? "" : ",") + mediaObject.getId();

                            SharedPreferencesUtil.saveValueToSharedPref(getContext(), Constants.APP_IDs_TO_REMOVE_FROM_DOWNLOAD, mediaIdsToRemoveFromDownloads);
                            MediaObjectManage.saveMediaObject(new WeakReference<>(getContext()), mediaObject);
                            Util.deleteFromDiskWith(mediaObject);
                            // The reload rebuilds arrDownloadedMedia and switches to the
                            // empty-state panel if the last item was removed.
                            getDownloadedMedia();
                        } else if (btn_tooltip_agree.getTag().equals(R.string.extend_download)) {
                            MediaObject mediaObject = MediaObjectManage.getMediaObject(
                                    new WeakReference<>(getContext()),
                                    arrDownloadedMedia,
                                    tappedMediaItemIndex);
                            // The new expiry date is derived by StringUtil from the item's current
                            // expiry date.
                            String extendedExpireDate = StringUtil.setDateToKeepDownloadedData(new WeakReference<>(getContext()), mediaObject.getExpire_date());
                            mediaObject.setExpire_date(extendedExpireDate);
                            MediaObjectManage.saveMediaObject(new WeakReference<>(getContext()), mediaObject);
                            // The item stays downloaded, so the list is only redrawn, not
                            // reloaded.
                            adapterMyMedia.notifyDataSetChanged();

                            String mediaIdsToExtend = SharedPreferencesUtil.getValueFromSharedPref(getContext(), Constants.APP_IDs_TO_EXTEND_DOWNLOAD);
                            // Uses the same comma-separated scheme as the removal list, under its
                            // own preference key.
                            mediaIdsToExtend = mediaIdsToExtend + (mediaIdsToExtend.equals("") ? "" : ",") + mediaObject.getId();
                            SharedPreferencesUtil.saveValueToSharedPref(getContext(), Constants.APP_IDs_TO_EXTEND_DOWNLOAD, mediaIdsToExtend);
                        }
                    }
                }
                // Every confirm path ends by hiding the tooltip.
                rlLayoutRemoveSavedMediaContainer.setVisibility(View.GONE);
                break;
            }
            case R.id.btn_tooltip_cancel: {
                rlLayoutRemoveSavedMediaContainer.setVisibility(View.GONE);
                break;
            }
            case R.id.btnGotIt: {
                // Collapses the description panel from the 220dp dimension down to 0 over 500 ms,
                // and the shared update listener applies each step.
                ValueAnimator va = ValueAnimator.ofInt((int) getResources().getDimension(R.dimen.dimen_220dp), 0);
                int mDuration = 500; //in millis
                va.setDuration(mDuration);
                va.addUpdateListener(animationUpdateListener);
                va.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Once collapsed, the panel is hidden so it takes no space, and both
                        // listeners are detached so the animator keeps no references.
                        rlMyMediaOfflineDescription.setVisibility(View.GONE);
                        va.removeUpdateListener(animationUpdateListener);
                        va.removeListener(this);
                    }
                });
                va.start();
                break;
            }
        }
    }

    private VimeoExtractorURLHttp getVimeoExtractorURLHttp() {
        return vimeoExtractorURLHttp;
    }

    private void setVimeoExtractorURLHttp(VimeoExtractorURLHttp vimeoExtractorURLHttp) {
        this.vimeoExtractorURLHttp = vimeoExtractorURLHttp;
    }

    @Override
    public void onFavoriteClicked(int index, int xPosition, int yPosition) {
        // nothing is done here for offline
    }

    @Override
    public void onMediaItemClicked(int index) {
        // Stored so onActivityResult can refresh this row when the player returns.
        tappedMediaItemIndex = index;
        MediaObject mediaObject = MediaObjectManage.getMediaObject(
                new WeakReference<>(getContext()),
                arrDownloadedMedia,
                index);
        // Items without a media type are ignored, and nothing opens for them.
        if (mediaObject.getMediaType() != null) {
            MediaUtil.displayMediaObjectSelected(
                    new WeakReference<>(getContext()),
                    new WeakReference<>(getActivity()),
                    getVimeoExtractorURLHttp(),
                    this,
                    mediaObject);
        }
    }

    @Override
    public void onDownloadClicked(int index, int xPosition, int yPosition) {
        // Download and extend taps open the same tooltip and differ only in the isExtendAction
        // flag.
        if (getContext() != null && arrDownloadedMedia != null && arrDownloadedMedia.get(index) != null) {
            initRemoveFromSavedMediaLayout(index, xPosition, yPosition, false);
        }
    }

    @Override
    public void onExtendDownloadClicked(int index, int xPosition, int yPosition) {
        if (getContext() != null && arrDownloadedMedia != null && arrDownloadedMedia.get(index) != null) {
            initRemoveFromSavedMediaLayout(index, xPosition, yPosition, true);
        }
    }

    @Override
    public void onViewMoreClicked() {
        // Not needed for offline media
    }

    public void initRemoveFromSavedMediaLayout(int index, int xPosition, int yPosition, boolean isExtendAction) {
        if (getContext() != null) {
            // ViewUtil derives the horizontal offset from the tap's x position and the action,
            // while the tap's y is used unchanged as the top margin.
            int popupXPosition = ViewUtil.getXPositionForSavedMediaPopup(getContext(), xPosition, isExtendAction);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlLayoutRemoveSavedMedia.getLayoutParams();
            layoutParams.setMargins(popupXPosition, yPosition, 0, 0);
            rlLayoutRemoveSavedMedia.setLayoutParams(layoutParams);

            // This tag decides which branch the confirm button runs in onClick.
            int actionTRKey = isExtendAction ? R.string.extend_download : R.string.remove_from_downloads;
            btn_tooltip_agree.setTag(actionTRKey);

            // ViewUtil fills the title, description and confirm text for the chosen action.
            ViewUtil.initRemoveFromSavedMediaTexts(txt_tooltip_title,
                    txt_tooltip_description,
                    btn_tooltip_agree,
                    true,
                    false,
                    isExtendAction,
                    getContext());

            rlLayoutRemoveSavedMediaContainer.setVisibility(View.VISIBLE);

            // The index is only recorded when a context exists, just like the tooltip itself.
            tappedMediaItemIndex = index;
        }
    }

    @Override
    public void onExtractURLVimeo(boolean success, MediaObject mediaObject) {
        // Handling of the extracted Vimeo link is left entirely to MediaUtil, tagged with this
        // screen.
        MediaUtil.onExtractURLVimeo(
                this,
                FRAGMENT_TAG,
                new WeakReference<>(getContext()),
                new WeakReference<>(getActivity()),
                success,
                mediaObject
        );
    }

    @Override
    public void onExtractURLVimeoForDownload(boolean success, String videoLink, int indexInRecycler, MediaObject mediaObject) {
        // Nothing is done here
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MediaPlayerController.RELOAD_VIDEOS) {
            // When the player returns with RELOAD_VIDEOS, only the most recently tapped row is
            // redrawn, not the whole list.
            adapterMyMedia.notifyItemChanged(tappedMediaItemIndex);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
