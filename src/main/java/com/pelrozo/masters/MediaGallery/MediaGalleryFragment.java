/*
 * Shows a horizontal image gallery built from url lists in the fragment arguments, preferring the
 * saved list when it has entries. onViewCreated hides the main bottom navigation, reads the lists,
 * and sets up the adapter and a scroll listener that writes an n/total position counter.
 * onDestroyView undoes these steps and shows the navigation again. The close icon pops this screen
 * by FRAGMENT_TAG, and each resume logs a screen-name analytics event.
 */
package com.pelrozo.masters.MediaGallery;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrozo.masters.MainActivity;
import com.pelrozo.masters.R;
import com.pelrozo.masters.Utils.ActivityUtil;
import com.pelrozo.masters.Utils.AnalyticsEvents;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MediaGalleryFragment extends Fragment implements View.OnClickListener {

    private MediaGalleryAdapter mediaGalleryAdapter;
    private View mLeak;
    ImageView imgClose;
    TextView txtMediaGalleryCell;
    RecyclerView rvMediaGallery;
    RecyclerView.OnScrollListener scrollListener;

    public static final String FRAGMENT_TAG = "MediaGalleryFragment";
    /**
     * Argument keys: GALLERY_URLS carries the online url list and GALLERY_SAVED_URLS the saved
     * list, both read as string array lists in onViewCreated.
     */
    public static final String GALLERY_URLS = "GALLERY_URLS";
    public static final String GALLERY_SAVED_URLS = "GALLERY_SAVED_URLS";

    public ArrayList<String> media_image_gallery_urls = new ArrayList<>();
    public ArrayList<String> media_saved_image_gallery_urls = new ArrayList<>();
    /**
     * True when the saved list is non-empty; the scroll counter uses it to take its total from the
     * same list the adapter shows.
     */
    boolean useLocalFiles = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLeak = inflater.inflate(R.layout.fragment_media_gallery, container, false);
        return mLeak;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MainActivity.hideBottomNavigationView();

        imgClose = view.findViewById(R.id.img_close);
        imgClose.setOnClickListener(this);

        rvMediaGallery = view.findViewById(R.id.rvMediaGallery);
        txtMediaGalleryCell = view.findViewById(R.id.txtMediaGalleryCell);

        //unpack bundle
        if (getArguments() != null && getArguments().containsKey(GALLERY_URLS)) {
            // A present key replaces the default empty list with the bundle's list; an absent key
            // leaves the empty list in place.
            media_image_gallery_urls = getArguments().getStringArrayList(GALLERY_URLS);
        }

        //check for saved gallery files
        if (getArguments() != null && getArguments().containsKey(GALLERY_SAVED_URLS)) {
            media_saved_image_gallery_urls = getArguments().getStringArrayList(GALLERY_SAVED_URLS);
        }

        //use saved files when there are any, otherwise online files
        if (media_saved_image_gallery_urls.size() > 0) {
            useLocalFiles = true;
        }


        if (rvMediaGallery != null) {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
            // Uses the same test as useLocalFiles, so the adapter and the counter work from one
            // list.
            mediaGalleryAdapter = new MediaGalleryAdapter((media_saved_image_gallery_urls != null && media_saved_image_gallery_urls.size() > 0) ? media_saved_image_gallery_urls : media_image_gallery_urls); //favour local files over online files
            rvMediaGallery.setAdapter(mediaGalleryAdapter);

            rvMediaGallery.setLayoutManager(layoutManager);
            rvMediaGallery.setNestedScrollingEnabled(true);

            scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);


                    int dataSetSize = useLocalFiles ? media_saved_image_gallery_urls.size() : media_image_gallery_urls.size();

                    if (layoutManager.findFirstVisibleItemPosition() != -1) {
                        // Positions are zero-based, so one is added: with seven saved images and
                        // the third one first on screen, the text reads 3/7. The counter changes
                        // only in this callback, and -1 (nothing laid out) leaves the text as it
                        // was.
                        String strViewPosition = String.format("%s/%s", (layoutManager.findFirstVisibleItemPosition() + 1), dataSetSize); //current position out of total

                        txtMediaGalleryCell.setText(strViewPosition);
                    }
                }
            };

            rvMediaGallery.addOnScrollListener(scrollListener); //set scroll listener

        }




    }


    @Override
    public void onResume() {
        super.onResume();
        AnalyticsEvents.logScreenNameEvent("Image Library", "MainActivity", new WeakReference<Context>(getContext()));
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        imgClose.setOnClickListener(null);

        if (mediaGalleryAdapter != null) {
            // clear drops only the adapter's reference to the list and tells the RecyclerView that
            // every row is gone; the fragment's fields still point at the list until they are
            // replaced below.
            mediaGalleryAdapter.clear();
            mediaGalleryAdapter = null;
        }

        // onViewCreated reloads both lists from the arguments if the view is created again. They
        // go back to empty lists, as at the start, for a key the arguments lack.
        if (media_image_gallery_urls != null) {
            media_image_gallery_urls = new ArrayList<>();
        }

        if (media_saved_image_gallery_urls != null) {
            media_saved_image_gallery_urls = new ArrayList<>();
        }

        // Removed before scrollListener is nulled, while the reference needed for removal still
        // exists.
        rvMediaGallery.removeOnScrollListener(scrollListener);

        scrollListener = null;

        mLeak = null;

        // Pairs with hideBottomNavigationView in onViewCreated, so each created view hides the
        // navigation once and restores it once.
        MainActivity.showBottomNavigationView();
    }


    @Override
    public void onClick(View view) {
        int v_id = view.getId();

        if (v_id == R.id.img_close) {
            // Hands the host activity, cast to AppCompatActivity, and this screen's FRAGMENT_TAG
            // to ActivityUtil.popBackToPrevScreen.
            ActivityUtil.popBackToPrevScreen(new WeakReference<>((AppCompatActivity) getActivity()), MediaGalleryFragment.FRAGMENT_TAG);
        }
    }
}
