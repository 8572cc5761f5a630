/*
 * Syncs downloaded media with the server. AddToDownloadTask records a download, ExtendDownloadTask
 * renews one, and UpdateVideoStatusTask reports played time. Each resolves a weakly held Context
 * in doInBackground and skips the call if it is gone, leaving a null response. AddToDownloadTask
 * acts on its own result, saving the expiry date on success or rolling the local download back
 * otherwise. ExtendDownloadTask passes the raw response and the media to a SavedMediaInterface,
 * and the played-time reply is ignored.
 */
package com.pelrozo.masters.HttpConnections;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelrozo.masters.API.ApiCalls;
import com.pelrozo.masters.API.ApiSavedMedia;
import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Entities.MediaObjectManage;
import com.pelrozo.masters.Entities.UserObject;
import com.pelrozo.masters.Utils.Util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saved medias API call class. Used for marking a media video as
 * added to download, extend download and update video status (video played
 * time)
 *
 */
public class SavedMediaHttpRequests {

    /* Async Task Requests ***************************************************************************/

    /**
     * Add to download request, used for API call to mark a video as added to download
     */
    public static class AddToDownloadTask extends AsyncTask<Void, Void, JSONObject> {

        private WeakReference<Context> mContext;
        private UserObject user;
        private MediaObject mediaObject;


        public AddToDownloadTask(UserObject user, MediaObject mediaObject, Context context) {
            mContext = new WeakReference<>(context);
            this.user = user;
            this.mediaObject = mediaObject;
        }


        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject response = null;
            try {
                Context context = mContext.get();
                if (context != null) {
                    Map<String, Object> props = new HashMap<>();
                    props.put("username", user.getUsername());
                    // The media id is sent as its string form, for example id 42 becomes "42".
                    props.put("media", String.valueOf(mediaObject.getId()));
                    response = new ApiSavedMedia(context).addToDownload(props, user.getToken());
                }

            } catch (Exception ignored) {

            }

            return response;
        }


        @Override
        protected void onPostExecute(JSONObject response) {
            try {

                // Success needs a non-null response whose "success" field is true; a null response
                // from a skipped or failed call takes the rollback branch.
                if ((response != null) && response.has("success") && response.getBoolean("success")) {
                    // The server's expire_date is copied onto the media before saving. If that
                    // field is missing, getString throws and the catch below prints it, so the
                    // media is neither saved nor rolled back.
                    this.mediaObject.setExpire_date(response.getString("expire_date"));
                    MediaObjectManage.saveMediaObject(mContext, mediaObject);
                }
                else {
                    //implicit failed request
                    mediaObject.setDownloaded(false);
                    // Rollback: the media is saved as not downloaded and its file is removed from
                    // disk, so local state reflects a download the server did not record.
                    MediaObjectManage.saveMediaObject(mContext, mediaObject);
                    Util.deleteFromDiskWith(mediaObject);

                    //TODO find best solution - A message appears for every post request that is unsuccessful
                    if (mContext != null && mContext.get() != null) {
                        // Shown with the long duration for every add that does not succeed, as
                        // long as the context is still alive.
                        Toast.makeText(mContext.get(), "Couldn't save the download to server", Toast.LENGTH_LONG).show();
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Update video played status request asynctask
     */
    public static class UpdateVideoStatusTask extends AsyncTask<Void, Void, JSONObject> {

        private WeakReference<Context> mContext;
        private UserObject user;
        /**
         * Sent to the API exactly as given; unlike the other tasks, no username is added here, and
         * the token and pause flag travel as separate arguments.
         */
        private Map<String, Object> param;
        /**
         * Passed straight to ApiCalls alongside the map; this class does not interpret it.
         */
        private boolean isPause;


        public UpdateVideoStatusTask(UserObject user, Map<String, Object> param, boolean isPause, Context context) {
            mContext = new WeakReference<>(context);
            this.user = user;
            this.param = param;
            this.isPause = isPause;
        }


        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject response = null;
            try {
                Context context = mContext.get();
                if (context != null) {
                    response = new ApiCalls(context).updateVideoPlayedTime(param, user.getToken(), isPause);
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
     * Extend download request
     */
    public static class ExtendDownloadTask extends AsyncTask<Void, Void, JSONObject> {

        private WeakReference<Context> mContext;
        private UserObject user;
        private MediaObject mediaObject;
        private WeakReference<SavedMediaInterface> mInterface;


        public ExtendDownloadTask(UserObject user, MediaObject mediaObject, Context context,
                                  SavedMediaInterface savedMediaInterface) {
            mContext = new WeakReference<>(context);
            this.user = user;
            this.mediaObject = mediaObject;
            this.mInterface = new WeakReference<>(savedMediaInterface);
        }


        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject response = null;
            try {
                Context context = mContext.get();
                if (context != null) {
                    Map<String, Object> props = new HashMap<>();
                    props.put("username", user.getUsername());
                    props.put("media", String.valueOf(mediaObject.getId()));
                    response = new ApiSavedMedia(context).extendDownload(props, user.getToken());
                }

            } catch (Exception ignored) {

            }

            return response;
        }


        @Override
        protected void onPostExecute(JSONObject response) {
            // The raw response, possibly null, goes to the callback with the same media object, so
            // the caller decides what counts as success.
            if (mInterface.get() != null) {
                mInterface.get().onPostExecuteResponse(response, this.mediaObject);
            }
        }

        @Override
        protected void onCancelled() {
            mInterface = null;
        }
    }

}
