/*
 * Persists app state in one private SharedPreferences file named by the MY_PREFERENCES string
 * resource, storing objects as Gson JSON and plain values as strings or booleans. Each saver
 * builds JSON and writes it with apply(), which updates the in-memory copy at once and writes to
 * disk in the background, so a getter called right after sees the new value. Each getter reads its
 * key back and rebuilds the value with a TypeToken that must match the saved type. ACCOUNT_INFO,
 * HOME_EVENTS and VIDEO_TIME_SAVE_TO_SERVER are fixed keys; the other methods take the key from
 * the caller. With a null context, savers do nothing and getters return a default that differs per
 * getter.
 */
package com.pelrozo.masters.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelrozo.masters.Entities.EventObject;
import com.pelrozo.masters.Entities.MediaFilterObject;
import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Entities.UserObject;
import com.pelrozo.masters.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static android.content.Context.MODE_PRIVATE;

/**
 * Suppresses the unchecked-conversion warnings from assigning generic fromJson results to concrete
 * collection types.
 */
@SuppressWarnings({"unused","unchecked"})
public class SharedPreferencesUtil {

    public static void saveAccountInfo(UserObject user, Context context) {

        try {
            if (context != null) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.MY_PREFERENCES), MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

                Gson gson = new Gson();
                String json = gson.toJson(user);

                prefsEditor.putString("ACCOUNT_INFO", json);
                prefsEditor.apply();
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static UserObject getAccountInfo(Context mContext) {

        if (mContext != null) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.MY_PREFERENCES), MODE_PRIVATE);

            // Starts from an empty UserObject, so a missing key or a failed parse (logged in the
            // catch) returns an empty object instead of throwing.
            UserObject  ret = new UserObject();

            String json = sharedPreferences.getString("ACCOUNT_INFO", null);

            if (json != null) {

                try
                {
                    Gson gson = new Gson();

                    // For a non-generic class this token is equivalent to passing
                    // UserObject.class.
                    Type listType = new TypeToken< UserObject >() {
                    }.getType();

                    ret = gson.fromJson(json, listType);
                }
                catch (Exception e){
                    Log.e("Account info cast excep", e.toString());
                }
            }

            return ret;

        } else {
            return new UserObject();
        }
    }

    // Stores a boolean flag under the caller's key; isAPISavedIntoSharedPrefs reads it back.
    public static void updateApiSavedIntoSharedPrefs(Context mContext,String preference, boolean yesOrNo) {
        if (mContext != null) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.MY_PREFERENCES), MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            prefsEditor.putBoolean(preference, yesOrNo);
            prefsEditor.apply();
        }
    }

    public static Boolean isAPISavedIntoSharedPrefs(Context mContext,String preference) {
        if (mContext != null) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.MY_PREFERENCES), MODE_PRIVATE);
            // An absent key reads as false, the same as a null context.
            boolean ret = sharedPreferences.getBoolean(preference, false);
            return ret;
        } else {
            return false;
        }
    }

    public static ArrayList<EventObject> getEventsFromSharedPrefs (Context mContext) {

        if (mContext != null) {
            SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.MY_PREFERENCES), MODE_PRIVATE);

            Gson gson = new Gson();
            // With null as the default, a missing key passes null to Gson, which returns null,
            // while a null context returns an empty list instead.
            String json = prefs.getString("HOME_EVENTS", null);
            Type type = new TypeToken<List<EventObject>>() {}.getType();
            // Gson builds an ArrayList for a List type, so the result can be held as ArrayList.
            ArrayList<EventObject> eventObjects=gson.fromJson(json, type);

            return eventObjects;

        } else {
            ArrayList<EventObject> eventObjects=new ArrayList<>();
            return eventObjects;
        }
    }

    public static void saveEventsIntoSharedPrefs (ArrayList<EventObject> frontPageEvents,  Context mContext) {

        try {
            if (mContext != null) {

                SharedPreferences prefs = mContext.getSharedPreferences(mContext.getString(R.string.MY_PREFERENCES), MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();

                Gson gson = new Gson();
                // The list becomes a JSON array, so element order survives the round trip.
                String json = gson.toJson(frontPageEvents);

                prefsEditor.putString("HOME_EVENTS", json);
                prefsEditor.apply();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    public static ArrayList<MediaObject> getMediaFromSharedPrefs(Context context, String key) {
        if (context != null) {

            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.MY_PREFERENCES), MODE_PRIVATE);

            Gson gson = new Gson();
            // An empty default makes Gson return null, so a missing key and a null context both
            // give null, and callers must check for it.
            String json = prefs.getString(key, "");
            Type type = new TypeToken<ArrayList<MediaObject>>() {}.getType();
            ArrayList<MediaObject> mediaObjects = gson.fromJson(json, type);

            return mediaObjects;

        }else return null;

    }

    public static void saveMediaIntoSharedPrefs(Context context, String key, ArrayList<MediaObject> mediaObjects) {

        try {
            if (context != null) {

                SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.MY_PREFERENCES), MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();

                Gson gson = new Gson();
                String json = gson.toJson(mediaObjects);

                prefsEditor.putString(key, json);
                prefsEditor.apply();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }



    public static ArrayList<MediaFilterObject> getMediaFilterObjectFromSharedPrefs(Context context, String key) {
        if (context != null) {

            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.MY_PREFERENCES), MODE_PRIVATE);

            Gson gson = new Gson();
            // Same defaults as getMediaFromSharedPrefs: a missing key or a null context gives
            // null.
            String json = prefs.getString(key, "");
            Type type = new TypeToken<ArrayList<MediaFilterObject>>() {}.getType();
            ArrayList<MediaFilterObject> mediaFilterObjects = gson.fromJson(json, type);
            return mediaFilterObjects;

        }else return null;

    }

    // Takes its arguments in a different order (list, key, context) from its getter, which takes
    // (context, key).
    public static void saveMediaFilterObjectIntoSharedPrefs(ArrayList<MediaFilterObject> mediaObjects, String key, Context mContext) {

        try {
            if (mContext != null) {

                SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.MY_PREFERENCES), MODE_PRIVATE);

                SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

                Gson gson = new Gson();
                String json = gson.toJson(mediaObjects);

                prefsEditor.putString(key, json);
                prefsEditor.apply();
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public static String getValueFromSharedPref(Context context, String key) {
        if (context != null){
            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.MY_PREFERENCES), MODE_PRIVATE);
            // Missing keys and a null context both give "", so callers cannot tell an absent value
            // from a stored empty one.
            String val=prefs.getString(key, "");
            return val;
        }else return "";
    }

    public static void saveValueToSharedPref (Context context, String key, String val) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.MY_PREFERENCES), MODE_PRIVATE);

            SharedPreferences.Editor prefsEditor = prefs.edit();

            // Per SharedPreferences.Editor, a null val removes the key instead of storing a value.
            prefsEditor.putString(key, val);

            prefsEditor.apply();
        }
    }



    // Stores a whole map of media lists as one JSON object; getMediaLibraryDataFromCache must be
    // called with the same key.
    public static void saveMediaLibraryCacheData(HashMap<String,ArrayList<MediaObject>> cacheObjects, String key, Context context) {

        try {
            if (context != null) {

                SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.MY_PREFERENCES), MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();

                Gson gson = new Gson();
                String json = gson.toJson(cacheObjects);

                prefsEditor.putString(key, json);
                prefsEditor.apply();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    public static HashMap<String, ArrayList<MediaObject>> getMediaLibraryDataFromCache(String key, Context context) {

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.MY_PREFERENCES), MODE_PRIVATE);

            Gson gson = new Gson();
            // The token must mirror the saved map type so the nested elements are rebuilt as
            // MediaObject instead of Gson's generic maps.
            Type type=new TypeToken<HashMap<String,ArrayList<MediaObject>>>() {}.getType();

            HashMap<String,ArrayList<MediaObject>>  mediaObjects  = gson.fromJson(prefs.getString(key,""), type);

            return mediaObjects;

        }
        else return null;

    }

    public static void saveVideoPlayedTime (HashMap<String,String > times, WeakReference<Context> cntx) {

        try {
            if (cntx != null) {

                SharedPreferences prefs = cntx.get().getSharedPreferences(cntx.get().getString(R.string.MY_PREFERENCES), MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = prefs.edit();

                Gson gson = new Gson();
                String json = gson.toJson(times);

                // Fixed key shared with getVideoPlayedTime; each save replaces the whole stored
                // map.
                prefsEditor.putString("VIDEO_TIME_SAVE_TO_SERVER", json);
                prefsEditor.apply();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public static HashMap<String, String> getVideoPlayedTime(WeakReference<Context> cntx) {

        // Both the reference and its referent are checked here; if either is missing, the result
        // is null.
        if (cntx != null && cntx.get() != null) {
            SharedPreferences prefs = cntx.get().getSharedPreferences(cntx.get().getString(R.string.MY_PREFERENCES), MODE_PRIVATE);

            Gson gson = new Gson();
            Type type=new TypeToken<HashMap<String,String>>() {}.getType();

            // A missing key passes "" to Gson, which yields null, not an empty map.
            HashMap<String,String>  vidTimes  = gson.fromJson(prefs.getString("VIDEO_TIME_SAVE_TO_SERVER",""), type);

            return vidTimes;
        }
        else return null;
    }

    // Joins only the map's values, with commas and no spaces; keys are dropped. With values "12"
    // and "40" the result is "12,40" or "40,12", because HashMap order is unspecified. A missing
    // or empty map gives "".
    public static String getVideoPlayedTimeText (WeakReference<Context> cntx) {
        String playedTimesText = "";
        HashMap<String,String> recordedTimes = getVideoPlayedTime(cntx);

        if (recordedTimes != null && recordedTimes.size() > 0) {

            // The length check leaves the first value without a leading comma.
            for ( String k : recordedTimes.keySet() )
                playedTimesText += playedTimesText.length() == 0 ? recordedTimes.get(k) : ","+ recordedTimes.get(k) ;

        }

        return playedTimesText;
    }
}
