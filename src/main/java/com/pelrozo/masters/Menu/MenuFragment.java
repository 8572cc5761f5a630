/*
 * Builds the main menu and routes each tap to a screen. Media library entries open MediaLibrary
 * with a type index; other entries add the web TV, events, about, privacy or legal screens. The
 * back arrow returns home, and logout calls the shared logout routine. The arrow beside the media
 * library expands or collapses its four-row list with a height animation that uses one shared
 * update listener. initViews finds and wires the views after inflation, an email panel opens and
 * closes in place, and onDestroyView detaches every listener set there.
 */
package com.pelrozo.masters.Menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pelrozo.masters.Events.EventsCoursesFragment;
import com.pelrozo.masters.MediaLibrary.MediaLibrary;
import com.pelrozo.masters.R;
import com.pelrozo.masters.Utils.ActivityUtil;
import com.pelrozo.masters.Utils.AnalyticsEvents;
import com.pelrozo.masters.Utils.Util;
import com.pelrozo.masters.Utils.ViewUtil;
import com.pelrozo.masters.WebTV.WebTVFragment;

import java.lang.ref.WeakReference;

public class MenuFragment extends Fragment implements View.OnClickListener {
    public static final String FRAGMENT_TAG = "MENU";

    ImageView imgBack, imgMediaArrow;
    TextView textViewLogout, txtMenuLectures, txtMenuPublicationsSummaries, txtMenuImageLibrary, txtMenuScientificDigests;
    TextView text_view_events, text_view_web_tv, text_view_about_us, text_view_email_us, text_view_privacy_policy, text_view_legal_terms;
    LinearLayout llMenuMediaLibrary;
    /**
     * Holds the inflated root view from onCreateView until onDestroyView clears it.
     */
    private View mLeak;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLeak = inflater.inflate(R.layout.fragment_menu, container, false);
        return mLeak;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsEvents.logScreenNameEvent("Menu", "MainActivity", new WeakReference<>(getContext()));
    }

    /**
     * Each view found here is used without a null check, so fragment_menu must contain every one
     * of these ids.
     */
    private void initViews(View v){
        imgBack = v.findViewById(R.id.img_back);
        textViewLogout = v.findViewById(R.id.text_view_logout);
        imgMediaArrow = v.findViewById(R.id.imgMediaArrow);
        txtMenuLectures = v.findViewById(R.id.txtMenuLectures);
        txtMenuPublicationsSummaries = v.findViewById(R.id.txtMenuPublicationsSummaries);
        txtMenuImageLibrary = v.findViewById(R.id.txtMenuImageLibrary);
        txtMenuScientificDigests = v.findViewById(R.id.txtMenuScientificDigests);
        llMenuMediaLibrary = v.findViewById(R.id.llMenuMediaLibrary);

        TextView txtViewTitle = v.findViewById(R.id.txtHeaderTitle);
        txtViewTitle.setText(R.string.menu);

        imgBack.setOnClickListener(this);
        textViewLogout.setOnClickListener(this);
        imgMediaArrow.setOnClickListener(this);
        txtMenuLectures.setOnClickListener(this);
        txtMenuPublicationsSummaries.setOnClickListener(this);
        txtMenuImageLibrary.setOnClickListener(this);
        txtMenuScientificDigests.setOnClickListener(this);

        text_view_events = v.findViewById(R.id.text_view_events);
        text_view_events.setOnClickListener(this);

        text_view_web_tv = v.findViewById(R.id.text_view_webtv);
        text_view_web_tv.setOnClickListener(this);

        text_view_about_us = v.findViewById(R.id.text_view_about_us);
        text_view_email_us = v.findViewById(R.id.text_view_email_us);
        text_view_privacy_policy = v.findViewById(R.id.text_view_privacy_policy);
        text_view_legal_terms = v.findViewById(R.id.text_view_legal_terms);

        text_view_about_us.setOnClickListener(this);
        text_view_email_us.setOnClickListener(this);
        text_view_privacy_policy.setOnClickListener(this);
        text_view_legal_terms.setOnClickListener(this);

        // EmailUs
        rlEmailUs = v.findViewById(R.id.rlEmailUs);
        btnEmail = v.findViewById(R.id.btnEmail);
        btnCancelEmail = v.findViewById(R.id.btnCancelEmail);
        btnEmail.setOnClickListener(this);
        btnCancelEmail.setOnClickListener(this);

        // Each frame writes the animated height, in pixels, into the list's layout params and
        // requests a new layout. Changing the params alone does not remeasure the view.
        animationUpdateListener = animation -> {
            llMenuMediaLibrary.getLayoutParams().height = (int) animation.getAnimatedValue();
            llMenuMediaLibrary.requestLayout();
        };
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        imgBack.setOnClickListener(null);
        textViewLogout.setOnClickListener(null);
        imgMediaArrow.setOnClickListener(null);
        txtMenuLectures.setOnClickListener(null);
        txtMenuPublicationsSummaries.setOnClickListener(null);
        txtMenuImageLibrary.setOnClickListener(null);
        txtMenuScientificDigests.setOnClickListener(null);
        text_view_events.setOnClickListener(null);
        text_view_web_tv.setOnClickListener(null);
        text_view_about_us.setOnClickListener(null);
        text_view_email_us.setOnClickListener(null);
        text_view_privacy_policy.setOnClickListener(null);
        text_view_legal_terms.setOnClickListener(null);
        btnEmail.setOnClickListener(null);
        btnCancelEmail.setOnClickListener(null);
        // The listener and root view are dropped so they can be collected with the destroyed view.
        // The lines above detach the same click listeners that initViews set.
        animationUpdateListener = null;
        mLeak = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.text_view_logout:
                // Logout needs a context, so it runs only while the fragment is attached.
                if(getContext() != null) Util.performLogout(getContext(), new WeakReference<>(getActivity()));
                break;
            case R.id.img_back:
                ActivityUtil.popBackToHome(new WeakReference<>((AppCompatActivity) getActivity()), "HOME");
                break;
            case R.id.txtMenuLectures:
                // The index tells MediaLibrary which type to select: 0 for lectures, 1 for
                // publications and summaries, 2 for the image library and 3 for scientific
                // digests.
                openMediaLibrary(0);
                break;
            case R.id.txtMenuPublicationsSummaries:
                openMediaLibrary(1);
                break;
            case R.id.txtMenuImageLibrary:
                openMediaLibrary(2);
                break;
            case R.id.txtMenuScientificDigests:
                openMediaLibrary(3);
                break;
            case R.id.imgMediaArrow:
                // Current visibility sets the direction. A visible list collapses and the arrow
                // turns down; a hidden list expands and the arrow turns up.
                boolean isVisible = llMenuMediaLibrary.getVisibility() == View.VISIBLE;
                imgMediaArrow.setImageResource(isVisible ? R.drawable.chevron_down : R.drawable.chevron_up);
                if(isVisible){
                    // The full height is four rows of dimen_52dp, and the dimension is cast to int
                    // before the multiply. At a density where it is 136.5 px, the target is 136 *
                    // 4 = 544 px.
                    ValueAnimator va = ValueAnimator.ofInt((int) getResources().getDimension(R.dimen.dimen_52dp) * 4, 0);
                    va.setDuration(300);
                    va.addUpdateListener(animationUpdateListener);
                    va.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The list becomes GONE only when the animation ends, so the shrink
                            // stays visible. Both listeners are then removed so the finished
                            // animator keeps no reference to them.
                            llMenuMediaLibrary.setVisibility(View.GONE);
                            va.removeUpdateListener(animationUpdateListener);
                            va.removeListener(this);
                        }
                    });
                    va.start();
                }else{
                    // The list is made visible before it grows from 0 so that every frame is
                    // drawn.
                    llMenuMediaLibrary.setVisibility(View.VISIBLE);
                    ValueAnimator va = ValueAnimator.ofInt(0, (int) getResources().getDimension(R.dimen.dimen_52dp) * 4);
                    va.setDuration(300);
                    va.addUpdateListener(animationUpdateListener);
                    va.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            va.removeUpdateListener(animationUpdateListener);
                            va.removeListener(this);
                        }
                    });
                    va.start();
                }
                break;
            case R.id.text_view_webtv:
                WebTVFragment webTVFragment = new WebTVFragment();
                // Each screen is added with "MENU" as the first tag and its own tag as the second;
                // the about and legal tags match those screens' FRAGMENT_TAG.
                ActivityUtil.addFragment(new WeakReference<>(getActivity()), webTVFragment, "MENU", "WEB_TV");
                break;
            case R.id.text_view_events:
                EventsCoursesFragment eventsCoursesFragment = new EventsCoursesFragment();
                ActivityUtil.addFragment(new WeakReference<>(getActivity()), eventsCoursesFragment, "MENU", "EVENTS_AND_COURSES");
                break;
            case R.id.text_view_about_us:
                AboutUsFragment aboutUsFragment = new AboutUsFragment();
                ActivityUtil.addFragment(new WeakReference<>(getActivity()), aboutUsFragment, "MENU", "ABOUT_US");
                break;
            case R.id.text_view_email_us:
                // The email panel opens over the menu and closes on cancel or once sendEmail
                // returns.
                rlEmailUs.setVisibility(View.VISIBLE);
                break;
            case R.id.btnCancelEmail:
                rlEmailUs.setVisibility(View.GONE);
                break;
            case R.id.btnEmail:
                ViewUtil.sendEmail(this);
                rlEmailUs.setVisibility(View.GONE);
                break;
            case R.id.text_view_privacy_policy:
                PrivacyPolicyFragment privacyPolicyFragment = new PrivacyPolicyFragment();
                ActivityUtil.addFragment(new WeakReference<>(getActivity()), privacyPolicyFragment, "MENU", "PRIVACY_POLICY");
                break;
            case R.id.text_view_legal_terms:
                LegalTermsFragment legalTermsFragment = new LegalTermsFragment();
                ActivityUtil.addFragment(new WeakReference<>(getActivity()), legalTermsFragment, "MENU", "LEGAL_TERMS");
                break;
        }
    }

    /**
     * The type goes in the "SELECTED_MEDIA_TYPE" argument, so MediaLibrary reads it from its
     * arguments bundle, which is kept when the fragment is recreated.
     */
    private void openMediaLibrary(int selectedType){
        MediaLibrary mediaLibrary = new MediaLibrary();
        Bundle bundle = new Bundle();
        bundle.putInt("SELECTED_MEDIA_TYPE", selectedType);
        mediaLibrary.setArguments(bundle);
        ActivityUtil.addFragment(new WeakReference<>(getActivity()), mediaLibrary, "MENU", "MEDIA_LIBRARY");
    }

    // EmailUs
    public RelativeLayout rlEmailUs;
    Button btnEmail, btnCancelEmail;
    /**
     * Every expand and collapse animation shares this listener. It is created in initViews and set
     * to null in onDestroyView, so it is only set while the view exists.
     */
    ValueAnimator.AnimatorUpdateListener animationUpdateListener;
}
