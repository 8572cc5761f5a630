/*
 * Checks the notifications screen, the handling of push messages and the deep links a notification
 * tap carries, against the signed-in app and the local server. push builds a RemoteMessage from
 * the notification payload keys plus data pairs and hands it straight to
 * MyFirebaseMessagingService. tapIntent then takes the intent saved in the posted notification's
 * content PendingIntent, which AppRun.start uses to open MainActivity as a tap would. The stored
 * NEW_NOTIFICATIONS_COUNT and the badge on the notifications tab are shared state that tests seed
 * and read between steps. serverStatus queries the server directly through ApiNotifications.
 */
package com.pelrozo.masters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.pelrozo.masters.API.ApiLibrary;
import com.pelrozo.masters.API.ApiNotifications;
import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Entities.UserObject;
import com.pelrozo.masters.Events.EventsCoursesFragment;
import com.pelrozo.masters.FCM.MyFirebaseMessagingService;
import com.pelrozo.masters.Home.HomeFragment;
import com.pelrozo.masters.MediaLibrary.MediaLibrary;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;
import com.pelrozo.masters.Utils.StringUtil;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import server.StandInServer;

/** The notifications screen, push messages and the deep links they carry. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() throws InterruptedException {
        AppRun.settle();
        StandInServer.stop();
    }

    // ---- notifications screen ----

    @Test
    public void screenListsMarksReadAndOpensItems() throws Exception {
        Activity main = mainWithLibrary();
        // One push before the screen opens raises the badge to 1.
        push("type", "publish", "media_type", "22", "media_id", "4001");
        assertEquals(1, badge(main).getNumber());

        RecyclerView list = openNotifications(main);
        View first = row(list, 0);
        assertEquals("New publication summary", text(first, R.id.txtNotificationTitle));
        assertEquals("TAVR in Low-Risk Patients: Five-Year Results", text(first, R.id.txtNotificationDescription));
        // The first row's timestamp falls on today, so it gets the "Today" label. The row at
        // position 2 is four days back and shows month and day instead.
        assertEquals("Today", text(first, R.id.txtNotificationDate));
        TextView title = first.findViewById(R.id.txtNotificationTitle);
        assertSame(ResourcesCompat.getFont(context, R.font.merriweather_sans_bold), title.getTypeface());
        assertEquals(View.GONE, first.findViewById(R.id.imgNotification).getVisibility());
        View digest = row(list, 2);
        // Formatted in the default locale, the same form dateLabelsCountWholeDays checks for older
        // dates.
        assertEquals(new SimpleDateFormat("MMMM dd").format(daysFromToday(-4)), text(digest, R.id.txtNotificationDate));
        ImageView image = digest.findViewById(R.id.imgNotification);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The row image starts as the placeholder; a different source resource means the server
        // image has loaded into it.
        AppRun.waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.icon_placeholder);

        // Opening the screen clears the posted notifications, resets the stored count to "0" and
        // hides the badge.
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        assertEquals("0", SharedPreferencesUtil.getValueFromSharedPref(context, "NEW_NOTIFICATIONS_COUNT"));
        assertFalse(badge(main).isVisible());
        // The server changes the status only after the screen has asked for it, so this polls
        // until the first notification's status reads "2".
        AppRun.waitFor(() -> "2".equals(serverStatus()));

        digest.performClick();
        AppRun.idle();
        Fragment pdf = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("PdfFragment");
        // A digest row opens a PdfFragment whose PDF_URL ends with that digest's file path.
        assertTrue(pdf.getArguments().getString("PDF_URL").endsWith("/files/digest-2001.pdf"));
    }

    @Test
    public void readRowsSwitchAndTooltip() throws Exception {
        Activity main = mainWithLibrary();
        openNotifications(main);
        // Waiting for the server status before leaving makes sure the second visit loads rows the
        // server has already changed.
        AppRun.waitFor(() -> "2".equals(serverStatus()));
        main.findViewById(R.id.nav_home).performClick();
        AppRun.idle();
        TextView title = row(openNotifications(main), 0).findViewById(R.id.txtNotificationTitle);
        // On the second visit the first row's title uses the regular font, where the first visit
        // showed it bold.
        assertSame(ResourcesCompat.getFont(context, R.font.merriweather_sans_regular), title.getTypeface());

        // The switch opens the system notification settings for this package and does not change a
        // setting inside the app.
        main.findViewById(R.id.switchNotification).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(context.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        View tooltip = main.findViewById(R.id.txtNotificationTooltip);
        tooltip.performClick();
        assertEquals(View.GONE, tooltip.getVisibility());
    }

    @Test
    public void refusedListShowsEmptyState() throws Exception {
        Activity main = mainWithLibrary();
        UserObject user = SharedPreferencesUtil.getAccountInfo(context);
        // A token the server refuses makes the list request fail. The screen must then show the
        // empty-state view and hide the list.
        user.setToken("expired");
        SharedPreferencesUtil.saveAccountInfo(user, context);
        main.findViewById(R.id.nav_notifications).performClick();
        AppRun.idle();
        View empty = main.findViewById(R.id.rlNoMediaSaved);
        AppRun.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.rvNotifications).getVisibility());
    }

    @Test
    public void dateLabelsCountWholeDays() {
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long hour = 3600_000L;
        long now = System.currentTimeMillis();
        // One hour back is still today, and 25 hours back is the previous day. At 50 hours the
        // date is past yesterday, so it takes the "MMMM dd" form. An empty timestamp yields an
        // empty label.
        assertEquals("Today", StringUtil.getDateForNotification(server.format(new Date(now - hour))));
        assertEquals("Yesterday", StringUtil.getDateForNotification(server.format(new Date(now - 25 * hour))));
        Date old = new Date(now - 50 * hour);
        assertEquals(new SimpleDateFormat("MMMM dd").format(old), StringUtil.getDateForNotification(server.format(old)));
        assertEquals("", StringUtil.getDateForNotification(""));
    }

    // ---- push receipt ----

    @Test
    public void pushPostsNotificationThatOpensMain() throws Exception {
        Activity main = AppRun.launchSignedIn();
        // The empty media_type must still reach the tap intent as an empty string, as the
        // assertions below read it back.
        push("type", "event", "media_type", "", "media_id", "6008");
        List<Notification> posted = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        // The notification uses fcm_default_channel, with title and body taken from the
        // gcm.notification keys of notificationBundle.
        assertEquals("fcm_default_channel", n.getChannelId());
        assertEquals("Course", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new course is open", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap target is MainActivity, with the push's data copied in as string extras.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("event", tap.getStringExtra("type"));
        assertEquals("6008", tap.getStringExtra("media_id"));
        assertEquals("", tap.getStringExtra("media_type"));
        // From an unset count, one push stores "1" and shows 1 on the badge.
        assertEquals("1", SharedPreferencesUtil.getValueFromSharedPref(context, "NEW_NOTIFICATIONS_COUNT"));
        assertTrue(badge(main).isVisible());
        assertEquals(1, badge(main).getNumber());
    }

    @Test
    public void pushWithoutNotificationOrDataIsIgnored() throws Exception {
        AppRun.launchSignedIn();
        // The first message has data but no notification keys, and the second has notification
        // keys but no data. Neither posts a notification or writes the count, which stays unset
        // and reads "".
        receive(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("type", "publish").build());
        receive(new RemoteMessage(notificationBundle()));
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        assertEquals("", SharedPreferencesUtil.getValueFromSharedPref(context, "NEW_NOTIFICATIONS_COUNT"));
    }

    // ---- deep links ----

    @Test
    public void publishLinkOpensItemOnItsTab() throws Exception {
        AppRun.launchSignedIn();
        // The count is seeded at "1" before the push, and it must read "1" again once the link has
        // opened.
        SharedPreferencesUtil.saveValueToSharedPref(context, "NEW_NOTIFICATIONS_COUNT", "1");
        Activity main = AppRun.start(tapIntent("type", "publish", "media_type", "22", "media_id", "4001"));
        assertEquals("1", SharedPreferencesUtil.getValueFromSharedPref(context, "NEW_NOTIFICATIONS_COUNT"));
        // The item opens by itself once the library has loaded; its MEDIA_NEWS_OBJ argument
        // carries the pushed media_id.
        AppRun.waitFor(() -> fragment(main, "PublicationSummaryFragment") != null);
        MediaObject opened = (MediaObject) fragment(main, "PublicationSummaryFragment").getArguments().getSerializable("MEDIA_NEWS_OBJ");
        assertEquals(4001, opened.getId());
        // Filter tab 1 of the library behind the item must be Publication Summaries, with its
        // underline shown.
        View tab = row(fragment(main, "MEDIA_LIBRARY").getView().findViewById(R.id.rvMediaFilters), 1);
        assertEquals("Publication Summaries", text(tab, R.id.txtMediaFilterName));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.vMediaFilterBottomLine).getVisibility());
    }

    @Test
    public void eventLinkOpensEventsAtItsMonth() throws Exception {
        AppRun.launchSignedIn();
        Intent tap = tapIntent("type", "event", "media_type", "", "media_id", "6008");
        // The count is seeded at "0" after the push, so the check below shows that opening the
        // link leaves a zero count at zero.
        SharedPreferencesUtil.saveValueToSharedPref(context, "NEW_NOTIFICATIONS_COUNT", "0");
        Activity main = AppRun.start(tap);
        assertEquals("0", SharedPreferencesUtil.getValueFromSharedPref(context, "NEW_NOTIFICATIONS_COUNT"));
        // The month label is empty until the calendar loads, so the wait covers both the fragment
        // and its text.
        AppRun.waitFor(() -> fragment(main, "EVENTS_AND_COURSES") instanceof EventsCoursesFragment
                && !text(fragment(main, "EVENTS_AND_COURSES").getView(), R.id.txtCalendarMonthYear).isEmpty());
        // The expected heading is the month 110 days from today, with US English month names,
        // compared as text.
        String month = new SimpleDateFormat("MMMM yyyy", Locale.US).format(daysFromToday(110));
        assertEquals(month, text(fragment(main, "EVENTS_AND_COURSES").getView(), R.id.txtCalendarMonthYear));
    }

    @Test
    public void otherExtrasOpenHome() throws Exception {
        AppRun.launchSignedIn();
        // Without media_type the tap opens Home and no library. The count "1" comes from the
        // single push made by tapIntent.
        Activity noMediaType = AppRun.start(tapIntent("type", "publish", "media_id", "4001"));
        assertTrue(fragment(noMediaType, "HOME") instanceof HomeFragment);
        assertNull(fragment(noMediaType, "MEDIA_LIBRARY"));
        assertEquals("1", SharedPreferencesUtil.getValueFromSharedPref(context, "NEW_NOTIFICATIONS_COUNT"));
        // An unknown type also opens Home, even with media_type and media_id present.
        Activity unknownType = AppRun.start(tapIntent("type", "news", "media_type", "22", "media_id", "4001"));
        assertTrue(fragment(unknownType, "HOME") instanceof HomeFragment);
        assertNull(fragment(unknownType, "MEDIA_LIBRARY"));
    }

    // ---- helpers ----

    private Activity mainWithLibrary() throws Exception {
        Activity main = AppRun.launchSignedIn();
        AppRun.waitFor(() -> {
            // The cache can exist but still be empty, so both null and empty keep the wait going.
            HashMap<?, ?> cached = SharedPreferencesUtil.getMediaLibraryDataFromCache("APP_MEDIA_LIBRARY_DATA", context);
            return cached != null && !cached.isEmpty();
        });
        return main;
    }

    private static RecyclerView openNotifications(Activity main) throws Exception {
        main.findViewById(R.id.nav_notifications).performClick();
        AppRun.idle();
        RecyclerView list = main.findViewById(R.id.rvNotifications);
        // Waiting for exactly four rows, the number the server returns for the account, makes sure
        // the list is fully bound before rows are read.
        AppRun.waitFor(() -> list.getAdapter().getItemCount() == 4);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so the row
        // is scrolled into view and the layout settled first.
        list.scrollToPosition(position);
        AppRun.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Fragment fragment(Activity activity, String tag) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static BadgeDrawable badge(Activity main) {
        // getOrCreateBadge returns the tab's existing badge if there is one, so tests read the
        // same badge the app updates.
        return ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).getOrCreateBadge(R.id.nav_notifications);
    }

    private static Date daysFromToday(int days) {
        Calendar c = Calendar.getInstance();
        // Adding to DAY_OF_MONTH rolls over months and years, so -4 and 110 both give real
        // calendar dates.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification payload keys FCM puts in the message bundle. */
    private static Bundle notificationBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.notification.title", "Course");
        bundle.putString("gcm.notification.body", "A new course is open");
        return bundle;
    }

    /** Delivers a push with the notification payload and the given data keys and values. */
    private void push(String... data) {
        Bundle bundle = notificationBundle();
        // data holds key and value pairs, so an odd count throws at data[i + 1]. A key that is
        // also in notificationBundle replaces that entry.
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        // The service is called directly, so delivery is synchronous; idling afterwards lets the
        // UI update the badge.
        receive(new RemoteMessage(bundle));
        AppRun.idle();
    }

    private static void receive(RemoteMessage message) {
        // setupService runs the service through its creation so that onMessageReceived has a
        // context.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
    }

    /** The intent a tap on the notification that the push posts starts. */
    private Intent tapIntent(String... data) {
        push(data);
        List<Notification> posted = shadowOf(notificationManager()).getAllNotifications();
        // The last posted notification is the one this push made. get throws if nothing was
        // posted, for example when the push had no notification keys.
        return shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent();
    }

    /** The read status the server now gives the account's first notification. */
    private String serverStatus() {
        try {
            UserObject user = SharedPreferencesUtil.getAccountInfo(context);
            Map<String, Object> params = new HashMap<>(Collections.singletonMap("username", user.getUsername()));
            JSONArray array = new ApiNotifications(context).getNotifications(params, user.getToken()).getJSONArray("array");
            return array.getJSONObject(0).getString("status");
        } catch (Exception e) {
            // Any failure, such as an empty array or a refused token, gives null, so a waitFor
            // caller keeps polling instead of failing.
            return null;
        }
    }

    @Test
    public void rotationAfterALinkKeepsItsScreenAndTheCount() throws Exception {
        ShadowChoreographer.setPaused(true); // frames follow the clock, as the loading overlay animates
        AppRun.launchSignedIn();
        Intent tap = tapIntent("type", "event", "media_type", "", "media_id", "6008");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap).setup();
        // Waits for the linked screen before seeding the count with a value the link itself does
        // not produce.
        AppRun.waitFor(() -> fragment(main.get(), "EVENTS_AND_COURSES") != null);
        SharedPreferencesUtil.saveValueToSharedPref(context, "NEW_NOTIFICATIONS_COUNT", "3");
        Bundle state = new Bundle();
        main.pause().stop().saveInstanceState(state).destroy(); // a rotation: the same intent with the saved state
        // Recreating with the same intent and the saved state must not act on the link again: the
        // count stays "3" and the events screen stays on top.
        MainActivity rotated = Robolectric.buildActivity(MainActivity.class, tap).setup(state).get();
        assertEquals("3", SharedPreferencesUtil.getValueFromSharedPref(context, "NEW_NOTIFICATIONS_COUNT"));
        assertEquals("EVENTS_AND_COURSES", rotated.getSupportFragmentManager().findFragmentById(R.id.content_main).getTag());
    }

    @Test
    public void linkedLibraryLeftBeforeItsAnswerTakesItQuietly() throws Exception {
        AppRun.launchSignedIn();
        Activity main = AppRun.start(tapIntent("type", "publish", "media_type", "22", "media_id", "4001"));
        MediaLibrary library = (MediaLibrary) fragment(main, "MEDIA_LIBRARY");
        main.findViewById(R.id.nav_hamburger).performClick(); // Menu again replaces the library
        AppRun.idle();
        // A null view shows the library was replaced before its answer arrived.
        assertNull(library.getView());
        UserObject user = SharedPreferencesUtil.getAccountInfo(context);
        Map<String, Object> params = new HashMap<>(Map.of("username", user.getUsername()));
        // Hands the library answer to the detached fragment by hand. It must be taken without
        // error and must not replace the Menu.
        library.onGetLibraryResponse(new ApiLibrary(context).postLibraryRequest(params, user.getToken()));
        assertTrue(fragment(main, "MENU").isVisible());
    }
}
