/*
 * Sends the download and favourite requests to the server, and brings the stored media in line
 * with the server's saved-media lists. Each request method builds its URL from the base URL
 * resource plus an endpoint resource, then posts the caller's params and token through one shared
 * ApiRequest. parseSavedMedia works in a fixed order: it cleans up storage, reads the stored
 * media, merges every server entry into one list keyed by id, and saves that list. It then starts
 * downloads for the entries it queued and finally deletes from disk any stored media whose id did
 * not reach the saved list.
 */
package com.pelrozo.masters.API;

import android.content.Context;

import com.pelrozo.masters.Download.DownloadUtil;
import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Entities.MediaObjectManage;
import com.pelrozo.masters.R;
import com.pelrozo.masters.Utils.ActivityUtil;
import com.pelrozo.masters.Utils.StringUtil;
import com.pelrozo.masters.Utils.Util;
import com.pelrozo.masters.VimeoExtractor.VimeoExtractorURLHttp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiSavedMedia {

  /**
   * Used only to look up the URL string resources.
   */
  private final Context context;
  final ApiRequest api;

  public ApiSavedMedia(Context context) {
    api = new ApiRequest();
    this.context = context;
  }

  /**
   * Returns whatever sendPostRequest gives back for BASE_URL + ADD_DOWNLOAD_URL. The four methods
   * below differ only in the endpoint resource they append.
   */
  public JSONObject addToDownload(Map<String, Object> params, String api_token) {
    String fullUrl = context.getResources().getString(R.string.BASE_URL) + context.getResources()
        .getString(R.string.ADD_DOWNLOAD_URL);
    return api.sendPostRequest(fullUrl, params, api_token);
  }

  public JSONObject removeFromDownload(Map<String, Object> params, String token) {
    String fullUrl = context.getResources().getString(R.string.BASE_URL) + context.getResources()
        .getString(R.string.REMOVE_DOWNLOAD_URL);
    return api.sendPostRequest(fullUrl, params, token);
  }

  public JSONObject extendDownload(Map<String, Object> params, String token) {
    String fullUrl = context.getResources().getString(R.string.BASE_URL) + context.getResources()
        .getString(R.string.EXTEND_DOWNLOAD_URL);
    return api.sendPostRequest(fullUrl, params, token);
  }

  public JSONObject addToFavourite(Map<String, Object> params, String api_token) {
    String fullUrl = context.getResources().getString(R.string.BASE_URL) + context.getResources()
        .getString(R.string.ADD_FAVOURITE_URL);
    return api.sendPostRequest(fullUrl, params, api_token);
  }

  public JSONObject removeFromFavourite(Map<String, Object> params, String api_token) {
    String fullUrl = context.getResources().getString(R.string.BASE_URL) + context.getResources()
        .getString(R.string.REMOVE_FAVOURITE_URL);
    return api.sendPostRequest(fullUrl, params, api_token);
  }

  /**
   * Syncs the locally stored media with the server's downloads and favourites lists,
   * re-downloads media that is missing on disk and deletes media no longer listed.
   *
   * @param savedMedia JSONObject
   */
  public static void parseSavedMedia(final WeakReference<Context> context, JSONObject savedMedia) {
    // Runs before the stored list is read, so the snapshot below already reflects this cleanup.
    MediaObjectManage.deleteUnnecesaryData(context);
    // This snapshot serves the id lookups in the loop and the deletion pass at the end. Flags set
    // on its objects change those same instances.
    ArrayList<MediaObject> mediasFromDatabase = MediaObjectManage.getSavedData(context);
    // updatedData is the list that gets saved, and it holds at most one entry per id.
    // listForRedownloadingData is also kept unique by id.
    ArrayList<MediaObject> updatedData = new ArrayList<>();
    ArrayList<MediaObject> listForRedownloadingData = new ArrayList<>();

    // length() counts the top-level keys, and names().get(i) gives the i-th of them.
    for (int i = 0; i < savedMedia.length(); i++) {
      // This try wraps a whole key, so a JSONException on any item, such as one with no
      // "media_id", skips the rest of that key's array.
      try {
        String key = savedMedia.names().get(i).toString();
        JSONArray array = savedMedia.getJSONArray(key);
        // Any key other than "downloads" counts as favourites. For example, "favourites" gives
        // true and "downloads" gives false.
        boolean favourites = !key.equals("downloads");

        if (array != null) {
          for (int ii = 0; ii < array.length(); ii++) {
            MediaObject newMediaObject = new MediaObject();
            JSONObject item = array.getJSONObject(ii);
            int media_id = item.getInt("media_id");
            // A missing expiry becomes "", and that value is later stored on the entry.
            String expire_date = item.has("expire_date") ? item.getString(
                "expire_date") : "";
            // The object found here, or null, decides which branch below handles the item.
            newMediaObject = MediaObjectManage.filterMediaObjectById(mediasFromDatabase, media_id);
            if (newMediaObject != null) {
              if (favourites) {
                newMediaObject.setFavorite(true);
              } else{
                // A stored download whose file isn't on disk is rebuilt from the server's "data"
                // and queued for redownload. Without "data" or its "id" it becomes a fresh
                // MediaObject, which the -1 id check below can drop.
                if (!newMediaObject.isDownloaded()) {
                  JSONObject data = item.optJSONObject("data");
                  if (data != null && data.has("id")) {
                    newMediaObject = MediaObject.getPopularVideoFromJson(data);
                    if (MediaObjectManage.filterMediaObjectById(listForRedownloadingData, newMediaObject.getId()) == null) {
                      newMediaObject.setExpire_date(expire_date);
                      listForRedownloadingData.add(newMediaObject);
                    }
                  } else {
                    newMediaObject = new MediaObject();
                  }
                }
              }
            } else {
              // Catches any exception while parsing "data", so one bad item leaves newMediaObject
              // null and the loop carries on.
              try {
                {
                  if (item.optJSONObject("data") != null) {
                    JSONObject data = item.getJSONObject("data");
                    if (data.has("id")) {
                      newMediaObject = MediaObject.getPopularVideoFromJson(data);
                      if (favourites) {
                        newMediaObject.setFavorite(true);
                      } else{
                        if (MediaObjectManage.filterMediaObjectById(listForRedownloadingData, newMediaObject.getId()) == null) {
                          newMediaObject.setExpire_date(expire_date);
                          listForRedownloadingData.add(newMediaObject);
                        }
                      }
                    }
                  }
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
            }

            boolean isChanged = false;
            // If neither branch produced an object, a fresh one is used, and it is only added
            // below when its id is not -1.
            if (newMediaObject == null) {
              newMediaObject = new MediaObject();
            }

            // updatedData keeps one entry per id, and repeats merge into it. For downloads a
            // differing expiry date is applied; a favourites entry sets the favourite flag.
            MediaObject newSavedMediaObj = MediaObjectManage.filterMediaObjectById(updatedData, newMediaObject.getId());
            if (newSavedMediaObj != null) {
              // Example: a downloads item with expiry "" merges into an entry stored with a
              // different expiry, so the entry takes "" and counts as changed. An entry that
              // differs in both ways is only updated for the branch that matches the current key.
              if (!favourites && !newSavedMediaObj.getExpire_date().equals(expire_date)) {
                newSavedMediaObj.setExpire_date(expire_date);
                isChanged = true;
              } else if (favourites && newSavedMediaObj.isFavorite() != newMediaObject.isFavorite()) {
                newSavedMediaObj.setFavorite(newMediaObject.isFavorite());
                isChanged = true;
              }
              if (isChanged) {
                // ArrayList.indexOf calls the argument's equals on each element, so this anonymous
                // MediaObject finds the entry by id.
                int indexOf = updatedData.indexOf(new MediaObject() {
                  @Override
                  public boolean equals(Object o) throws ClassCastException {
                    MediaObject mediaObject = (MediaObject) o;
                    return mediaObject.getId() == newSavedMediaObj.getId();
                  }
                });
                if (indexOf != -1) {
                  // The entry was already changed in place, so removing it and adding it again
                  // only moves it to the end of the list.
                  updatedData.remove(indexOf);
                  updatedData.add(newSavedMediaObj);
                }
              }
            } else {
              // Objects with id -1 are never added to updatedData, so they are neither saved nor
              // kept from the deletion pass.
              if (newMediaObject.getId() != -1) {
                newMediaObject.setExpire_date(expire_date);
                // A null or empty media type falls back to MEDIA_TYPE_PUBLICATION_SUMMARIES.
                newMediaObject.setMediaType(newMediaObject.getMediaType() != null && !newMediaObject.getMediaType().equals("") ? newMediaObject.getMediaType() : MediaObject.MEDIA_TYPE_PUBLICATION_SUMMARIES);
                updatedData.add(newMediaObject);
              }
            }
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    // The merged list is saved before any download starts. Each download task later saves its own
    // object again when it finishes.
    MediaObjectManage.saveMediaData(context, updatedData);

    for (MediaObject mediaToRedownload : listForRedownloadingData) {
      // This DownloadUtil is built without a listener, so its results reach whichever listener
      // DownloadUtil currently shares statically.
      DownloadUtil downloadUtil = new DownloadUtil();
      VimeoExtractorURLHttp vimeoExtractorURLHttp = new VimeoExtractorURLHttp();
      if (StringUtil.stringIsNotEmpty(mediaToRedownload.getMediaUrl()) && context != null) {
        // Media URLs containing "vimeo.com" go through the Vimeo extractor, and all other URLs are
        // downloaded directly as the main file.
        if (mediaToRedownload.getMediaUrl().contains("vimeo.com")) {
          vimeoExtractorURLHttp.getVimeoUrl(mediaToRedownload, mediaToRedownload.getMediaUrl(), 0, context.get(), true);
        } else {
          downloadUtil.downloadFile(mediaToRedownload, mediaToRedownload.getMediaUrl(), 0, context.get());
        }
      } else {
        // An empty media URL only shows an alert. The cover and gallery images below are still
        // requested.
        ActivityUtil.displayAlert("Error", "It seems that some data are missing..",
                context);
      }

      // The trailing true marks these as image downloads, so the task records their paths instead
      // of setting the media URL.
      if (StringUtil.stringIsNotEmpty(mediaToRedownload.getMediaImageUrl())) {
        downloadUtil.downloadFile(mediaToRedownload, mediaToRedownload.getMediaImageUrl(), 0, context.get(), true);
      }

      if (mediaToRedownload.getListImageGalleryUrls() != null && mediaToRedownload.getListImageGalleryUrls().size() > 0) {
        for (int galleryIndex = 0; galleryIndex < mediaToRedownload.getListImageGalleryUrls().size(); galleryIndex++) {
          // Empty gallery URLs are skipped.
          if (!mediaToRedownload.getListImageGalleryUrls().get(galleryIndex).equals("")) {
            downloadUtil.downloadFile(mediaToRedownload, mediaToRedownload.getListImageGalleryUrls().get(galleryIndex), 0, context.get(), true);
          }
        }
      }
    }

    // Stored media whose id never made it into updatedData have their files removed. This includes
    // stored entries that were turned into id -1 objects above.
    if (mediasFromDatabase != null) {
      for (MediaObject mediaObject : mediasFromDatabase) {
        if (MediaObjectManage.filterMediaObjectById(updatedData, mediaObject.getId()) == null) {
          Util.deleteFromDiskWith(mediaObject);
        }
      }
    }
  }
}
