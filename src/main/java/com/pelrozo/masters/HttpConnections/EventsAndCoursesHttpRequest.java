/*
 * Fetches the user's events and courses, or the upcoming symposium, on a background thread and
 * hands the parsed list to an EventsInterface on the main thread. Each task sends the username
 * with the user's token through ApiCalls in doInBackground, then in onPostExecute turns the
 * response's "array" field into EventObject entries. The context and the callback are held only
 * through weak references, so if the screen is gone the request is skipped or the result dropped.
 * A failed or empty request reaches the callback as an empty list, while a parse error means no
 * callback at all.
 */
package com.pelrozo.masters.HttpConnections;

import android.content.Context;
import android.os.AsyncTask;

import com.pelrozo.masters.API.ApiCalls;
import com.pelrozo.masters.Entities.EventObject;
import com.pelrozo.masters.Entities.UserObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EventsAndCoursesHttpRequest {


    /* Async Task Requests ***************************************************************************/

    /**
     * Event/courses request asynctask
     */
    public static class GetEventsTask extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Weak so a task that outlives its screen does not keep the Context alive; doInBackground
         * skips the API call once it has been collected.
         */
        private WeakReference<Context> mContext;
        private UserObject user;
        private WeakReference<EventsInterface> mInterface;


        public GetEventsTask(UserObject user, Context context, EventsInterface eventsInterface) {
            mContext = new WeakReference<>(context);
            this.user = user;
            mInterface = new WeakReference<>(eventsInterface);
        }


        @Override
        protected JSONObject doInBackground(Void... voids) {
            // Stays null when the context is gone or the call throws; onPostExecute then passes an
            // empty list.
            JSONObject response = null;
            try {
                Context context = mContext.get();
                if (context != null) {
                    Map<String, Object> props = new HashMap<>();
                    props.put("username", user.getUsername());
                    response = new ApiCalls(context).getEventsAndCourses(props, user.getToken());
                }

            } catch (Exception ignored) {

            }

            return response;
        }


        @Override
        protected void onPostExecute(JSONObject response) {
            try {

                // Defaults to empty so the callback still gets a list when the response is null,
                // empty or lacks "array"; for example a reply of {} has length 0 and yields [].
                ArrayList events = new ArrayList<>();

                if (response != null) {
                    if (response.length() > 0 && response.has("array")) {
                        events = EventObject.parseEventsData(response.getJSONArray("array"));
                    }
                }

                // If the callback's owner has been collected, the parsed events are dropped; an
                // exception thrown while parsing is caught below and also means no callback.
                if (mInterface.get() != null) {
                    mInterface.get().onPostExecuteResponse(events);

                }
            }
            catch (Exception ex) {

            }

        }

        @Override
        protected void onCancelled() {
            mInterface = null;
        }
    }

    /**
     * Get upcoming symposium request asynctask
     */
    public static class GetUpcomingSymposiumTask extends AsyncTask<Void, Void, JSONObject> {

        private WeakReference<Context> mContext;
        private UserObject user;
        private WeakReference<EventsInterface> mInterface;


        public GetUpcomingSymposiumTask(UserObject user, Context context, EventsInterface eventsInterface) {
            mContext = new WeakReference<>(context);
            this.user = user;
            mInterface = new WeakReference<>(eventsInterface);
        }


        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject response = null;
            try {
                Context context = mContext.get();
                if (context != null) {
                    Map<String, Object> props = new HashMap<>();
                    props.put("username", user.getUsername());
                    response = new ApiCalls(context).getUpcomingSymposium(props, user.getToken());
                }

            } catch (Exception ignored) {

            }

            return response;
        }


        @Override
        protected void onPostExecute(JSONObject response) {
            try {

                ArrayList<EventObject> events = new ArrayList<>();

                if (response != null) {

                    if (response.length() > 0 && response.has("array")) {
                        // Unlike the events parser, this parser is given the weak context
                        // reference itself, not the resolved Context.
                        events = EventObject.parseUpcomingSymposium(mContext, response.getJSONArray("array"));
                    }
                }

                if (mInterface.get() != null) {
                    mInterface.get().onPostExecuteResponse(events);
                }
            }
            catch (Exception ex) {

            }

        }

        @Override
        protected void onCancelled() {
            mInterface = null;
        }
    }
}
