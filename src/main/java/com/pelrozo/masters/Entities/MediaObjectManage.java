/*
 * Persists the app's saved media and a separate downloading list in the app's SharedPreferences,
 * as Gson-serialized JSON arrays under the keys "MediaDataArray" and "DOWNLOADING_MediaDataArray".
 * Each change reads the whole list, edits it in memory and writes the whole list back. Lookups by
 * id hand ArrayList.indexOf a throwaway MediaObject whose equals compares ids. Favourite and
 * download-removal changes are saved locally first and then sent to the server on an AsyncTask,
 * whose response can roll the local change back. The getters filter the stored list and sort it by
 * numeric media type, and getParsedSavedMediaObjects turns such a list into one with a header
 * entry per type.
 */
package com.pelrozo.masters.Entities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.pelrozo.masters.API.ApiSavedMedia;
import com.pelrozo.masters.R;
import com.pelrozo.masters.Utils.AnalyticsEvents;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;
import com.pelrozo.masters.Utils.Util;
import com.pelrozo.masters.Utils.ViewUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaObjectManage {


    /**
     * Ignores objects with id -1. Otherwise adds the object, or overwrites the stored entry with
     * the same id, then writes the whole list back. Download tasks save in parallel, so one save
     * runs at a time and none writes back a list read before another's save.
     */
    public static synchronized void saveMediaObject(WeakReference<Context> mContext, MediaObject mediaObject) {
        if (mediaObject.getId() == -1) {
            return;
        }
        ArrayList<MediaObject> tmpArray = getSavedData(mContext);
        // A null or empty stored list is replaced by a new list holding just this object.
        if (tmpArray == null || !(tmpArray.size() != 0)) {
            tmpArray = new ArrayList<>(Arrays.asList(mediaObject));
            saveMediaData(mContext, tmpArray);
            return;
        }
        // ArrayList.indexOf calls the probe's equals with each stored element, so this finds the
        // first entry whose id matches, without relying on MediaObject's own equals.
        int index = tmpArray.indexOf(new MediaObject() {
            @Override
            public boolean equals(Object obj) {
                if (!(obj instanceof MediaObject))
                    return false;
                MediaObject _media = (MediaObject) obj;
                return _media.getId() == mediaObject.getId();
            }
        });

        if (index == -1) {
            tmpArray.add(mediaObject);
            saveMediaData(mContext, tmpArray);
        } else {
            // Copies the incoming state onto the stored entry one field at a time, so fields not
            // listed here, such as the title and media type, keep their stored values.
            MediaObject _media = tmpArray.get(index);
            _media.setDownloaded(mediaObject.isDownloaded());
            _media.setFavorite(mediaObject.isFavorite());
            _media.setMediaUrl(mediaObject.getMediaUrl());
            _media.setMediaImageUrl(mediaObject.getMediaImageUrl());
            _media.setMedia_saved_image_url(mediaObject.getMedia_saved_image_url());
            _media.setExpire_date(mediaObject.getExpire_date());
            _media.setListImageGalleryUrls(mediaObject.getListImageGalleryUrls());
            _media.setMedia_saved_image_gallery_urls(mediaObject.getMedia_saved_image_gallery_urls());
            _media.setDate(mediaObject.getDate());
            _media.setMediaVideoCurrentTime(mediaObject.getMediaVideoCurrentTime());
            _media.setMediaVideoDuration(mediaObject.getMediaVideoDuration());
            _media.setNews_tags(mediaObject.getNews_tags());
            _media.setStatus(mediaObject.getStatus());
            _media.setMedia_is_downloadable(mediaObject.media_is_downloadable());

            // Removing and re-adding moves the updated entry to the end, so the stored order
            // follows the time of each entry's last save.
            tmpArray.remove(index);
            tmpArray.add(_media);
            saveMediaData(mContext, tmpArray);
            return;
        }
    }

    /**
     * Deserializes the stored JSON into a new list on every call, so edits to the result change
     * nothing until they are passed to saveMediaData. Returns null when the reference itself is
     * null, and the callers here treat a null or empty result alike as no saved media.
     */
    public static ArrayList<MediaObject> getSavedData(WeakReference<Context> mContext) {
        if (mContext != null) {
            SharedPreferences mPrefs = mContext.get().getSharedPreferences(mContext.get().getString(R.string.MY_PREFERENCES), 0);
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<MediaObject>>() {
            }.getType();
            return gson.fromJson(mPrefs.getString("MediaDataArray", ""), type);

        }
        return null;
    }

    /**
     * Replaces the whole stored list in one write. apply() updates the in-memory preferences at
     * once and writes to disk in the background, so a getSavedData call right after sees the new
     * list. Exceptions are printed and dropped, and the previous list stays stored.
     */
    public static void saveMediaData(WeakReference<Context> mContext, ArrayList<MediaObject> mediaObjectArrayList) {
        if (mContext != null) {
            try {
                SharedPreferences mPrefs = mContext.get().getSharedPreferences(mContext.get().getString(R.string.MY_PREFERENCES), 0);
                SharedPreferences.Editor prefsEditor = mPrefs.edit();
                Gson gson = new Gson();
                prefsEditor.putString("MediaDataArray", gson.toJson(mediaObjectArrayList));
                prefsEditor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the stored copy when an item with the same id as the one at position is saved, so
     * flags such as favourite and downloaded come from storage. Otherwise it returns the list's
     * own item. A null list or an item with id -1 yields a fresh MediaObject. position must be a
     * valid index.
     */
    public static MediaObject getMediaObject(WeakReference<Context> mContext, ArrayList<MediaObject> arrayList, int position) {
        if (arrayList == null || (arrayList.get(position).getId() == -1))
            return new MediaObject();
        int index;
        MediaObject newMediaObj = arrayList.get(position);
        ArrayList<MediaObject> savedDataArray = getSavedData(mContext);
        if (savedDataArray == null || savedDataArray.size() <= 0) {
            index = -1;
        } else {
            index = savedDataArray.indexOf(new MediaObject() {
                @Override
                public boolean equals(Object obj) {
                    MediaObject _media = (MediaObject) obj;
                    return _media.getId() == newMediaObj.getId();
                }
            });
        }
        if (index == -1)
            return newMediaObj;
        return savedDataArray.get(index);
    }

    /**
     * Deletes from disk every stored item that is neither favourite nor downloaded, then rewrites
     * the list with only the items that are favourite or downloaded. The two filters are
     * complements, so each item is either deleted or kept: for A (favourite), B (neither) and C
     * (downloaded), B's files are removed and the list becomes [A, C].
     */
    public static void deleteUnnecesaryData(WeakReference<Context> mContext) {
        ArrayList<MediaObject> savedDatArray = getSavedData(mContext);
        if (savedDatArray != null && savedDatArray.size() > 0) {
            Collection<MediaObject> filteredArray = ViewUtil.filter(savedDatArray, object -> !object.isFavorite() && !object.isDownloaded());
            if (filteredArray.size() > 0) {
                ArrayList<MediaObject> tmpMediaArray = new ArrayList<>(filteredArray);
                for (MediaObject mediaObject : tmpMediaArray) {
                    Util.deleteFromDiskWith(mediaObject);
                }
            }
            //update saved data
            Collection<MediaObject> filtered_new_Array = ViewUtil.filter(savedDatArray, object -> object.isFavorite() || object.isDownloaded());
            // When nothing qualifies, an empty list is still written, so the dropped entries do
            // not stay stored.
            if (filtered_new_Array.size() > 0) {
                saveMediaData(mContext, new ArrayList<>(filtered_new_Array));
            } else {
                saveMediaData(mContext, new ArrayList<>());
            }
        }
    }

    /**
     * Toggles the favourite flag and saves it locally before any network call, so the stored flag
     * changes at once, even with no account info. With account info it then sends the change to
     * the server and logs an analytics event titled with the content type plus "Add to" or "Remove
     * From Favorites".
     */
    public static void saveToFavourite(WeakReference<Context> mContext, MediaObject mediaObject) {
        if (mContext == null)
            return;
        mediaObject.setFavorite(!mediaObject.isFavorite());
        saveMediaObject(mContext, mediaObject);
        final UserObject mUserAccountData = SharedPreferencesUtil.getAccountInfo(mContext.get());
        if (mUserAccountData != null) {
            final Map<String, Object> param = new HashMap<>();
            param.put("username", mUserAccountData.getUsername());
            param.put("media", String.valueOf(mediaObject.getId()));
            if (mediaObject.isFavorite()) {
                // Only the add request carries a type: "news" for publication summaries and
                // "media" for every other type.
                param.put("type", (mediaObject.getMediaType().equals(MediaObject.MEDIA_TYPE_PUBLICATION_SUMMARIES)) ? "news" : "media");
                callFavoriteApi(mContext, mediaObject, true, mUserAccountData, param);
            } else {
                callFavoriteApi(mContext, mediaObject, false, mUserAccountData, param);
            }


            //tracking analytics
            String title = AnalyticsEvents.getContentType(mediaObject) + (mediaObject.isFavorite() ? " - Add to Favorites" : " - Remove From Favorites");
            AnalyticsEvents.logAnalyticsEventSelectContent(mediaObject, title, mContext);
        }
    }

    /**
     * Runs the add or remove request on the shared thread pool, so several requests can be in
     * flight together. When it completes, only a response whose "success" is false rolls the local
     * change back, by setting favourite to the opposite of isFavorite and saving again. A response
     * without "success", or the empty object used when the context is gone, leaves the local
     * change as it is.
     */
    public static void callFavoriteApi(final WeakReference<Context> mContext, final MediaObject mediaObject, final boolean isFavorite, final UserObject mUserAccountData, final Map<String, Object> param) {
        AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                JSONObject response = new JSONObject();
                if (mContext.get() != null) {
                    response = isFavorite ? new ApiSavedMedia(mContext.get()).addToFavourite(param, mUserAccountData.getToken()) :
                            new ApiSavedMedia(mContext.get()).removeFromFavourite(param, mUserAccountData.getToken());
                }
                return response;
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                try {
                    if (response != null && response.has("success") && !response.getBoolean("success")) {
                        mediaObject.setFavorite(!isFavorite);
                        saveMediaObject(mContext, mediaObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Marks mediaObject as not downloaded and saves it before contacting the server. With an
     * account, a response with "success" true deletes mediaToDelete's files from disk. Any other
     * response, including the empty one used when the context is gone, keeps the files and saves
     * mediaToDelete with its downloaded flag cleared. Without an account, only the local flag
     * changes.
     */
    public static void removeFromDownload(WeakReference<Context> mContext, MediaObject mediaObject, MediaObject mediaToDelete) {
        if (mContext == null)
            return;
        mediaObject.setDownloaded(false);
        saveMediaObject(mContext, mediaObject);
        final UserObject mUserAccountData = SharedPreferencesUtil.getAccountInfo(mContext.get());
        if (mUserAccountData != null) {
            final Map<String, Object> param = new HashMap<>();
            param.put("username", mUserAccountData.getUsername());
            param.put("media", String.valueOf(mediaObject.getId()));
            AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() {
                @Override
                protected JSONObject doInBackground(Void... voids) {
                    JSONObject response = new JSONObject();
                    response = (mContext.get() != null) ? new ApiSavedMedia(mContext.get()).removeFromDownload(param, mUserAccountData.getToken()) : response;
                    return response;
                }

                @Override
                protected void onPostExecute(JSONObject response) {
                    try {
                        if (response != null && response.has("success") && response.getBoolean("success")) {
                            Util.deleteFromDiskWith(mediaToDelete);
                        } else {
                            mediaToDelete.setDownloaded(false);
                            saveMediaObject(mContext, mediaToDelete);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Returns the stored favourites sorted by ascending numeric media type, or a new empty list
     * when there are none.
     */
    public static ArrayList<MediaObject> getFavouriteMedia(WeakReference<Context> mContext) {
        ArrayList<MediaObject> mediaObjectsArray = getSavedData(mContext);
        Collection<MediaObject> favouriteList = ViewUtil.filter(mediaObjectsArray, MediaObject::isFavorite);
        if (favouriteList.size() > 0) {
            ArrayList<MediaObject> mediaArrayList = new ArrayList<>(favouriteList);
            Collections.sort(mediaArrayList, new SortByMediaType());
            return mediaArrayList;
        }
        return new ArrayList<>();

    }

    /**
     * Works like getFavouriteMedia, but keeps downloaded items instead of favourites.
     */
    public static ArrayList<MediaObject> getDownloadedMedia(WeakReference<Context> mContext) {
        ArrayList<MediaObject> mediaObjectsArray = getSavedData(mContext);
        Collection<MediaObject> downloadedList = ViewUtil.filter(mediaObjectsArray, new Predicate<MediaObject>() {
            @Override
            public boolean apply(MediaObject object) {
                return object.isDownloaded() ? true : false;
            }
        });
        if (downloadedList.size() > 0) {
            ArrayList<MediaObject> mediaArrayList = new ArrayList<>(downloadedList);
            Collections.sort(mediaArrayList, new SortByMediaType());
            return mediaArrayList;
        }
        return new ArrayList<>();
    }

    /**
     * Returns the first item in list order whose id equals mediaID. Returns null for a null or
     * empty list, or when nothing matches.
     */
    public static MediaObject filterMediaObjectById(ArrayList<MediaObject> mArrayList, int mediaID) {
        if (mArrayList == null || !(mArrayList.size() > 0))
            return null;
        Collection<MediaObject> mediaCollection = ViewUtil.filter(mArrayList, new Predicate<MediaObject>() {
            @Override
            public boolean apply(MediaObject object) {
                return object.getId() == mediaID ? true : false;
            }
        });
        if (mediaCollection.size() > 0) {
            ArrayList<MediaObject> mediaArrayList = new ArrayList<>(mediaCollection);
            return mediaArrayList.get(0);
        }
        return null;
    }

    /**
     * Builds a sectioned list that puts a header MediaObject, carrying only the type and its
     * display name as title, before the first item of each media type. The name is the "name" of
     * the MediaObject.getArrayMediaType() entry whose "id" equals the type. A type that is not
     * listed gets "Virtual symposium" if it equals the stored "webtv_type" value, and items whose
     * type still has no name are dropped. Types [1, 1, 2] give [header 1, a, b, header 2, c],
     * while [1, 2, 1] puts the last item after header 2.
     */
    public static ArrayList<MediaObject> getParsedSavedMediaObjects(WeakReference<Context> mContext, ArrayList<MediaObject> mediaObjectsArray) {
        ArrayList<MediaObject> finalArray = new ArrayList<>();
        for (int i = 0; i < mediaObjectsArray.size(); i++) {
            final MediaObject newMediaObj = new MediaObject();
            final MediaObject mediaObject = mediaObjectsArray.get(i);
            newMediaObj.setMediaType(mediaObject.getMediaType());
            String name = "";
            final String finalKey = mediaObject.getMediaType();
            // As with the MediaObject probes, indexOf calls this map's equals on each listed map,
            // matching on that map's "id" value.
            int mediaIndex = MediaObject.getArrayMediaType().indexOf(new HashMap<String, String>() {
                @Override
                public boolean equals(Object o) {
                    HashMap<String, String> _media = (HashMap<String, String>) o;
                    return _media.get("id").equals(finalKey);
                }
            });
            if (mediaIndex != -1) {
                HashMap<String, String> media = MediaObject.getArrayMediaType().get(mediaIndex);
                name = media.get("name");
            } else {
                name = (finalKey.equals(SharedPreferencesUtil.getValueFromSharedPref(mContext.get(), "webtv_type"))) ? "Virtual symposium" : name;
            }

            if (name != null && !name.equals("")) {
                newMediaObj.setTitle(name);
                // Matches any entry already added with the same type, header or item alike, so
                // only the first item of a type adds a header.
                int index = finalArray.indexOf(new MediaObject() {
                    @Override
                    public boolean equals(Object obj) {
                        if (!(obj instanceof MediaObject))
                            return false;
                        MediaObject _media = (MediaObject) obj;
                        return _media.getMediaType().equals(newMediaObj.getMediaType());
                    }
                });
                if (index == -1)
                    finalArray.add(newMediaObj);

                finalArray.add(mediaObject);
            }
        }

        return finalArray;
    }

    /**
     * save media objects in prefs before actually start downloading, it allows us keep track of downloading process
     */
    public static synchronized void saveToDownloadingList(WeakReference<Context> mContext, MediaObject mediaObject) {
        if (mediaObject.getId() == -1) {
            return;
        }
        // This is the same upsert as saveMediaObject, but it works on the downloading list.
        ArrayList<MediaObject> _mediaArray = getDownloadingList(mContext);
        if (_mediaArray == null || !(_mediaArray.size() != 0)) {
            _mediaArray = new ArrayList<>(Arrays.asList(mediaObject));
            saveMediaDataToDownloading(mContext, _mediaArray);
            return;
        }
        int index = _mediaArray.indexOf(new MediaObject() {
            @Override
            public boolean equals(Object obj) {
                if (!(obj instanceof MediaObject))
                    return false;
                MediaObject _media = (MediaObject) obj;
                return _media.getId() == mediaObject.getId();
            }
        });
        if (index == -1) {
            _mediaArray.add(mediaObject);
            saveMediaDataToDownloading(mContext, _mediaArray);
        } else {
            // Unlike saveMediaObject, this replaces the stored entry with the passed object as a
            // whole, then leaves it at the end of the list.
            _mediaArray.remove(index);
            _mediaArray.add(mediaObject);
            saveMediaDataToDownloading(mContext, _mediaArray);
        }
    }

    /**
     * Writes under its own key, so the downloading list never overwrites the saved-media list.
     */
    public static void saveMediaDataToDownloading(WeakReference<Context> mContext, ArrayList<MediaObject> mediaObjectArrayList) {
        if (mContext != null) {
            try {
                SharedPreferences mPrefs = mContext.get().getSharedPreferences(mContext.get().getString(R.string.MY_PREFERENCES), 0);
                SharedPreferences.Editor prefsEditor = mPrefs.edit();
                Gson gson = new Gson();
                prefsEditor.putString("DOWNLOADING_MediaDataArray", gson.toJson(mediaObjectArrayList));
                prefsEditor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the downloading list as a new list on every call, or returns null when the reference
     * is null.
     */
    public static ArrayList<MediaObject> getDownloadingList(WeakReference<Context> mContext) {
        if (mContext != null) {
            SharedPreferences mPrefs = mContext.get().getSharedPreferences(mContext.get().getString(R.string.MY_PREFERENCES), 0);
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<MediaObject>>() {
            }.getType();
            return gson.fromJson(mPrefs.getString("DOWNLOADING_MediaDataArray", ""), type);

        }
        return null;
    }

    /**
     * Removes the first entry with the same id and writes back only when one was found. It shares
     * the class lock with the two synchronized save methods, so their read-then-write steps never
     * interleave.
     */
    public static synchronized void removeFromDownloadingList(WeakReference<Context> mContext, MediaObject mediaObject) {
        ArrayList<MediaObject> downloadingList = getDownloadingList(mContext);
        if (downloadingList == null || !(downloadingList.size() > 0)) {
            return;
        }
        int index = downloadingList.indexOf(new MediaObject() {
            @Override
            public boolean equals(Object obj) {
                if (!(obj instanceof MediaObject))
                    return false;
                MediaObject _media = (MediaObject) obj;
                return _media.getId() == mediaObject.getId();
            }
        });

        if (index != -1) {
            downloadingList.remove(index);
            saveMediaDataToDownloading(mContext, downloadingList);
        }
    }

    /**
     * Sorts the given list in place by ascending numeric media type and returns that same list.
     */
    public static ArrayList<MediaObject> sortArrayData(ArrayList<MediaObject> mediaObjectArrayList) {
        Collections.sort(mediaObjectArrayList, new SortByMediaType());
        return mediaObjectArrayList;
    }

}
