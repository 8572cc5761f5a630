/*
 * Shows the privacy-policy screen: it inflates the layout, wires a back button, and makes links in
 * several text views respond to taps. Two of those views get touch listeners that turn a touch
 * point into a character offset, find the link span at that offset, and then either scroll the
 * NestedScrollView to a section heading or run the link's own click. All views and listeners are
 * set up in initViews, which onViewCreated calls once the layout exists. onDestroyView clears two
 * of the listeners and the stored root view, and onResume logs a screen-view analytics event.
 */
package com.pelrozo.masters.Menu;

import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.pelrozo.masters.R;
import com.pelrozo.masters.Utils.ActivityUtil;
import com.pelrozo.masters.Utils.AnalyticsEvents;

import java.lang.ref.WeakReference;

/**
 * Implements View.OnClickListener only for the back arrow; no other view registers this fragment
 * as its click listener.
 */
public class PrivacyPolicyFragment extends Fragment implements View.OnClickListener{
    ImageView imgBack;
    /**
     * Tag handed to ActivityUtil.popBackToPrevScreen when the back arrow is tapped.
     */
    public static final String FRAGMENT_TAG = "PRIVACY_POLICY";
    TextView  txtHeaderTitle, txtCollectInfo, txtPrivacy_policy_title3, txtPrivacy_policy_title4, txtPrivacy_policy_title5,
            txtPrivacy_policy_title6, txtPrivacy_policy_title7,txtPrivacy_policy_title8, txtPrivacy_policy_title9,txtPrivacy_policy_title10,
            txtPrivacy_policy_title11,txtPrivacy_policy_title12,txtUnsubscribe,txtUnsubscribe2,txtDescr10,txtDescr12;
    NestedScrollView scrollViewPrivacyPolicy;
    /**
     * Holds the inflated root from onCreateView; onDestroyView sets it back to null.
     */
    View mLeak;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mLeak = inflater.inflate(R.layout.fragment_private_privacy, container, false);
        return mLeak;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run after the view exists, since every field below comes from findViewById on it.
        initViews(view);

    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen from another one logs the event again.
        AnalyticsEvents.logScreenNameEvent("Privacy Policy", "MainActivity",
                new WeakReference<>(getContext()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The touch lambdas read fragment fields such as scrollViewPrivacyPolicy, so detaching
        // them stops the old views from keeping references to this fragment.
        imgBack.setOnClickListener(null);
        txtUnsubscribe2.setOnTouchListener(null) ;
        mLeak = null;
    }

    private void initViews(View view) {
        imgBack = view.findViewById(R.id.img_back);
        imgBack.setOnClickListener(this);
        txtHeaderTitle = view.findViewById(R.id.txtHeaderTitle);
        txtHeaderTitle.setText(R.string.privacy_policy);
        scrollViewPrivacyPolicy = view.findViewById(R.id.scrollViewPrivacyPolicy);

        txtPrivacy_policy_title3 = view.findViewById(R.id.txtPrivacy_policy_title3);
        txtPrivacy_policy_title4 = view.findViewById(R.id.txtPrivacy_policy_title4);
        txtPrivacy_policy_title5 = view.findViewById(R.id.txtPrivacy_policy_title5);
        txtPrivacy_policy_title6 = view.findViewById(R.id.txtPrivacy_policy_title6);
        txtPrivacy_policy_title7 = view.findViewById(R.id.txtPrivacy_policy_title7);
        txtPrivacy_policy_title8 = view.findViewById(R.id.txtPrivacy_policy_title8);
        txtPrivacy_policy_title9 = view.findViewById(R.id.txtPrivacy_policy_title9);
        txtPrivacy_policy_title10 = view.findViewById(R.id.txtPrivacy_policy_title10);
        txtPrivacy_policy_title11 = view.findViewById(R.id.txtPrivacy_policy_title11);
        txtPrivacy_policy_title12= view.findViewById(R.id.txtPrivacy_policy_title12);

        txtUnsubscribe = view.findViewById(R.id.txtUnsubscribe);
        // Mask 0 stops later setText calls from auto-detecting links, while LinkMovementMethod
        // still makes spans already in the text respond to taps.
        txtUnsubscribe.setAutoLinkMask(0);
        txtUnsubscribe.setMovementMethod(LinkMovementMethod.getInstance());

        txtUnsubscribe2 = view.findViewById(R.id.txtUnsubscribe2);
        // Turns addresses found in the text into URLSpans; the touch listener below compares each
        // span's URL string exactly.
        Linkify.addLinks(txtUnsubscribe2, Linkify.ALL);
        txtUnsubscribe2.setAutoLinkMask(0);

        txtUnsubscribe2.setMovementMethod(LinkMovementMethod.getInstance());

        txtDescr10 = view.findViewById(R.id.txtDescr10);
        txtDescr10.setAutoLinkMask(0);
        txtDescr10.setMovementMethod(LinkMovementMethod.getInstance());

        txtDescr12 = view.findViewById(R.id.txtDescr12);
        txtDescr12.setAutoLinkMask(0);
        txtDescr12.setMovementMethod(LinkMovementMethod.getInstance());


        // Maps a touch to a character. For example, a touch at (120, 40) with total padding left
        // 16 and top 8 and no scroll becomes (104, 32) in layout space. The line holding y=32 is
        // then found, and the offset nearest x=104 on that line.
        txtUnsubscribe2.setOnTouchListener((v, event) -> {
            TextView widget = (TextView) v;
            CharSequence text = widget.getText();
            // Wraps the text so its spans can be queried by offset.
            Spannable spannable = Spannable.Factory.getInstance().newSpannable( text);
            int action = event.getAction();

            // Returning true on both DOWN and UP over a link keeps the view's own touch handling,
            // and so LinkMovementMethod, from also acting. Only UP scrolls or opens the link.
            // Touches outside any link return false and fall through.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Returns every clickable span covering the offset; only the first is used.
                ClickableSpan[] links = spannable.getSpans(off, off, ClickableSpan.class);
                if (links.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {

                        // The cast assumes each clickable span here is a URLSpan; any other
                        // ClickableSpan type would throw ClassCastException.
                        if (((URLSpan) links[0]).getURL().equals("www.personal-information.com")) {
                            // getTop is relative to the heading's parent, so the scroll lands on
                            // the heading only when that parent is the scroll view's content.
                            scrollViewPrivacyPolicy.scrollTo(0,txtPrivacy_policy_title11.getTop()) ;
                        } else{
                            // Any other link falls back to the span's own click behaviour.
                            links[0].onClick(widget);
                        }

                    }
                    return true;
                }
            }
            return false;
        });

        txtCollectInfo = view.findViewById(R.id.txtCollectInfo);
        Linkify.addLinks(txtCollectInfo, Linkify.ALL);
        // Linkify runs first, so the spans it adds already exist when the mask is cleared.
        txtCollectInfo.setAutoLinkMask(0);
        txtCollectInfo.setMovementMethod(LinkMovementMethod.getInstance());




        txtCollectInfo.setOnTouchListener((v, event) -> {
            TextView widget = (TextView) v;
            CharSequence text = widget.getText();
            Spannable spannable = Spannable.Factory.getInstance().newSpannable( text);
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] links = spannable.getSpans(off, off, ClickableSpan.class);
                if (links.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        // Each link maps to a heading two numbers higher: "info1" scrolls to
                        // title3 and "info10" to title12. A URL with no match does nothing, but
                        // the touch is still consumed.
                        if (((URLSpan) links[0]).getURL().equals("info1")) {
                            scrollViewPrivacyPolicy.scrollTo(0,txtPrivacy_policy_title3.getTop()) ;
                        } else if (((URLSpan) links[0]).getURL().equals("info2")) {
                            scrollViewPrivacyPolicy.scrollTo(0,txtPrivacy_policy_title4.getTop()) ;
                        }else if (((URLSpan) links[0]).getURL().equals("info3")) {
                            scrollViewPrivacyPolicy.scrollTo(0,txtPrivacy_policy_title5.getTop()) ;
                        }else if (((URLSpan) links[0]).getURL().equals("info4")) {
                            scrollViewPrivacyPolicy.scrollTo(0,txtPrivacy_policy_title6.getTop()) ;
                        }else if (((URLSpan) links[0]).getURL().equals("info5")) {
                            scrollViewPrivacyPolicy.scrollTo(0,txtPrivacy_policy_title7.getTop()) ;
                        }else if (((URLSpan) links[0]).getURL().equals("info6")) {
                            scrollViewPrivacyPolicy.scrollTo(0,txtPrivacy_policy_title8.getTop()) ;
                        }else if (((URLSpan) links[0]).getURL().equals("info7")) {
                            scrollViewPrivacyPolicy.scrollTo(0,txtPrivacy_policy_title9.getTop()) ;
                        }else if (((URLSpan) links[0]).getURL().equals("info8")) {
                            scrollViewPrivacyPolicy.scrollTo(0,txtPrivacy_policy_title10.getTop()) ;
                        }else if (((URLSpan) links[0]).getURL().equals("info9")) {
                            scrollViewPrivacyPolicy.scrollTo(0,txtPrivacy_policy_title11.getTop()) ;
                        }else if (((URLSpan) links[0]).getURL().equals("info10")) {
                            scrollViewPrivacyPolicy.scrollTo(0,txtPrivacy_policy_title12.getTop()) ;
                        }


                    }
                    return true;
                }
            }
            return false;
        });
    }


    @Override
    public void onClick(View v) {
        // Only the back arrow reaches this method, and the id check guards against other views
        // added later.
        if (v.getId() == R.id.img_back) {
            // Pops back using this fragment's tag, which assumes the host activity is an
            // AppCompatActivity.
            ActivityUtil.popBackToPrevScreen(new WeakReference<>((AppCompatActivity) getActivity()), FRAGMENT_TAG);
        }
    }
}
