/*
 * Shows one publication: it reads a MediaObject from the fragment arguments, fills in its title,
 * date and up to two tags, and loads its URL into a WebView. Inside the page, links ending in
 * .pdf, .ppt or .pptx open in a PdfFragment, and other links go to an external viewer. The star
 * button shows a confirmation tooltip or calls MediaObjectManage.saveToFavourite directly.
 * mediaNewsObj is shared by every handler and is swapped for its stored favourite copy when one
 * exists. After the star is tapped, the back button returns RESULT_OK to the target fragment.
 */
package com.pelrozo.masters.PublicationSummary;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;

import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Entities.MediaObjectManage;
import com.pelrozo.masters.PDF.PdfFragment;
import com.pelrozo.masters.R;
import com.pelrozo.masters.Utils.ActivityUtil;
import com.pelrozo.masters.Utils.AnalyticsEvents;
import com.pelrozo.masters.Utils.StringUtil;
import com.pelrozo.masters.Utils.Util;
import com.pelrozo.masters.Utils.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

public class PublicationSummaryFragment extends Fragment implements View.OnClickListener {

    public static final String FRAGMENT_TAG = "PublicationSummaryFragment";
    /**
     * Argument key under which the caller must put a Serializable MediaObject; without it nothing
     * is filled in or loaded.
     */
    public static final String MEDIA_NEWS_OBJ = "MEDIA_NEWS_OBJ";
    /**
     * Starts as the argument object, and updatebtnFav replaces it with the stored favourite that
     * has the same id, when one is found.
     */
    private MediaObject mediaNewsObj;
    public static final int FRAGMENT_CODE_RELOAD = 125;

    RelativeLayout rlLayoutRemoveSavedMediaContainer;
    ImageView imgBack;
    ProgressBar progressBarNews;

    TextView txtHeaderTitle;
    private TextView txtNewsDate, txtNewsTitle, txtNewsTag1, txtNewsTag2;
    private LinearLayout llNewsTags;
    private ImageView imgFavorites;
    Button btn_tooltip_agree;
    Button btn_tooltip_cancel;
    /**
     * Holds the inflated root view until onDestroyView sets it back to null.
     */
    private View mLeak;

    /**
     * Becomes true on any tap on the star, even if the tooltip is then cancelled. From then on,
     * back sends a result to the target fragment and pops the back stack instead of calling
     * ActivityUtil.popBackToPrevScreen.
     */
    private boolean shouldReloadPrevScreen = false;

    RelativeLayout rlLayoutRemoveSavedMedia;
    TextView txt_tooltip_title;
    TextView txt_tooltip_description;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mLeak = inflater.inflate(R.layout.fragment_publication_summary, container, false);
        return mLeak;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imgBack = view.findViewById(R.id.img_back);
        imgBack.setOnClickListener(this);
        progressBarNews = view.findViewById(R.id.progressBarNews);

        txtHeaderTitle = view.findViewById(R.id.txtHeaderTitle);
        txtHeaderTitle.setText(R.string.news_title);

        // Views must be bound before the argument block below, because updatebtnFav and
        // populatePublicationSummaryItem write into them.
        initPublicationSummaryCell(view);
        initLayoutRemoveSavedMedia(view);

        WebView webView = view.findViewById(R.id.webViewNews);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // If the URL stays empty, the WebView is left blank and the progress bar is never shown.
        String url = "";

        if (getArguments()!=null && getArguments().containsKey(MEDIA_NEWS_OBJ)) {
            mediaNewsObj = (MediaObject) getArguments().getSerializable(MEDIA_NEWS_OBJ);
            // A null and an empty media URL both end up as "", which skips loading.
            url = (mediaNewsObj.getMediaUrl()!=null&& !mediaNewsObj.getMediaUrl().equals("")) ? mediaNewsObj.getMediaUrl(): "";
            // Runs before populating so that the stored favourite copy, if any, supplies the
            // displayed fields.
            updatebtnFav();
            populatePublicationSummaryItem();
        }

        if (!url.equals("")) {
            progressBarNews.setVisibility(View.VISIBLE);
            // The marker query is appended to every non-empty URL before the first load, after
            // any query it already has; links followed later inside the page do not get it.
            url = Uri.parse(url).buildUpon().appendQueryParameter("mobileapp", "true").build().toString();
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);
            webView.setWebViewClient(new WebViewClient()
            {
                /**
                 * Opens PDF and PowerPoint links inside the app and hands other links to an external viewer.
                 *
                 * @param view webView
                 * @param url clicked url
                 * @return false
                 */
                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The suffix test uses the whole string. So "a.pdf" opens locally, but
                    // "a.pdf?x=1" fails the test and goes to the external viewer.
                    if(url.endsWith(".pdf") || url.endsWith(".ppt") || url.endsWith(".pptx")) {
                        openUrlLocally(url);
                    }
                    else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                    // Both branches also load the same URL in this WebView, and returning false
                    // lets the WebView continue the navigation itself.
                    view.loadUrl(url);
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Runs after every finished page, including later navigations, so the bar
                    // stays hidden once the first page is done.
                    progressBarNews.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, not only the first time the screen is shown.
        AnalyticsEvents.logScreenNameEvent("Publication Summaries", "MainActivity", new WeakReference<>(getContext()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listeners point back to this fragment, so they are detached together with the view.
        // This assumes onViewCreated bound all four views.
        imgBack.setOnClickListener(null);
        imgFavorites.setOnClickListener(null);
        btn_tooltip_agree.setOnClickListener(null);
        btn_tooltip_cancel.setOnClickListener(null);
        mLeak = null;
    }

    @Override
    public void onClick(View v) {
        // Only the four ids below are handled; clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.btn_tooltip_agree: {
                // The agree button makes this same call whether the tooltip was opened in add or
                // remove mode. updatebtnFav then reloads the stored state to redraw the star.
                MediaObjectManage.saveToFavourite(new WeakReference<>(getContext()), mediaNewsObj);
                updatebtnFav();
                rlLayoutRemoveSavedMediaContainer.setVisibility(View.GONE);
                break;
            }
            case R.id.btn_tooltip_cancel: {
                rlLayoutRemoveSavedMediaContainer.setVisibility(View.GONE);
                break;
            }
            case R.id.img_back: {
                if(shouldReloadPrevScreen) {
                    // The intent only carries the result; its target class is never started here.
                    Intent returnIntent = new Intent(getContext(), PublicationSummaryFragment.class);
                    if(getTargetFragment()!=null) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
                    }
                    // Pops only when the back stack has an entry, so with an empty stack the tap
                    // does nothing beyond sending the result.
                    if(getFragmentManager()!= null  && getFragmentManager().getBackStackEntryCount() > 0){
                        getFragmentManager().popBackStack();
                    }
                }
                else {
                    ActivityUtil.popBackToPrevScreen(new WeakReference<>((AppCompatActivity) getActivity()), FRAGMENT_TAG);
                }
                break;
            }
            case R.id.img_fav: {
                shouldReloadPrevScreen = true;
                // getLocationOnScreen fills {x, y}, and only y is used, to place the tooltip under
                // the star.
                int[] viewPos = new int[2];
                imgFavorites.getLocationOnScreen(viewPos);
                // An item that is already a favourite opens the tooltip in remove mode. Otherwise,
                // if Util.showAddPopup is true it opens in add mode; if false, the item is saved
                // at once with no tooltip.
                if (mediaNewsObj.isFavorite()) {
                    initRemoveFromSavedMediaLayout(false, viewPos[1]);
                }
                else if(Util.showAddPopup(getContext())) {
                    initRemoveFromSavedMediaLayout(true, viewPos[1]);
                }
                else {
                    MediaObjectManage.saveToFavourite(new WeakReference<>(getContext()), mediaNewsObj);
                    updatebtnFav();
                    rlLayoutRemoveSavedMediaContainer.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    private void initPublicationSummaryCell(View view){
        txtNewsTitle = view.findViewById(R.id.txtNewsTitle);
        txtNewsDate = view.findViewById(R.id.txtNewsDate);
        txtNewsTag1 = view.findViewById(R.id.txtNewsTag1);
        txtNewsTag2 = view.findViewById(R.id.txtNewsTag2);
        llNewsTags = view.findViewById(R.id.llNewsTags);
        imgFavorites = view.findViewById(R.id.img_fav);
        imgFavorites.setOnClickListener(this);
    }

    private void initLayoutRemoveSavedMedia(View view) {
        rlLayoutRemoveSavedMediaContainer = view.findViewById(R.id.rlLayoutRemoveSavedMediaContainer);
        rlLayoutRemoveSavedMedia = view.findViewById(R.id.rlLayoutRemoveSavedMedia);
        rlLayoutRemoveSavedMedia.setBackground(getResources().getDrawable(R.drawable.drawable_top_tooltip));

        RelativeLayout rlLayoutMessageContainer = view.findViewById(R.id.rlLayoutMessageContainer);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlLayoutMessageContainer.getLayoutParams();
        // requireNonNull throws if the fragment has no context at this point.
        lp.topMargin = (int) Objects.requireNonNull(getContext()).getResources().getDimension(R.dimen.dimen_10dp);
        rlLayoutMessageContainer.setLayoutParams(lp);
        txt_tooltip_title = view.findViewById(R.id.txt_tooltip_title);
        txt_tooltip_description = view.findViewById(R.id.txt_tooltip_description);
        btn_tooltip_agree = view.findViewById(R.id.btn_tooltip_agree);
        btn_tooltip_cancel = view.findViewById(R.id.btn_tooltip_cancel);
        btn_tooltip_agree.setOnClickListener(this);
        btn_tooltip_cancel.setOnClickListener(this);
    }

    private void populatePublicationSummaryItem(){
        // An id of -1 counts as no item, and the title, date and tag views keep their layout
        // defaults.
        if (mediaNewsObj != null && mediaNewsObj.getId()!=-1){
            txtNewsTitle.setText(StringUtil.stringIsNotEmpty(mediaNewsObj.getTitle()) ? mediaNewsObj.getTitle() : "");
            txtNewsDate.setText(StringUtil.stringIsNotEmpty(mediaNewsObj.getDate()) ? mediaNewsObj.getDate() : "");
            // A null or empty tag array hides the whole tag row.
            if(mediaNewsObj.getNews_tags()!=null && (mediaNewsObj.getNews_tags()!=null && mediaNewsObj.getNews_tags().length()!=0)) {
                try{
                    llNewsTags.setVisibility(View.VISIBLE);
                    // One tag hides the second tag view. Two or more show only the first two, so
                    // tags ["a","b","c"] display "a" and "b".
                    if(mediaNewsObj.getNews_tags().length() == 1) {
                        txtNewsTag1.setVisibility(View.VISIBLE);
                        txtNewsTag1.setText(mediaNewsObj.getNews_tags().getString(0));
                        txtNewsTag2.setVisibility(View.GONE);
                    } else {
                        txtNewsTag1.setVisibility(View.VISIBLE);
                        txtNewsTag1.setText(mediaNewsObj.getNews_tags().getString(0));
                        txtNewsTag2.setVisibility(View.VISIBLE);
                        txtNewsTag2.setText(mediaNewsObj.getNews_tags().getString(1));
                    }
                } catch (Exception e) {
                    // Any failure while reading the tags hides the tag row, even if txtNewsTag1
                    // was already given text.
                    llNewsTags.setVisibility(View.GONE);
                }
            }
            else {
                llNewsTags.setVisibility(View.GONE);
            }
        }
    }

    private void openUrlLocally(String pdfUrl) {
        PdfFragment pdfFragment = new PdfFragment();
        Bundle pdfFragmentBundle = new Bundle();
        // The document URL is passed to PdfFragment under the "PDF_URL" argument key.
        pdfFragmentBundle.putString("PDF_URL", pdfUrl);
        pdfFragment.setArguments(pdfFragmentBundle);
        ActivityUtil.addFragment(new WeakReference<>(getActivity()), pdfFragment, PublicationSummaryFragment.FRAGMENT_TAG, "PdfFragment");
    }

    /**
     * Places the tooltip just above the star's screen position and shows it. It does nothing when
     * the fragment has no context.
     */
    public void initRemoveFromSavedMediaLayout(boolean shouldSave, int verticalScreenPos) {
        if(getContext()!=null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlLayoutRemoveSavedMedia.getLayoutParams();
            // getDimension returns pixels. For example, with the star at y = 600 px and dimen_18dp
            // resolving to 54 px, the top margin becomes 546.
            lp.topMargin = verticalScreenPos - (int) getContext().getResources().getDimension(R.dimen.dimen_18dp);
            rlLayoutRemoveSavedMedia.setLayoutParams(lp);
            // The tag holds the string resource id of the action the agree button stands for.
            btn_tooltip_agree.setTag(shouldSave ? R.string.add_to_favorites : R.string.remove_from_favorites);
            ViewUtil.initRemoveFromSavedMediaTexts(txt_tooltip_title, txt_tooltip_description, btn_tooltip_agree, false, shouldSave, false, getContext());
            // Stays visible until the agree or cancel button hides the container again.
            rlLayoutRemoveSavedMediaContainer.setVisibility(View.VISIBLE);
        }
    }

    private void updatebtnFav() {
        if(getContext()!=null) {
            // Looks up the stored favourites for an entry with the same id as the shown item.
            Collection<MediaObject> filteredList = ViewUtil.filter(MediaObjectManage.getFavouriteMedia(new WeakReference<>(getContext())), object -> object.getId() == mediaNewsObj.getId());
            // On a match the first stored copy is used. Otherwise the argument object is kept, and
            // its own isFavorite flag decides the icon.
            if (filteredList != null && filteredList.size() > 0) {
                mediaNewsObj = new ArrayList<>(filteredList).get(0);
            }
            imgFavorites.setImageResource(mediaNewsObj.isFavorite() ? R.drawable.star_slash : R.drawable.star);
            // The tint follows only isDownloaded: gray when downloaded, colorEnvy otherwise,
            // whatever the favourite state.
            ImageViewCompat.setImageTintList(imgFavorites, ColorStateList.valueOf(ContextCompat.getColor(getContext(),mediaNewsObj.isDownloaded()?R.color.colorDisabledGray:R.color.colorEnvy)));
        }
    }

}
