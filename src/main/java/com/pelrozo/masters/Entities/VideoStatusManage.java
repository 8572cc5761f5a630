/*
 * Keeps each video's playback position and length in the app's SharedPreferences as one
 * Gson-serialized JSON array of MediaObject under the key "MediaVideoStatus". parseVideoStatus
 * replaces the whole stored list from a server JSON object. updateVideoStatus and removeVideo read
 * the list, change one entry by id and write it all back, and the two getters only read it. Every
 * write goes through saveVideosStatus, so that preferences entry is the only shared state and each
 * change is a read-modify-write of the full list.
 */
package com.pelrozo.masters.Entities;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.pelrozo.masters.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class VideoStatusManage
{
    /**
     * The class has no fields of its own, so every caller going through this instance works on the
     * same preferences entry.
     */
    public static VideoStatusManage sharedInstance = new VideoStatusManage();

    //// PARSE-->
    public void parseVideoStatus(JSONObject json_object, Context pContext)
    {
        // Each key is read as a media id, and each value as an object with "current_time" and
        // "video_total" as numeric strings; for example
        // {"12":{"current_time":"30.5","video_total":"120"}} gives id 12, time 30.5 and duration
        // 120.0.
        ArrayList<MediaObject> arrMediaVideos = new ArrayList<>();
        for (int i = 0; i < json_object.length(); i++)
        {
            try
            {
                String key = Objects.requireNonNull(json_object.names()).get(i).toString();
                JSONObject currentElement = json_object.getJSONObject(key);

                MediaObject mediaObject = new MediaObject();
                mediaObject.setId(Integer.parseInt(key));
                mediaObject.setMediaVideoCurrentTime(Double.parseDouble(currentElement.getString("current_time")));
                mediaObject.setMediaVideoDuration(Double.parseDouble(currentElement.getString("video_total")));

                arrMediaVideos.add(mediaObject);
            } catch (Exception ex)
            {
                // An entry whose key or numbers fail to parse is left out, and the loop goes on
                // with the next key.
                ex.printStackTrace();
            }
        }
        // This replaces what was stored rather than merging with it, so ids absent from this
        // object are dropped, and an empty object stores an empty array.
        saveVideosStatus(arrMediaVideos, pContext);
    }

    //// MANAGE-->
    //// SAVE-->
    public void saveVideosStatus(ArrayList<MediaObject> arrMediaVideos, Context pContext)
    {
        try
        {
            // With a null context nothing is written and no error is raised.
            if (pContext != null)
            {
                SharedPreferences pref = pContext.getSharedPreferences(pContext.getString(R.string.MY_PREFERENCES), Context.MODE_PRIVATE);

                SharedPreferences.Editor edit = pref.edit();
                edit.putString("MediaVideoStatus", new Gson().toJson(arrMediaVideos));
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a getter called right after already sees the new list.
                edit.apply();
            }
        } catch (Exception pex)
        {
            pex.printStackTrace();
        }
    }


    //// GET-->
    public MediaObject getVideoStatusObj(int media_id, Context pContext)
    {
        // Returns null when there is no context, nothing is stored, the list is empty or no entry
        // carries media_id.
        if (pContext != null)
        {
            SharedPreferences pref = pContext.getSharedPreferences(pContext.getString(R.string.MY_PREFERENCES), Context.MODE_PRIVATE);

            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<MediaObject>>()
            {
            }.getType();
            ArrayList<MediaObject> videos_status = gson.fromJson(pref.getString("MediaVideoStatus", ""), type);

            // Nothing stored yet parses to null
            if (videos_status != null && videos_status.size() > 0)
            {
                // ArrayList.indexOf calls the argument's equals with each element, so this
                // anonymous subclass works as a match-by-id test, and the first entry with
                // media_id wins.
                int index = videos_status.indexOf(new MediaObject() {
                    @Override
                    public boolean equals(@Nullable Object obj) {
                        if (!(obj instanceof MediaObject))
                        {
                            return false;
                        }

                        return ((MediaObject) obj).getId() == media_id;
                    }
                });
                if (index != -1)
                {
                    return videos_status.get(index);
                }
            }
        }
        return null;
    }

    /**
     * Returns the list as stored, or null when there is no context or nothing has been saved yet;
     * callers must check for null.
     */
    public ArrayList<MediaObject> getVideosStatus(Context pContext)
    {
        if (pContext != null)
        {
            SharedPreferences pref = pContext.getSharedPreferences(pContext.getString(R.string.MY_PREFERENCES), Context.MODE_PRIVATE);

            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<MediaObject>>()
            {
            }.getType();
            ArrayList<MediaObject> videos_status = gson.fromJson(pref.getString("MediaVideoStatus", ""), type);

            return videos_status;
        }
        return null;
    }

    //// UPDATE-->
    public void updateVideoStatus(Map<String, Object> videoObj, Context pContext)
    {
        // The map must hold "media", "current_time" and "total_time", whose string forms parse as
        // an int and two doubles; the duration key here is "total_time", not the "video_total"
        // read by parseVideoStatus.
        int media_id = Integer.parseInt(videoObj.get("media").toString());

        MediaObject mediaObject = new MediaObject();
        mediaObject.setId(media_id);
        mediaObject.setMediaVideoCurrentTime(Double.parseDouble(videoObj.get("current_time").toString()));
        mediaObject.setMediaVideoDuration(Double.parseDouble(videoObj.get("total_time").toString()));

        ArrayList<MediaObject> videos_status = getVideosStatus(pContext);
        if (videos_status == null || videos_status.size() == 0)
        {
            ArrayList<MediaObject> arrVideosStatus = new ArrayList<>();
            arrVideosStatus.add(mediaObject);
            saveVideosStatus(arrVideosStatus, pContext);
        } else
        {
            // Uses the same id-matching equals override as getVideoStatusObj.
            int index = videos_status.indexOf(new MediaObject() {
                @Override
                public boolean equals(@Nullable Object obj) {
                    if (!(obj instanceof MediaObject))
                    {
                        return false;
                    }

                    return ((MediaObject) obj).getId() == media_id;
                }
            });
            if (index == -1)
            {
                videos_status.add(mediaObject);
                saveVideosStatus(videos_status, pContext);
            } else
            {
                // The old entry is removed and the new one appended, so an updated video moves to
                // the end; e.g. ids [3, 7, 9] updated for 7 become [3, 9, 7].
                videos_status.remove(index);
                videos_status.add(mediaObject);
                saveVideosStatus(videos_status, pContext);
            }
        }
    }

    //// REMOVE-->
    public void removeVideo(Map<String, Object> mediaObj, Context pContext)
    {
        // Reads the same "media" key as updateVideoStatus.
        int media_id = Integer.parseInt(mediaObj.get("media").toString());

        ArrayList<MediaObject> videos_status = getVideosStatus(pContext);
        // When nothing is stored there is nothing to remove, and nothing is written.
        if (videos_status == null)
        {
            return;
        }
        int index = videos_status.indexOf(new MediaObject() {
            @Override
            public boolean equals(@Nullable Object obj) {
                if (!(obj instanceof MediaObject))
                {
                    return false;
                }

                return ((MediaObject) obj).getId() == media_id;
            }
        });
        // An unknown id leaves the stored list untouched and skips the write.
        if (index != -1)
        {
            videos_status.remove(index);
            saveVideosStatus(videos_status, pContext);
        }
    }
}
