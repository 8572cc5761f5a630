/*
 * Runs the notification API calls as independent AsyncTasks, each sending the username and token
 * through ApiNotifications. GetNotificationsTask loads the list and hands parsed
 * NotificationObject entries to a weakly held NotificationInterface. ReadNotificationsTask marks
 * notifications read and ignores the reply. UpdatePushIDForNotificationsTask registers a new push
 * token and stores it in SharedPreferences only on success. Callers construct and execute each
 * task themselves, and none relies on another having run.
 */
package com.pelrozo.masters.HttpConnections;

import android.content.Context;
import android.os.AsyncTask;

import com.pelrozo.masters.API.ApiNotifications;
import com.pelrozo.masters.Entities.NotificationObject;
import com.pelrozo.masters.Entities.UserObject;
import com.pelrozo.masters.Notifications.NotificationInterface;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Notifications API calls associated with Notifications Activity
 *
 */
public class NotificationsHttpRequest {

    /* Async Task Requests ***************************************************************************/

    /**
     * Notifications request asynctask
     */
    public static class GetNotificationsTask extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Weak so a closed screen is not kept alive; if it has been collected, the request is
         * skipped.
         */
        private WeakReference<Context> mContext;
        private UserObject user;
        private WeakReference<NotificationInterface> mInterface;


        public GetNotificationsTask(UserObject user, Context context, NotificationInterface notificationInterface) {
            mContext = new WeakReference<>(context);
            this.user = user;
            mInterface = new WeakReference<>(notificationInterface);
        }


        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject response = null;
            try {
                Context context = mContext.get();
                if (context != null) {
                    Map<String, Object> props = new HashMap<>();
                    props.put("username", user.getUsername());
                    response = new ApiNotifications(context).getNotifications(props, user.getToken());
                }

            } catch (Exception ignored) {

            }

            return response;
        }


        @Override
        protected void onPostExecute(JSONObject response) {
            try {

                // Empty by default, so a null response, an empty object or one without "array"
                // still gives the callback an empty list.
                ArrayList<NotificationObject> notifications = new ArrayList<>();

                if (response != null) {
                    if (response.length() > 0 && response.has("array")) {
                        notifications = NotificationObject.parseNotificationsData(response.getJSONArray("array"));
                    }
                }

                if (mInterface.get() != null) {
                    mInterface.get().onPostExecuteResponse(notifications);

                }
            }
            catch (Exception ex) {
                // A parse error is printed and the callback is skipped, so in that case the screen
                // receives no result at all.
                ex.printStackTrace();
            }

        }

        @Override
        protected void onCancelled() {
            mInterface = null;
        }
    }

    /**
     * Change read status to one (as soon as the user enters the notifications activity)
     */
    public static class ReadNotificationsTask extends AsyncTask<Void, Void, JSONObject> {

        private WeakReference<Context> mContext;
        private UserObject user;


        public ReadNotificationsTask(UserObject user, Context context) {
            mContext = new WeakReference<>(context);
            this.user = user;
        }


        @Override
        protected JSONObject doInBackground(Void... voids) {
            // Returned but ignored by the empty onPostExecute, so a failed read update goes
            // unnoticed.
            JSONObject response = null;
            try {
                Context context = mContext.get();
                if (context != null) {
                    Map<String, Object> props = new HashMap<>();
                    props.put("username", user.getUsername());
                    response = new ApiNotifications(context).readNotifications(props, user.getToken());
                }

            } catch (Exception ignored) {

            }

            return response;
        }


        @Override
        protected void onPostExecute(JSONObject response) {


        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Update push id for notifications asynctask
     */
    public static class UpdatePushIDForNotificationsTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<Context> mContext;
        private UserObject user;
        private String newToken;


        public UpdatePushIDForNotificationsTask(UserObject user, String newToken, Context context) {
            mContext = new WeakReference<>(context);
            this.user = user;
            this.newToken = newToken;
        }


        @Override
        protected Boolean doInBackground(Void... voids) {
            // Assigned on every path: false when the context is gone or the call throws, otherwise
            // the API's own boolean. So the unboxing in onPostExecute never meets null.
            boolean success;
            try {
                Context context = mContext.get();
                if (context != null) {
                    Map<String, Object> props = new HashMap<>();
                    props.put("username", user.getUsername());
                    props.put("device_type", "android");
                    props.put("push_id", newToken);
                    success = new ApiNotifications(context).updatePushIDForNotifications(props, user.getToken());
                }
                else success = false;

            } catch (Exception ignored) {
                success = false;
            }

            return success;
        }


        @Override
        protected void onPostExecute(Boolean success) {
            // The new token is persisted only after the server accepted it and while the context
            // is still alive; on failure the stored value is left as it was.
            if (success && mContext.get()!=null) {
                SharedPreferencesUtil.saveValueToSharedPref(mContext.get(),
                        "App user device token for push notifications", newToken);
            }
        }

        @Override
        protected void onCancelled() {
        }
    }


}
