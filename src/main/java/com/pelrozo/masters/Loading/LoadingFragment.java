/*
 * Shows a full-screen, transparent loading dialog that the back key cannot cancel, with four dots
 * that fade in one after another in a repeating cycle. onViewCreated collects the dots and starts
 * the first pass. The listener on the last dot's animator hides every dot and starts the next
 * pass. animationStop, set in onStop and onDestroyView, is checked before each restart.
 */
package com.pelrozo.masters.Loading;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.pelrozo.masters.R;

import java.util.ArrayList;
import java.util.List;

public class LoadingFragment extends DialogFragment {
    /**
     * The four dots in layout order, filled by declareLoadingViews; null before the view exists
     * and after onStop or onDestroyView, which makes animateLoadingViews do nothing.
     */
    private List<View> listBullets;
    private View mLeak;
    private boolean animationStop = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                //back press is ignored while loading
            }
        };

        // requestFeature has to run before the dialog gets its content, which DialogFragment sets
        // later from onCreateView, so it is done here on the new dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(getActivity() != null) {
            // Changes the soft-input mode of the host activity's window, not of this dialog.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        mLeak = inflater.inflate(R.layout.layout_loading, container, false);

        return mLeak;
    }


    @Override
    public void onStart() {
        super.onStart();

        //safety check
        Dialog dialog = getDialog();

        if (dialog != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT); //set layout for dialog
            // Together with the match-parent size, the transparent background leaves the inflated
            // layout as the only visible content over the screen.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onStop() {
        super.onStop();

        animationStop = true;

        listBullets = null;

        if(animatorListener != null){
            animatorListener = null;
        }

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        animationStop = true;

        listBullets = null;

        if(animatorListener != null){
            animatorListener = null;
        }

        mLeak = null;

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        declareLoadingViews(view);
        animateLoadingViews();
    }


    public void declareLoadingViews(View view) {
        listBullets = new ArrayList<View>(4);

        View viewDot0 = view.findViewById(R.id.view_dot_0);
        View viewDot1 = view.findViewById(R.id.view_dot_1);
        View viewDot2 = view.findViewById(R.id.view_dot_2);
        View viewDot3 = view.findViewById(R.id.view_dot_3);

        listBullets.add(viewDot0);
        listBullets.add(viewDot1);
        listBullets.add(viewDot2);
        listBullets.add(viewDot3);
    }


    public void animateLoadingViews() {
        long delay = 400;
        if (listBullets != null && !animationStop) {
            for (View item : listBullets) {
                // Start delay and duration both equal the running delay, so dot 0 fades over
                // 400–800 ms, dot 1 over 800–1600, dot 2 over 1200–2400 and dot 3 over 1600–3200,
                // which makes dot 3 finish last.
                ObjectAnimator animator = ObjectAnimator.ofFloat(item, "alpha", 0, 1);
                animator.setStartDelay(delay);
                animator.setDuration(delay);
                // Only the last dot's animator carries the listener, matched by view id rather
                // than loop index, so a pass restarts once, after the slowest fade.
                if (item.getId() == R.id.view_dot_3) {
                    animator.addListener(animatorListener);
                }

                animator.start();
                delay += 400;
            }
        }
    }


    private void hideLoadingDots() {
        if (listBullets != null) {
            for (int i = 0; i < listBullets.size(); i++) {
                // Resetting alpha makes all four dots vanish together before the next pass fades
                // them in again one by one.
                listBullets.get(i).setAlpha(0);
            }
        }
    }


    Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            hideLoadingDots();
            // Checked again here because onStop or onDestroyView may have run while this pass was
            // still animating.
            if (!animationStop) {
                animateLoadingViews();
            }
        }
    };


}
