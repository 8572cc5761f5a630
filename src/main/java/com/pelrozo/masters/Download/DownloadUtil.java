/*
 * Downloads files on the AsyncTask thread pool into a folder under the app's internal files
 * directory, and reports each result as JSON to one listener shared statically. downloadFile first
 * adds the media to the downloading list, then starts a task. The task streams the response to
 * disk, updates the MediaObject and saves it. An image download records the saved image and
 * gallery paths. A main-file download sets the local path and downloaded flag, leaves the
 * downloading list and, when there is no expiry, registers the download with the server. Results
 * carry DOWNLOAD_SUCCESSFULLY plus either DOWNLOAD_PATH or DOWNLOAD_ERROR_MESSAGE.
 */
package com.pelrozo.masters.Download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Entities.MediaObjectManage;
import com.pelrozo.masters.Entities.UserObject;
import com.pelrozo.masters.HttpConnections.SavedMediaHttpRequests;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadUtil {
  /**
   * This field is static, so the listener of the instance that last started a download (or was
   * made last) receives results from every task, even tasks started by no-arg instances.
   */
  private static DownloadInterface mInterface;

  /** The listener this instance was made with; its downloads make it the shared one again. */
  private DownloadInterface ownInterface;

  public DownloadUtil() {
  }

  /**
   * Makes this listener the shared one right away, as well as at each later download from this
   * instance.
   */
  public DownloadUtil(DownloadInterface downloadInterface) {
    DownloadUtil.mInterface = downloadInterface;
    ownInterface = downloadInterface;
  }

  /**
   * A first vararg of true marks an image download, and omitting it or passing false means the
   * main media file. pos is passed back to the listener unchanged. context must not be null
   * because getFilesDir is called on it.
   */
  public void downloadFile(MediaObject mediaObject, String downloadurl, int pos,
      Context context, boolean... isImage) {
    if (ownInterface != null) {
      mInterface = ownInterface;
    }
    // The media joins the downloading list before the task starts. It leaves the list when a main
    // file succeeds, or on failure in onPostExecute.
    MediaObjectManage.saveToDownloadingList(new WeakReference<>(context), mediaObject);
    String SAVE_DEST = context.getFilesDir()
        .getAbsolutePath();
    new DownloadAsyncTask(mediaObject, downloadurl, SAVE_DEST, pos, context, isImage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Size in bytes of each chunk copied from the response to the file.
   */
  private static final int BUFFER_SIZE = 4096;

  /** Detaches the shared listener only while it is this instance's own. */
  public void clear() {
    if (null != mInterface && mInterface == ownInterface) mInterface = null;
  }

  /**
   * The task ignores its execute arguments and never publishes progress.
   */
  private static class DownloadAsyncTask extends AsyncTask<String, JSONObject, JSONObject> {

    private String saveDir;
    private String url;
    File outputFile = null;
    private int pos;
    /**
     * Held weakly so a running task does not keep the context alive.
     */
    private WeakReference<Context> mContext;
    private boolean downloadImages = false;
    private MediaObject mediaObject;


    DownloadAsyncTask(MediaObject mediaObject, String downloadurl, String saveDest, int pos, Context context, boolean... isImage) {
      this.url = downloadurl;
      this.saveDir = saveDest;
      this.pos = pos;
      mContext = new WeakReference<>(context);
      this.mediaObject = mediaObject;
      // True only when the first vararg is true.
      downloadImages = isImage.length > 0 && isImage[0];
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected JSONObject doInBackground(String... strings) {
      HttpURLConnection urlConnection = null;
      JSONObject returned = new JSONObject();
      try {
        URL url = new URL(this.url);
        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.connect();
        // Any status other than 200 ends the task with a failure result and writes no file.
        if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          Log.e("TAG__",
              "Server returned HTTP " + urlConnection.getResponseCode() + " "
                  + urlConnection.getResponseMessage());
          returned.put("DOWNLOAD_SUCCESSFULLY", false);
          returned.put("DOWNLOAD_ERROR_MESSAGE",
              urlConnection.getResponseMessage());
          return returned;
        }

        // getContentLength returns -1 when the length is unknown, and then the space check below
        // passes.
        final int contentLength = urlConnection.getContentLength();
        // Compares free bytes on the data partition with the response size. For example, 500 MB
        // free and a 200 MB file lets the download proceed.
        if (MemoryStatus.getAvailableInternalMemorySize() > contentLength) {
          File directory;
          if (MemoryStatus.isSDCardPresent()) {
            directory = new File(this.saveDir, "EdwardsMasters");
          } else {
            directory = new File(this.saveDir, "EdwardsMasters");
          }

          if (!directory.exists()) {
            directory.mkdir();
            Log.e("TAG__", "Directory Created.");
          }

          // The name keeps the leading '/'. For example, ".../videos/clip.mp4" gives "/clip.mp4",
          // which File resolves as a child of the directory. Equal names map to the same file.
          String fileName = this.url.substring(this.url.lastIndexOf('/'));
          this.outputFile = new File(directory, fileName);

          if (!outputFile.exists()) {
            outputFile.createNewFile();
            Log.e("TAG__", "File Created");
          }

          // Opening the stream truncates an existing file, so a repeated download overwrites it.
          FileOutputStream fos = new FileOutputStream(this.outputFile);
          InputStream inputStream = urlConnection.getInputStream();

          byte[] buffer = new byte[BUFFER_SIZE];
          int bytesRead;
          // Copies up to BUFFER_SIZE bytes per read until read returns -1 at end of stream.
          while ((bytesRead = inputStream.read(buffer)) != -1) {
            fos.write(buffer, 0, bytesRead);
          }

          fos.close();
          inputStream.close();

          returned.put("DOWNLOAD_SUCCESSFULLY", true);
          returned.put("DOWNLOAD_PATH", this.outputFile.getPath());

          if (downloadImages) {
            // The tasks of one media run in parallel on one object: each image task updates and
            // saves it under the lock that every save takes, so no update or save is lost.
            synchronized (MediaObjectManage.class) {
              // Set only while the saved image path is null or empty, so whichever image task gets
              // the lock first fills it.
              if (this.mediaObject.getMedia_saved_image_url() == null || (this.mediaObject.getMedia_saved_image_url() != null && this.mediaObject.getMedia_saved_image_url()
                  .equals(""))) {
                this.mediaObject.setMedia_saved_image_url(outputFile.getPath());
              }
              // For media with gallery URLs, every image download, the cover included, appends its
              // path unless that path is already in the list.
              if (this.mediaObject.getListImageGalleryUrls() != null && this.mediaObject.getListImageGalleryUrls().size() > 0 && (this.mediaObject.getMedia_saved_image_gallery_urls() == null || this.mediaObject.getMedia_saved_image_gallery_urls() != null && !this.mediaObject.getMedia_saved_image_gallery_urls()
                  .contains(outputFile.getPath()))) {
                if (this.mediaObject.getMedia_saved_image_gallery_urls() == null) {
                  this.mediaObject.setMedia_saved_image_gallery_urls(new ArrayList<>(Arrays.asList(
                      outputFile.getPath())));
                } else{
                  this.mediaObject.getMedia_saved_image_gallery_urls().add(outputFile.getPath());
                }
              }
              MediaObjectManage.saveMediaObject(mContext, this.mediaObject);
            }
          } else{
            // The remote URL is replaced with the local path, and the object is saved before it
            // leaves the downloading list.
            this.mediaObject.setMediaUrl(this.outputFile.getPath());
            this.mediaObject.setDownloaded(true);
            MediaObjectManage.saveMediaObject(mContext, this.mediaObject);
            MediaObjectManage.removeFromDownloadingList(mContext, this.mediaObject);

            // A null or empty expiry is taken as not yet registered, so the download is reported
            // to the server when account info exists.
            if ((this.mediaObject.getExpire_date() == null || (this.mediaObject.getExpire_date() != null && this.mediaObject.getExpire_date()
                .equals(""))) && mContext != null) {
              UserObject user = SharedPreferencesUtil.getAccountInfo(mContext.get());
              if (user != null) new SavedMediaHttpRequests.AddToDownloadTask(user, this.mediaObject, mContext.get()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
            }
          }
        } else{
          returned.put("DOWNLOAD_SUCCESSFULLY", false);
          returned.put("DOWNLOAD_ERROR_MESSAGE",
              "not enough storage space");
        }
      } catch (Exception e) {
        e.printStackTrace();
        this.outputFile = null;
        Log.e("TAG__", "Download Error Exception " + e.getMessage());
        try {
          returned.put("DOWNLOAD_SUCCESSFULLY", false);
          returned.put("DOWNLOAD_ERROR_MESSAGE", e.getMessage());
        } catch (JSONException e1) {
          e1.printStackTrace();
        }
      }
      return returned;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
      // Runs on the main thread. Without a listener nothing is reported, and a failed media also
      // stays in the downloading list.
      if (DownloadUtil.mInterface != null) {
        DownloadUtil.mInterface.onDownloadComplete(result, pos);
        try {
          if (!result.getBoolean("DOWNLOAD_SUCCESSFULLY")) MediaObjectManage.removeFromDownloadingList(mContext, mediaObject);
        } catch (Exception e) {
        }
      }
    }

    @Override
    protected void onCancelled(JSONObject result) {
      super.onCancelled(result);
      if (DownloadUtil.mInterface != null) {
        try {
          result.put("DOWNLOAD_SUCCESSFULLY", false);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        DownloadUtil.mInterface.onDownloadComplete(result, pos);
      }
    }
  }
}
