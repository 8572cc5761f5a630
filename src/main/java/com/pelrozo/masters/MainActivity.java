/*
 * Hosts the app's screens as fragments in content_main under a bottom navigation bar and picks the
 * first screen at launch. declareViews sends a notification launch with "type", "media_id" and
 * "media_type" to the media library or the events screen; otherwise openAppNormally shows home
 * when a network is available and the offline media fragment when it is not. The bar is kept in a
 * static field so that static helpers can hide it, show it, select home or update the
 * notifications badge; they act on the bar of the most recently created MainActivity. A
 * NetworkChangedReceiver is registered on the first resume and unregistered on destroy.
 * onBackPressed returns some screens to home and ignores back on root screens.
 */
package com.pelrozo.masters;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.DisplayCutout;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelrozo.masters.Events.EventsCoursesFragment;
import com.pelrozo.masters.Home.HomeFragment;
import com.pelrozo.masters.Loading.LoadingFragment;
import com.pelrozo.masters.MediaLibrary.MediaLibrary;
import com.pelrozo.masters.Menu.AboutUsFragment;
import com.pelrozo.masters.Menu.MenuFragment;
import com.pelrozo.masters.MyMedia.MyMediaFragment;
import com.pelrozo.masters.MyMedia.MyMediaOfflineFragment;
import com.pelrozo.masters.Notifications.NotificationsFragment;
import com.pelrozo.masters.Utils.ActivityUtil;
import com.pelrozo.masters.Utils.Constants;
import com.pelrozo.masters.Utils.HasNetworkConnection;
import com.pelrozo.masters.Utils.NetworkChangedReceiver;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;
import com.pelrozo.masters.Utils.Util;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Static and assigned in declareViews, so the static helpers below work only after some
     * MainActivity has run onCreate.
     */
    static BottomNavigationView bottomNavigationView;
    /**
     * The null check in onResume registers the receiver only once per activity instance, however
     * often it resumes.
     */
    private BroadcastReceiver mNetworkReceiver;
    /**
     * Public and static, so other code can log through it; it is assigned on every onCreate.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must be stored before declareViews, which reads the notification extras from it.
        intent = getIntent();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        declareViews(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mNetworkReceiver == null) {
            mNetworkReceiver = new NetworkChangedReceiver(MainActivity.this);
            registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        // The badge is recomputed on every resume, so notifications that arrive while the app is
        // in the background show up on return.
        updateNotificationsBadge(getApplicationContext());
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The decor view's root insets are read here, after the window is attached, because
        // findCutoutSafeArea depends on them.
        findCutoutSafeArea(MainActivity.this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered only when onResume has registered it.
        if (mNetworkReceiver != null) {
            unregisterReceiver(mNetworkReceiver);
        }
    }

    public static void findCutoutSafeArea(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            final DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            // Safe area top = cutout top inset minus the initial 24dp position
            if (displayCutout != null && displayCutout.getSafeInsetTop() > Util.convertDpToPixel(24)) {
                // For example, if 24dp converts to 72 px and the safe top inset is 120 px, the
                // stored height is 48. An inset of 72 px or less leaves the previous value
                // untouched.
                Constants.topSafeAreaheight = displayCutout.getSafeInsetTop() - Util.convertDpToPixel(24);
            }
        }
    }

    private void declareViews(Bundle savedInstanceState) {
        bottomNavigationView = findViewById(R.id.bottom_nav);
        // Labels are hidden, and a null tint list keeps each icon's own drawable colours.
        bottomNavigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED);
        bottomNavigationView.setItemIconTintList(null);
        // With this listener set, each setSelectedItemId call below both checks an item and opens
        // its screen.
        bottomNavigationView.setOnNavigationItemSelectedListener(this);

        // A notification launch needs the "type", "media_id" and "media_type" extras. If any of
        // them is missing, the app opens normally. A recreated activity (after a rotation) gets
        // the notification's screens back from its saved state, so they are opened only once.
        if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey("type")) {
                String notificationType = intent.getExtras().get("type").toString();
                if (intent.getExtras().containsKey("media_id") && intent.getExtras().containsKey("media_type")) {
                    // Returning here also skips the badge decrement, so the count drops only once
                    // per notification.
                    if (savedInstanceState != null) {
                        return;
                    }
                    // The new count is one less than Util.getBadgeNo, with a floor of 0. A count
                    // of 3 is stored as "2", and a count of 1 or 0 is stored as "0".
                    int newNotificationsNumbers = Util.getBadgeNo(getApplicationContext()) - 1;
                    SharedPreferencesUtil.saveValueToSharedPref(getApplicationContext(), "NEW_NOTIFICATIONS_COUNT", newNotificationsNumbers > 0 ? String.valueOf(newNotificationsNumbers) : "0");
                    updateNotificationsBadge(getApplicationContext());
                    String mediaId = intent.getExtras().get("media_id").toString();
                    String mediaType = intent.getExtras().get("media_type").toString();

                    int position = -1;
                    // Maps the notification type to a screen. "publish", "continue" and "popular"
                    // give 0 to 2, "event" gives 3, and any other type stays at -1 and falls to
                    // openAppNormally.
                    switch (notificationType) {
                        case "publish":
                            position = 0;
                            break;
                        case "continue":
                            position = 1;
                            break;
                        case "popular":
                            position = 2;
                            break;
                        case "event":
                            position = 3;
                            break;
                    }
                    switch (position) {
                        case 0:
                        case 1:
                        case 2:
                            // Selecting the menu item opens its screen through
                            // onNavigationItemSelected. The media library is then added with the
                            // launch data, and its notificationType argument holds the media_type
                            // extra, not the type extra.
                            bottomNavigationView.setSelectedItemId(R.id.nav_hamburger);

                            MediaLibrary mediaLibrary = new MediaLibrary();
                            final Bundle bundle = new Bundle();
                            bundle.putBoolean("isFromNotification", true);
                            bundle.putString("notificationType", mediaType);
                            bundle.putString("notificationInfo", mediaId);
                            mediaLibrary.setArguments(bundle);
                            ActivityUtil.addFragment(new WeakReference<>(this), mediaLibrary, "MENU", "MEDIA_LIBRARY");
                            break;
                        case 3:
                            //type for Events and courses or events screen
                            bottomNavigationView.setSelectedItemId(R.id.nav_hamburger);
                            // The events screen receives only the media id; media_type is not
                            // passed on.
                            EventsCoursesFragment eventsCoursesFragment = new EventsCoursesFragment();
                            final Bundle bundle1 = new Bundle();
                            bundle1.putBoolean("isFromNotification", true);
                            bundle1.putString("notificationInfo", mediaId);
                            eventsCoursesFragment.setArguments(bundle1);
                            ActivityUtil.addFragment(new WeakReference<>(this), eventsCoursesFragment, "MENU", "EVENTS_AND_COURSES");
                            break;
                        default:
                            openAppNormally();
                            break;
                    }
                } else {
                    openAppNormally();
                }
            } else {
                openAppNormally();
            }
        } else {
            openAppNormally();
        }
    }

    /**
     * Online, the bar's home item is selected, which loads the home screen through the navigation
     * listener. Offline, the offline media fragment is added to content_main and the back stack.
     * commitAllowingStateLoss commits even if the activity state has already been saved.
     */
    private void openAppNormally() {
        HasNetworkConnection networkConnection = new HasNetworkConnection(MainActivity.this);
        if (networkConnection.isNetworkAvailable()) {
            updateNotificationsBadge(getApplicationContext());
            bottomNavigationView.setSelectedItemId(R.id.nav_home);
        } else {
            MyMediaOfflineFragment myMediaFragment = new MyMediaOfflineFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.content_main, myMediaFragment, "MY_MEDIA_OFFLINE");
            transaction.addToBackStack("MY_MEDIA_OFFLINE");
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Back behaviour depends on the fragment currently in content_main.
     */
    @Override
    public void onBackPressed() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        if (supportFragmentManager != null) {
            Fragment fragment = supportFragmentManager.findFragmentById(R.id.content_main);
            // The notifications, my-media and menu screens return to home on back. On the menu
            // screen, an open email panel is closed first, and the second press returns home.
            if (fragment instanceof NotificationsFragment || fragment instanceof MyMediaFragment || fragment instanceof MenuFragment) {
                if (fragment instanceof MenuFragment) {
                    MenuFragment currentFragment = (MenuFragment) fragment;
                    if (currentFragment.rlEmailUs.getVisibility() == View.VISIBLE) {
                        currentFragment.rlEmailUs.setVisibility(View.GONE);
                    } else {
                        ActivityUtil.popBackToHome(new WeakReference<>(MainActivity.this), "HOME");
                    }
                } else {
                    ActivityUtil.popBackToHome(new WeakReference<>(MainActivity.this), "HOME");
                }
            } else {
                // About-us closes its email panel before allowing a normal back. On the offline,
                // loading and home screens back does nothing; every other screen gets the default
                // back.
                if (fragment instanceof AboutUsFragment) {
                    AboutUsFragment currentFragment = (AboutUsFragment) fragment;
                    if (currentFragment.rlEmailUs.getVisibility() == View.VISIBLE) {
                        currentFragment.rlEmailUs.setVisibility(View.GONE);
                    } else {
                        super.onBackPressed();
                    }
                } else if (!(fragment instanceof MyMediaOfflineFragment) && !(fragment instanceof LoadingFragment) && !(fragment instanceof HomeFragment))
                    super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returning true lets the bar show the tapped item as selected.
        onItemSelected(item.getItemId(), item);
        return true;
    }

    /**
     * The menu item is optional. Without it, the item is looked up by id in the bar's menu, and
     * ids that are not in the menu are never checked. A null fragment from getFragmentById leaves
     * everything unchanged.
     */
    private void onItemSelected(int selectedItemId, MenuItem... menuItems) {
        MenuItem menuItem = menuItems.length > 0 ? menuItems[0] : null;
        Pair<Fragment, String> fragmentInfo = ActivityUtil.getFragmentById(selectedItemId);
        Fragment fragment = fragmentInfo.first;
        String tag = fragmentInfo.second;
        if (fragment != null) {
            // When a HOME-tagged fragment already exists, showHomeScreen runs first;
            // changeFragment is called in either case.
            if (tag.equals("HOME")) {
                if (getSupportFragmentManager().findFragmentByTag(tag) != null) {
                    ActivityUtil.showHomeScreen(new WeakReference<>(MainActivity.this));
                }
                ActivityUtil.changeFragment(getSupportFragmentManager(), fragment, tag);
            } else
                ActivityUtil.changeFragment(getSupportFragmentManager(), fragment, tag);
            // Group 0 is made checkable and exclusive, so checking one item unchecks the others.
            bottomNavigationView.getMenu().setGroupCheckable(0, true, true);
            if (menuItem != null) {
                menuItem.setChecked(true);
            } else {
                if (bottomNavigationView.getMenu().findItem(selectedItemId) != null)
                    bottomNavigationView.getMenu().findItem(selectedItemId).setChecked(true);
            }
        }
    }

    public static void hideBottomNavigationView() {
        bottomNavigationView.setVisibility(View.GONE);
    }

    public static void showBottomNavigationView() {
        bottomNavigationView.setVisibility(View.VISIBLE);
    }

    public static void showHomescreen() {
        bottomNavigationView.setSelectedItemId(R.id.nav_home);
    }

    /**
     * From Android P on, the count is the number of this app's notifications still active in the
     * status bar; earlier versions use Util.getBadgeNo. A count of 0 clears and hides the badge,
     * and any other count is shown at the top start. Any exception, including one from a bar not
     * yet created, is printed and swallowed.
     */
    public static void updateNotificationsBadge(Context context) {
        if (context != null) {
            try {
                int notifyCount;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notifyCount = mNotificationManager == null ? 0 : mNotificationManager.getActiveNotifications().length;
                } else {
                    notifyCount = Util.getBadgeNo(context);
                }

                BadgeDrawable badge = bottomNavigationView.getOrCreateBadge(R.id.nav_notifications);
                if (notifyCount == 0) {
                    badge.clearNumber();
                    badge.setVisible(false);
                } else {
                    badge.setNumber(notifyCount);
                    badge.setVisible(true);
                }
                badge.setBadgeGravity(BadgeDrawable.TOP_START);
                badge.setBackgroundColor(context.getResources().getColor(R.color.colorMonza));
                badge.setBadgeTextColor(context.getResources().getColor(R.color.colorWhite));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Hides the badge, resets the stored count to "0" and cancels all of this app's shown
     * notifications. Any exception is printed and ignored, so a failure part-way leaves the
     * earlier steps done.
     */
    public static void clearNotificationsBadge(Context context) {
        try {
            BadgeDrawable badge = bottomNavigationView.getOrCreateBadge(R.id.nav_notifications);
            badge.clearNumber();
            badge.setVisible(false);
            SharedPreferencesUtil.saveValueToSharedPref(context, "NEW_NOTIFICATIONS_COUNT", "0");
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
