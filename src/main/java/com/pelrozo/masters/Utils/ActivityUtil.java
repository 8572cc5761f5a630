package com.pelrozo.masters.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelrozo.masters.Home.HomeFragment;
import com.pelrozo.masters.Loading.LoadingFragment;
import com.pelrozo.masters.MainActivity;
import com.pelrozo.masters.Menu.MenuFragment;
import com.pelrozo.masters.MyMedia.MyMediaFragment;
import com.pelrozo.masters.Notifications.NotificationsFragment;
import com.pelrozo.masters.R;
import com.pelrozo.masters.Search.SearchFragment;

import java.lang.ref.WeakReference;

public class ActivityUtil {

    /**
     * Show toast message
     * @param message - custom error message
     * @param mContext - activity context
     */
    public static void showToast(String message, Context mContext) {
        // Posting to the main looper lets callers on any thread show a toast. The toast appears
        // later, not before this method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, so a null context just shows nothing.
                if (mContext != null)
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Display alert message
     * @param title - alert title
     * @param message - alert message
     * @param contextWeakReference - activity context
     */
    public static void displayAlert(String title, String message, WeakReference<Context> contextWeakReference) {
        // Runs on the main thread. The dialog is built only if the context is still reachable when
        // the post runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (contextWeakReference.get() != null) {

                    Context mContext = contextWeakReference.get();
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    // A null or empty title or message falls back to the generic error strings.
                    builder.setTitle(StringUtil.stringIsNotEmpty(title) ? title : mContext.getString(R.string.an_error_has_occurred));
                    builder.setMessage(StringUtil.stringIsNotEmpty(message) ? message : mContext.getString(R.string.please_try_again_later));
                    builder.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    /**
     * Hide soft keyboard
     * @param activity - current activity
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View focusedView = activity.getCurrentFocus();
            // The window token comes from the focused view, so nothing is hidden when no view has
            // focus.
            if (focusedView != null && inputMethodManager != null) {
                // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
                inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Add new fragment to {@link MainActivity} "FrameLayout content_main" view
     * @param activity - current activity
     * @param fragment New fragment to be launched
     * @param parentFragmentTag Provide parent fragment tag
     * @param newFragmentTags Provide a new fragment launch tag
     */
    public static void addFragment(WeakReference<FragmentActivity> activity, Fragment fragment, String parentFragmentTag, String newFragmentTags) {
        if (activity != null)
            try {
                FragmentManager fragmentManager = activity.get().getSupportFragmentManager();
                // The first launch adds the fragment under its tag. Later launches replace the
                // container contents instead. In both cases the back stack entry is named by the
                // tag, so it can be popped by name.
                if (fragmentManager.findFragmentByTag(newFragmentTags) == null) {
                    // commitAllowingStateLoss lets the transaction run even after the activity
                    // saved its state, at the cost of the change not being restored.
                    fragmentManager.beginTransaction().add(R.id.content_main, fragment, newFragmentTags).addToBackStack(newFragmentTags).commitAllowingStateLoss();
                } else {
                    fragmentManager.beginTransaction().replace(R.id.content_main, fragment).addToBackStack(newFragmentTags).commitAllowingStateLoss();
                }
            } catch (Exception e) {
                // Failures are printed and swallowed, so a failed navigation leaves the current
                // screen in place.
                e.printStackTrace();
            }
    }

    /**
     * Back to previous screen by returning to previous fragment
     * @param activity - current activity
     * @param fragmentTag - Provide a fragment tag
     */
    public static void popBackToPrevScreen(WeakReference<AppCompatActivity> activity, String fragmentTag){
        if (activity != null && activity.get() != null && activity.get().getFragmentManager() != null) {
            // POP_BACK_STACK_INCLUSIVE removes the named entry and everything above it. A tag with
            // no matching entry pops nothing.
            activity.get().getSupportFragmentManager().popBackStack(fragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Pop back stack up to the given fragment and show the home screen
     * @param activity - current activity
     * @param fragmentTag - Provide a fragment tag
     */
    public static void popBackToHome(WeakReference<AppCompatActivity> activity, String fragmentTag) {
        if (activity != null && activity.get() != null && activity.get().getFragmentManager() != null) {
            // The pop is only enqueued, so showHomescreen runs before the back stack has changed.
            activity.get().getSupportFragmentManager().popBackStack(fragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            MainActivity.showHomescreen();
        }
    }

    /**
     * Go back to "HOMESCREEN"
     * @param activity - current activity
     */
    public static void showHomeScreen(WeakReference<AppCompatActivity> activity){
        if (activity != null && activity.get() != null && activity.get().getFragmentManager() != null) {
            // "HOME" must match the tag getFragmentById gives nav_home.
            activity.get().getSupportFragmentManager().popBackStack("HOME", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Return Fragment and fragment tag by Navigation bottom id button
     * @param id - navigation item id
     * @return pair of fragment and its tag
     */
    public static Pair<Fragment, String> getFragmentById(int id) {
        // An id that matches no case returns a pair of null and "", which changeFragment ignores.
        Fragment fragment = null;
        String tag = "";
        switch (id) {
            case R.id.nav_home:
                fragment = new HomeFragment();
                tag = "HOME";
                break;
            case R.id.nav_media:
                fragment = new MyMediaFragment();
                tag = "MY_MEDIA";
                break;
            case R.id.nav_search:
                fragment = new SearchFragment();
                tag = "SEARCH_FRAGMENT";
                break;
            case R.id.nav_notifications:
                fragment = new NotificationsFragment();
                tag = "NOTIFICATIONS";
                break;
            case R.id.nav_hamburger:
                fragment = new MenuFragment();
                tag = "MENU";
                break;

        }
        return new Pair<>(fragment, tag);
    }

    /**
     * Change current fragment
     * @param supportFragmentManager - fragment manager
     * @param fragment - fragment to display
     * @param tag - fragment tag
     */
    public static void changeFragment(FragmentManager supportFragmentManager, Fragment fragment, String tag) {
        // Nothing happens without a manager and a fragment. Unlike addFragment, the replace keeps
        // the tag on the fragment but adds an unnamed back stack entry, so popping by tag goes
        // back to the entry from the first add.
        if (supportFragmentManager != null && fragment != null)
            if (supportFragmentManager.findFragmentByTag(tag) == null) {
                supportFragmentManager.beginTransaction().add(R.id.content_main, fragment, tag).addToBackStack(tag).commitAllowingStateLoss();
            } else {
                supportFragmentManager.beginTransaction().replace(R.id.content_main, fragment, tag).addToBackStack(null).commitAllowingStateLoss();
            }

    }

    /**
     * Display {@link LoadingFragment}
     * @param fragmentManager - fragment manager
     * @return - new {@link LoadingFragment}
     */
    public static LoadingFragment displayLoading(FragmentManager fragmentManager) {
        // A new instance is made on every call. Callers keep the returned one to pass to
        // dismissLoading.
        LoadingFragment loadingFragment = new LoadingFragment();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("loadingFragment");
        if (prev != null) {
            // Removal is committed together with show()
            ft.remove(prev);
        }
        // Putting the dialog on the back stack lets Back close it.
        ft.addToBackStack("loadingFragment");
        loadingFragment.show(ft, "loadingFragment");
        return loadingFragment;
    }

    /**
     * Dismiss {@link LoadingFragment}
     * @param loadingFragment - current LoadingFragment
     * @param fragmentManager - fragment manager
     * @return - null - reset previous LoadingFragment
     */
    public static LoadingFragment dismissLoading(LoadingFragment loadingFragment, FragmentManager fragmentManager) {
        // A null loadingFragment does nothing.
        if (loadingFragment != null) {
            loadingFragment.dismiss();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Anything still registered under the tag is removed as well.
            Fragment prev = fragmentManager.findFragmentByTag("loadingFragment");
            if (prev != null) {
                ft.remove(prev).commitAllowingStateLoss();
            }
        }
        // Always null, so callers can clear their field with loading = dismissLoading(loading,
        // fm).
        return null;
    }

}
