/*
 * Shows the About Us screen with a header, a back arrow and an email panel that the "email us"
 * button opens. Sending or cancelling closes the panel again. This fragment is the click listener
 * for all four clickable views, and onDestroyView clears them all.
 */
package com.pelrozo.masters.Menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pelrozo.masters.R;
import com.pelrozo.masters.Utils.ActivityUtil;
import com.pelrozo.masters.Utils.AnalyticsEvents;
import com.pelrozo.masters.Utils.ViewUtil;

import java.lang.ref.WeakReference;

public class AboutUsFragment extends Fragment implements View.OnClickListener {
    public static final String FRAGMENT_TAG = "ABOUT_US";

    ImageView imgBack;
    TextView txtHeaderTitle;
    Button btnEmailUs, btnEmail, btnCancelEmail;
    public static final int SENDING_EMAIL = 105;
    public RelativeLayout rlEmailUs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about_us, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsEvents.logScreenNameEvent("About Us", "MainActivity", new WeakReference<>(getContext()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listeners are removed so the views no longer hold this fragment after its view is
        // destroyed.
        imgBack.setOnClickListener(null);
        btnEmailUs.setOnClickListener(null);
        btnEmail.setOnClickListener(null);
        btnCancelEmail.setOnClickListener(null);
    }

    private void initViews(View v){
        imgBack = v.findViewById(R.id.img_back);
        imgBack.setOnClickListener(this);

        txtHeaderTitle = v.findViewById(R.id.txtHeaderTitle);
        txtHeaderTitle.setText(R.string.about_us_title);

        btnEmailUs = v.findViewById(R.id.btnAboutEmailUs);
        btnEmailUs.setOnClickListener(this);

        rlEmailUs = v.findViewById(R.id.rlEmailUs);

        btnEmail = v.findViewById(R.id.btnEmail);
        btnCancelEmail = v.findViewById(R.id.btnCancelEmail);

        btnEmail.setOnClickListener(this);
        btnCancelEmail.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The email panel is only toggled here: the about button opens it, and cancel or a
            // send closes it.
            case R.id.btnAboutEmailUs:
                rlEmailUs.setVisibility(View.VISIBLE);
                break;
            case R.id.btnCancelEmail:
                rlEmailUs.setVisibility(View.GONE);
                break;
            case R.id.btnEmail:
                // sendEmail gets the fragment itself, and the panel closes as soon as the call
                // returns.
                ViewUtil.sendEmail(this);
                rlEmailUs.setVisibility(View.GONE);
                break;
            case R.id.img_back:
                // The tag passed matches FRAGMENT_TAG and the tag MenuFragment uses when it adds
                // this screen.
                ActivityUtil.popBackToPrevScreen(new WeakReference<>((AppCompatActivity)getActivity()), "ABOUT_US");
                break;
        }
    }
}
