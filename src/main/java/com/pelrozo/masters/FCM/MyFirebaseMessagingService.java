/*
 * Receives FCM messages and refreshed registration tokens. onMessageReceived passes on only
 * messages that carry both a notification and data. sendNotification then builds a tap intent to
 * MainActivity with chosen data keys as extras and posts it on the "fcm_default_channel" channel,
 * after which onMessageReceived raises a badge count kept in shared preferences. onNewToken hands
 * the token to sendRegistrationToServer, which starts an upload task only when saved account info
 * exists.
 */
package com.pelrozo.masters.FCM;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pelrozo.masters.Entities.UserObject;
import com.pelrozo.masters.HttpConnections.NotificationsHttpRequest;
import com.pelrozo.masters.MainActivity;
import com.pelrozo.masters.R;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;
import com.pelrozo.masters.Utils.Util;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService implements Thread.UncaughtExceptionHandler {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d("FCM", "From: " + remoteMessage.getFrom());

        // Check if message contains a notification and a data payload.
        if (remoteMessage.getNotification() != null && remoteMessage.getData().size() > 0) {
            sendNotification(remoteMessage);

            if(getApplicationContext() != null) {
                int currentBadgeNo = Util.getBadgeNo(getApplicationContext());
                // The count is stored as a string, so if Util.getBadgeNo returns 2, "3" is saved,
                // and updateNotificationsBadge runs only after that save.
                SharedPreferencesUtil.saveValueToSharedPref(getApplicationContext(), "NEW_NOTIFICATIONS_COUNT", String.valueOf(currentBadgeNo + 1));
                MainActivity.updateNotificationsBadge(getApplicationContext());
            }
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param remoteMessage FCM message body received.
     */
    private void sendNotification(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if(notification != null) {
            String title = notification.getTitle();
            String messageBody = notification.getBody();

            // CLEAR_TOP brings a MainActivity already in the task to the front, closing activities
            // above it, instead of stacking another copy.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Only these three data keys become extras, each copied only when present, so
            // MainActivity must treat each as optional.
            if (remoteMessage.getData().containsKey("type")) {
                intent.putExtra("type", remoteMessage.getData().get("type"));
            }
            if(remoteMessage.getData().containsKey("media_type")) {
                intent.putExtra("media_type", remoteMessage.getData().get("media_type"));
            }
            if(remoteMessage.getData().containsKey("media_id")) {
                intent.putExtra("media_id", remoteMessage.getData().get("media_id"));
            }

            // A fixed request code 0 with FLAG_UPDATE_CURRENT makes every message reuse one
            // PendingIntent and overwrite its extras, so a tap carries the latest message's
            // values.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, "fcm_default_channel")
                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_app_small))
                            .setSmallIcon(R.drawable.icon_logo_title)
                            .setContentTitle(title)
                            .setContentText(messageBody)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                // From Android O a notification needs a channel; creating a channel whose id
                // already exists does not add a second one, so this can run on every message. The
                // id must match the one given to the builder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel("fcm_default_channel",
                            "Channel human readable title",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                    notificationBuilder.setChannelId("fcm_default_channel");
                }

                // The fixed id 0 makes each new notification replace the previous one instead of
                // stacking.
                notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d("f", "Refreshed token: " + token);

        // Send the FCM registration token to the app server.
        sendRegistrationToServer(token);
    }

    /**
     * With no saved account info the token is not sent anywhere; onNewToken only logs it.
     */
    private void sendRegistrationToServer(String token) {
        if(getApplicationContext() != null) {
            UserObject userObject = SharedPreferencesUtil.getAccountInfo(getApplicationContext());
            if(userObject != null) {
                // Runs on the shared thread pool rather than queuing behind other AsyncTasks on
                // the serial default executor.
                new NotificationsHttpRequest.UpdatePushIDForNotificationsTask(userObject, token, getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();
    }
}
