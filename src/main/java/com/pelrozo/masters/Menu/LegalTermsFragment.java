/*
 * Shows the static legal terms screen, sets its header title and handles only the back arrow,
 * which pops this screen by its "LEGAL_TERMS" tag.
 */
package com.pelrozo.masters.Menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pelrozo.masters.R;
import com.pelrozo.masters.Utils.ActivityUtil;
import com.pelrozo.masters.Utils.AnalyticsEvents;

import java.lang.ref.WeakReference;

public class LegalTermsFragment extends Fragment implements View.OnClickListener {
    public static final String FRAGMENT_TAG = "LEGAL_TERMS";

    ImageView imgBack;
    TextView txtHeaderTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_legal_terms, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is logged each time it becomes visible, not only when it is created.
        AnalyticsEvents.logScreenNameEvent("Legal Terms", "MainActivity", new WeakReference<>(getContext()));
    }

    /**
     * Runs from onViewCreated, so the views already exist; the back listener set here is never
     * cleared when the view is destroyed.
     */
    private void initViews(View v){
        imgBack = v.findViewById(R.id.img_back);
        imgBack.setOnClickListener(this);

        txtHeaderTitle = v.findViewById(R.id.txtHeaderTitle);
        txtHeaderTitle.setText(R.string.legal_terms);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_back:
                // The tag matches FRAGMENT_TAG and the one MenuFragment passes when adding this
                // screen.
                ActivityUtil.popBackToPrevScreen(new WeakReference<>((AppCompatActivity) getActivity()), "LEGAL_TERMS");
                break;
        }
    }
}
