/*
 * Refreshes home screen and media library data. getHome and getLibrary first null out the related
 * SharedPreferences caches, then start a HomeTask or LibraryTask on the thread-pool executor. That
 * task posts to ApiLibrary in the background and hands the raw JSONObject back on the main thread.
 * The callback lives in a static weak reference set by the constructor, so every task reports to
 * whichever HomeInterface was most recently given to a new HomeHttpRequest. Cancelling either task
 * clears that reference for both. A null response reaches the callback when the context was gone
 * or the request threw.
 */
package com.pelrozo.masters.HttpConnections;

import android.content.Context;
import android.os.AsyncTask;

import com.pelrozo.masters.API.ApiLibrary;
import com.pelrozo.masters.Utils.Constants;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Home Activity http request class
 */

public class HomeHttpRequest {

    /**
     * Static, so it is shared by all instances and both task classes; constructing another
     * HomeHttpRequest redirects the results of tasks already running.
     */
    private static WeakReference<HomeInterface> mInterface;

    /** constructor **********/
    public HomeHttpRequest(HomeInterface homeInterface) {
        mInterface = new WeakReference<>(homeInterface);
    }

    /**
     * Before requesting, sets the home publications, events, home videos, library data and library
     * filter entries to null. It also sets the library's API-call flag to false, which per its
     * comment makes the library call the API again on tab change.
     */
    public void getHome(String username, String token, Context context) {

        //delete home recent publications data
        SharedPreferencesUtil.saveMediaIntoSharedPrefs(context, "HOME_PUBLICATIONS_SUMMARIES", null);
        //delete events data
        SharedPreferencesUtil.saveEventsIntoSharedPrefs(null, context);
        //delete home recent videos data
        SharedPreferencesUtil.saveMediaIntoSharedPrefs(context, "HOME_VIDEOS", null);
        //delete media library cache data
        SharedPreferencesUtil.saveMediaLibraryCacheData(null,
                "APP_MEDIA_LIBRARY_DATA", context);
        //delete media library filters data
        SharedPreferencesUtil.saveMediaFilterObjectIntoSharedPrefs(null,
                "APP_MEDIA_LIBRARY_FILTERS_DATA", context);
        //mark media library that it needs to make an api call on changing the tab
        SharedPreferencesUtil.updateApiSavedIntoSharedPrefs(context, "APP_MEDIA_LIBRARY_API_CALL", false);


        // Pending download ids to remove and to extend, and the played-time text, are read from
        // preferences and sent with the home request; nothing here clears them afterwards.
        String mediaIdsToRemove = SharedPreferencesUtil.getValueFromSharedPref(context, Constants.APP_IDs_TO_REMOVE_FROM_DOWNLOAD);
        String mediaIdsToExtend = SharedPreferencesUtil.getValueFromSharedPref(context, Constants.APP_IDs_TO_EXTEND_DOWNLOAD);
        String videoPlayedTimeString = SharedPreferencesUtil.getVideoPlayedTimeText(new WeakReference<Context>(context));

        HomeTask task = new HomeTask(username, mediaIdsToExtend, mediaIdsToRemove, videoPlayedTimeString, token, context);
        // Uses the thread-pool executor rather than AsyncTask's default serial one, so this
        // request can run alongside other tasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears only the library cache, filters and API flag, leaving the home and events entries
     * untouched, then requests the library alone.
     */
    public void getLibrary(String username, String token, Context context) {

        //delete media library cache data
        SharedPreferencesUtil.saveMediaLibraryCacheData(null,
                "APP_MEDIA_LIBRARY_DATA", context);
        //delete media library filters data
        SharedPreferencesUtil.saveMediaFilterObjectIntoSharedPrefs(null,
                "APP_MEDIA_LIBRARY_FILTERS_DATA", context);
        //mark media library that it needs to make an api call on changing the tab
        SharedPreferencesUtil.updateApiSavedIntoSharedPrefs(context, "APP_MEDIA_LIBRARY_API_CALL", false);

        LibraryTask task = new LibraryTask(username, token, context);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /* Async Task Requests ***************************************************************************/

    public static class HomeTask extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Weak so the task does not hold the Context; if it is collected before doInBackground
         * runs, no request is sent and the callback receives null.
         */
        private WeakReference<Context> mContext;
        private String username;
        private String extend;
        private String remove;
        private String token;
        private String video_played;

        public HomeTask(String username, String extend, String remove,
                 String video_played, String token, Context context) {
            mContext = new WeakReference<>(context);
            this.username = username;
            this.extend = extend;
            this.remove = remove;
            this.video_played = video_played;
            this.token = token;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject response = null;
            try {
                Context context = mContext.get();
                if (context != null) {
                    Map<String, Object> props = new HashMap<>();
                    props.put("username", username);
                    props.put("extend", extend);
                    props.put("remove", remove);
                    props.put("video_played", video_played);
                    // Any exception from the API call leaves response null, which onPostExecute
                    // still forwards to the callback.
                    response = new ApiLibrary(context).postHomeRequest(props, token);
                }
            } catch (Exception ignored) {

            }
            return response;
        }


        @Override
        protected void onPostExecute(JSONObject response) {
            // Checks the static field itself as well as its referent, because onCancelled in
            // either task sets the field to null.
            if (mInterface != null && mInterface.get() != null) {
                mInterface.get().onGetHomeResponse(response);
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the shared static callback, so a sibling task finishing later finds it null
            // and drops its result until a new HomeHttpRequest is constructed.
            mInterface = null;
        }
    }

    public static class LibraryTask extends AsyncTask<Void, Void, JSONObject> {

        private WeakReference<Context> mContext;
        private String username;
        private String token;


        public LibraryTask(String username, String token, Context context) {
            mContext = new WeakReference<>(context);
            this.username = username;
            this.token = token;
        }


        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject response = null;
            try {
                Context context = mContext.get();
                if (context != null) {
                    Map<String, Object> props = new HashMap<>();
                    props.put("username", username);
                    response = new ApiLibrary(context).postLibraryRequest(props, token);
                }

            } catch (Exception ignored) {

            }
            return response;
        }


        @Override
        protected void onPostExecute(JSONObject response) {
            // Receives the raw response, null included; any parsing is left to the HomeInterface.
            if (mInterface != null && mInterface.get() != null) {
                mInterface.get().onGetLibraryResponse(response);
            }
        }

        @Override
        protected void onCancelled() {
            mInterface = null;
        }
    }
}
