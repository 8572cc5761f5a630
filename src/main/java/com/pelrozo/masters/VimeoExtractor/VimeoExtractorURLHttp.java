/*
 * Turns a Vimeo page link into a direct video file link by fetching the player's config JSON on a
 * background thread and handing the result to a listener. getVimeoUrl builds the player URL from
 * the link's last path segment and starts a VimeoTask on the thread pool. The task sends the GET
 * in doInBackground and reads request.files.progressive in onPostExecute on the main thread.
 * Results go to the static mInterface as it is when each task finishes, not when it started, so
 * constructing instances, calling getVimeoUrl and calling clear all change which listener hears
 * about tasks already running.
 */
package com.pelrozo.masters.VimeoExtractor;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelrozo.masters.API.ApiRequest;
import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.R;
import com.pelrozo.masters.Utils.StringUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class VimeoExtractorURLHttp {

    /**
     * Shared by every instance and every pending task: the listener of the instance that made the
     * last request receives all results, including those of requests started earlier.
     */
    private static VimeoExtractorURLInterface mInterface;

    /** The listener this instance was made with; its requests make it the shared one again. */
    private VimeoExtractorURLInterface ownInterface;

    public VimeoExtractorURLHttp() {
    }

    /**
     * Replaces the shared listener for all instances, until another instance makes a request.
     */
    public VimeoExtractorURLHttp(VimeoExtractorURLInterface onVimeoExtractor) {
        if (mInterface != null) {
            mInterface = null;
        }
        mInterface = onVimeoExtractor;
        ownInterface = onVimeoExtractor;
    }

    /**
     * @param url     is the url you get from vimeo <br>
     *                This example is how the url looks: https://vimeo.com/56805396
     *                it is equal to: https://player.vimeo.com/video/56805396/config
     */
    public void getVimeoUrl(MediaObject entity, String url, Context context) {
        // Passes -1 as the row index, meaning the result is not tied to a list row.
        getVimeoUrl(entity, url, -1, context);
    }

    /**
     * @param url     is the url you get from vimeo <br>
     *                This example is how the url looks: https://vimeo.com/56805396
     *                it is equal to: https://player.vimeo.com/video/56805396/config
     * @param forDownload optional flag; when true the result is delivered for download
     */
    public void getVimeoUrl(MediaObject entity, String url, int indexInRecycler, Context context, boolean... forDownload) {
        // The varargs flag is optional: when it is absent or false, the result is delivered
        // through onExtractURLVimeo.
        boolean shouldDownloadVideo = forDownload.length > 0 && forDownload[0];

        String urlLastString = url.substring(url.lastIndexOf("/") + 1);
        String vimeoUrl = context.getString(R.string.VIMEO_PLAYER_URL) + urlLastString;
        // Re-claims the shared listener for this instance, since another instance may have
        // replaced it after this one was constructed.
        if (ownInterface != null) {
            mInterface = ownInterface;
        }

        // The pool executor lets several lookups run at once instead of queuing on AsyncTask's
        // serial default.
        new VimeoTask(entity, vimeoUrl, shouldDownloadVideo, indexInRecycler, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only drops the shared listener if it is the caller's, so a detaching screen cannot remove a
     * listener another screen installed.
     */
    public void clear(VimeoExtractorURLInterface currentInterface) {
        if (mInterface != null && mInterface == currentInterface) {
            mInterface = null;
        }
    }

    /**
     * Being static, the task holds no reference to the outer instance; it reads the shared
     * listener only at delivery time.
     */
    private static class VimeoTask extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Held weakly so a pending request does not keep an Activity alive; the request is skipped
         * if the Context is already gone.
         */
        private WeakReference<Context> mContext;
        private String vimeoUrl;
        private Boolean needDownload;
        private int indexInRecycler;
        private MediaObject mediaObject;

        public VimeoTask(MediaObject entity, String vimeoUrl, boolean needDownload, int indexInRecycler, Context context) {
            super();
            this.mContext = new WeakReference<Context>(context);
            this.vimeoUrl = vimeoUrl;
            this.needDownload = needDownload;
            this.indexInRecycler = indexInRecycler;
            this.mediaObject = entity;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject result = null;
            // Any exception leaves result null, which onPostExecute reports as a failure.
            try {
                if (mContext.get() != null) {
                    result = new ApiRequest().sendGetRequest(vimeoUrl + "/config", new HashMap<>(), null);
                }
            } catch (Exception ignore) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // With no listener set, the result is dropped and only a toast is shown.
            if (mInterface != null) {
                if (response != null) {
                    String videoLink = "";
                    try {
                        // Each level is type-checked before it is read, so an unexpected shape
                        // skips extraction instead of throwing ClassCastException.
                        if (response.has("request") && (response.get("request") instanceof JSONObject)) {
                            JSONObject rootRequest = response.getJSONObject("request");
                            if (rootRequest.has("files") && (rootRequest.get("files") instanceof JSONObject)) {
                                JSONObject rootFiles = rootRequest.getJSONObject("files");
                                if (rootFiles.has("progressive") && (rootFiles.get("progressive") instanceof JSONArray) && rootFiles.getJSONArray("progressive").length() > 0) {
                                    JSONArray rootProgressive = rootFiles.getJSONArray("progressive");
                                    // Only the first progressive entry is used.
                                    if (rootProgressive.getJSONObject(0) != null && rootProgressive.getJSONObject(0).has("url") && rootProgressive.getJSONObject(0).get("url") instanceof String && StringUtil.stringIsNotEmpty(rootProgressive.getJSONObject(0).getString("url"))) {
                                        videoLink = rootProgressive.getJSONObject(0).getString("url");
                                    }

                                    if (needDownload) {
                                        mInterface.onExtractURLVimeoForDownload(true, videoLink, indexInRecycler, mediaObject);
                                    } else {
                                        mediaObject.setMediaUrl(videoLink);
                                        mInterface.onExtractURLVimeo(true, mediaObject);
                                    }
                                }
                            }
                        } else {
                            // The download failure callback receives the player URL (without
                            // /config) in place of a video link.
                            if (needDownload) {
                                mInterface.onExtractURLVimeoForDownload(false, vimeoUrl, indexInRecycler, mediaObject);
                            } else {
                                mInterface.onExtractURLVimeo(false, mediaObject);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (needDownload) {
                        mInterface.onExtractURLVimeoForDownload(false, vimeoUrl, indexInRecycler, mediaObject);
                    } else {
                        mInterface.onExtractURLVimeo(false, mediaObject);
                    }
                }
            } else {
                if (mContext.get() != null) {
                    Toast.makeText(mContext.get(), "VimeoExtractorInterface is null", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            if (mInterface != null) {
                mInterface.onExtractURLVimeo(false, mediaObject);
            }
        }
    }
}
