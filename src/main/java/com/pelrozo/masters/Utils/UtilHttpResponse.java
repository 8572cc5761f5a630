/*
 * Turns the server's JSON replies for the home screen, the media library and search into a status
 * code plus data. For the first two it also writes the parsed content into SharedPreferences
 * through SharedPreferencesUtil, so later screens can read it without a new request. Each parser
 * is a static, stateless method. The returned integer means 1 when the reply was handled and -1
 * when it was null or unreadable; 0 signals a rejected token, and the media parser also returns 0
 * for a JSON error. The home parser also rebuilds Constants.lEventsType from its settings block,
 * so code reading that map sees the configured values only after a home reply has been parsed.
 */
package com.pelrozo.masters.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.pelrozo.masters.API.ApiSavedMedia;
import com.pelrozo.masters.Entities.EventObject;
import com.pelrozo.masters.Entities.MediaFilterObject;
import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Entities.PublicationSumaryObject;
import com.pelrozo.masters.Entities.VideoStatusManage;
import com.pelrozo.masters.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilHttpResponse {

    /**
     * Returns 2 when the reply carries exception_message, 0 for the jwt_auth_invalid_token code, 1
     * once every present section has been cached, and -1 for a null reply or a JSONException. The
     * exception_message check comes first, so a reply with both markers returns 2. Sections are
     * optional and independent, and a missing key leaves that section's previously cached value in
     * place. A JSONException partway through keeps whatever was already saved, so the cache can
     * then mix new and old sections.
     */
    public static int parseHomeResponse(JSONObject response, WeakReference<Context> context){
        if(response != null){
            try{
                if(response.has("exception_message")){
                    return 2;
                }

                if(response.has("code") && response.get("code") instanceof  String
                        && StringUtil.stringIsNotEmpty(response.getString("code")) &&
                        response.getString("code").equals("jwt_auth_invalid_token")){
                    return 0;
                }


                // News is cached only when the parsed list is non-empty, so an empty array keeps
                // the old home publications rather than clearing them.
                if(response.has("news") && response.get("news") instanceof JSONArray){
                    ArrayList<MediaObject> arrNews = PublicationSumaryObject.parseNewsMediaData(response.getJSONArray("news"));
                    if(arrNews != null && arrNews.size() > 0){
                        SharedPreferencesUtil.saveMediaIntoSharedPrefs(context.get(), "HOME_PUBLICATIONS_SUMMARIES",arrNews);
                    }
                }

                if(response.has("events") && response.get("events") instanceof JSONArray){
                    ArrayList<EventObject> arrEvents = EventObject.parseEvents(response.getJSONArray("events"));
                    if(arrEvents.size() > 0) SharedPreferencesUtil.saveEventsIntoSharedPrefs(arrEvents, context.get());
                }

                if(response.has("video") && response.get("video") instanceof JSONArray){
                    ArrayList<MediaObject> arrVideos = MediaObject.parseMediaObjectFromArrayResponse(response.getJSONArray("video"));
                    if(arrVideos != null && arrVideos.size() > 0){
                        SharedPreferencesUtil.saveMediaIntoSharedPrefs(context.get(), "HOME_VIDEOS", arrVideos);
                    }
                }
                // Anatomy filters are stored under the taxonomy name itself, the same string the
                // parser is given to tag each filter.
                if(response.has("anatomy") && response.get("anatomy") instanceof JSONArray){
                    ArrayList<MediaFilterObject> arrAnatomy = MediaFilterObject.parseMediaFilterForResponse(response.getJSONArray("anatomy"), "anatomy");
                    if(arrAnatomy != null && arrAnatomy.size() > 0){
                        SharedPreferencesUtil.saveMediaFilterObjectIntoSharedPrefs(arrAnatomy, "anatomy", context.get());
                    }
                }

                if(response.has("settings") && response.get("settings") instanceof JSONObject){
                    JSONObject jsonObject = response.getJSONObject("settings");
                    // Each setting falls back to its default when the key is missing or holds
                    // another JSON type; for example "extend_days":"7", being a string, fails the
                    // Integer check and stores 0.
                    int extendDays = 0;
                    if(jsonObject.has("extend_days") && jsonObject.get("extend_days") instanceof Integer){
                        extendDays = jsonObject.getInt("extend_days");
                    }
                    int webtv_type = 399;
                    if(jsonObject.has("webtv_type") && jsonObject.get("webtv_type") instanceof Integer){
                        webtv_type = jsonObject.getInt("webtv_type");
                    }
                    int virtual_symposium = 400;
                    if(jsonObject.has("virtual_symposium") && jsonObject.get("virtual_symposium") instanceof Integer){
                        virtual_symposium = jsonObject.getInt("virtual_symposium");
                    }
                    String webtv_title = "";
                    if(jsonObject.has("webtv_title") && jsonObject.get("webtv_title") instanceof String){
                        webtv_title = jsonObject.getString("webtv_title");
                    }
                    String webtv_description = "";
                    if(jsonObject.has("webtv_description") && jsonObject.get("webtv_description") instanceof String){
                        webtv_description = jsonObject.getString("webtv_description");
                    }
                    // All five settings are stored as strings in the private preferences file
                    // named by R.string.MY_PREFERENCES. apply() writes asynchronously, and
                    // ViewUtil reads EXTEND_DAYS back for its dialog texts.
                    SharedPreferences sharedPref = context.get().getSharedPreferences(context.get().getString(R.string.MY_PREFERENCES),Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("EXTEND_DAYS",String.valueOf(extendDays));
                    editor.putString("webtv_type",String.valueOf(webtv_type));
                    editor.putString("virtual_symposium",String.valueOf(virtual_symposium));
                    editor.putString("webtv_title",String.valueOf(webtv_title));
                    editor.putString("webtv_description",String.valueOf(webtv_description));
                    editor.apply();

                    // The value is copied into a final local because the anonymous HashMap
                    // subclass below captures it. The map is replaced whole, not edited. Its last
                    // entry uses the configured value as key, so with the default 400 the keys are
                    // 14, 16, 15 and 400; a configured value equal to an earlier key would replace
                    // that label.
                    final int virtualSymposiumType = virtual_symposium;
                    Constants.lEventsType = new HashMap<String,String>(){{
                        put("14", "Congress");
                        put("16", "Virtual Courses");
                        put("15", "Edwards Education Courses");
                        put(String.valueOf(virtualSymposiumType), "Virtual Symposium");
                    }};
                }

                // The favorites object goes to ApiSavedMedia together with the WeakReference
                // itself rather than the resolved Context.
                if(response.has("favorites") && response.get("favorites") instanceof JSONObject){
                    ApiSavedMedia.parseSavedMedia(context,response.getJSONObject("favorites"));
                }

                // Unlike the other sections, a missing video_status is not ignored: it replaces
                // the stored status list with an empty one.
                if(response.has("video_status") && response.get("video_status") instanceof JSONObject){
                    VideoStatusManage.sharedInstance.parseVideoStatus(response.getJSONObject("video_status"),context.get());
                }else{
                    VideoStatusManage.sharedInstance.saveVideosStatus(new ArrayList<>(),context.get());
                }
                // These resets run on every successful parse whatever the content. Both ID lists
                // are cleared and the played-time record is saved as null.
                SharedPreferencesUtil.saveValueToSharedPref(context.get(),Constants.APP_IDs_TO_REMOVE_FROM_DOWNLOAD,"");
                SharedPreferencesUtil.saveValueToSharedPref(context.get(),Constants.APP_IDs_TO_EXTEND_DOWNLOAD,"");

                SharedPreferencesUtil.saveVideoPlayedTime(null,context);

                return 1;
            }catch (JSONException ex){
                ex.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Returns (0, null) for an invalid token and for any JSONException, and (-1, null) for a null
     * reply. Otherwise it returns (1, map), where the map holds the media under "MEDIA" and the
     * filter list under "FILTERS". The APP_MEDIA_LIBRARY_API_CALL flag is set true only on the
     * success path and false on both failure paths, so callers can tell whether the cached library
     * came from a completed call.
     */
    public static Pair<Integer, HashMap<String, Object>> parseMediaResponse(JSONObject response,WeakReference<Context> context){
        if(response != null){
            try{
                if(response.has("code") && response.get("code") instanceof  String
                        && StringUtil.stringIsNotEmpty(response.getString("code")) &&
                        response.getString("code").equals("jwt_auth_invalid_token")){
                    return new Pair<>(0, null);
                }
                // Filters form one flat list, in the fixed order anatomy, topic, video_type. For
                // each taxonomy present, a header entry carrying only a display name and the
                // taxonomy comes first, followed by that taxonomy's parsed items. A parsed list
                // that is non-null but empty still gets its header.
                ArrayList<MediaFilterObject> arrayListFilters = new ArrayList<>();

                HashMap<String, ArrayList<MediaObject>> mapMedia;

                if(response.has("anatomy") && response.get("anatomy") instanceof  JSONArray){
                    ArrayList<MediaFilterObject> arrAnatomy = MediaFilterObject.parseMediaFilterForResponse(response.getJSONArray("anatomy"), "anatomy");

                    if(arrAnatomy != null){
                        MediaFilterObject filter = new MediaFilterObject();
                        filter.setName("Anatomy");
                        filter.setTaxonomy("anatomy");
                        arrayListFilters.add(filter);

                        arrayListFilters.addAll(arrAnatomy);
                    }
                }

                if(response.has("topic") && response.get("topic") instanceof  JSONArray){
                    ArrayList<MediaFilterObject> arrTopics = MediaFilterObject.parseMediaFilterForResponse(response.getJSONArray("topic"), "topic");

                    if(arrTopics != null){
                        MediaFilterObject filter = new MediaFilterObject();
                        filter.setName("Topics");
                        filter.setTaxonomy("topic");
                        arrayListFilters.add(filter);

                        arrayListFilters.addAll(arrTopics);
                    }
                }

                if(response.has("video_type") && response.get("video_type") instanceof  JSONArray){
                    ArrayList<MediaFilterObject> arrVideoType = MediaFilterObject.parseMediaFilterForResponse(response.getJSONArray("video_type"), "video_type");

                    if(arrVideoType != null){
                        MediaFilterObject filter = new MediaFilterObject();
                        filter.setName("Video Type");
                        filter.setTaxonomy("video_type");
                        arrayListFilters.add(filter);

                        arrayListFilters.addAll(arrVideoType);
                    }
                }
                mapMedia = new HashMap<>();
                if(response.has("media") && response.get("media") instanceof JSONObject){
                    JSONObject jsonObjectMedia = response.getJSONObject("media");
                    // Builds one list per key of the media object, stored under the same name. A
                    // value that isn't an array makes getJSONArray throw, which sends the whole
                    // parse to the (0, null) branch.
                    for(int index=0; index < jsonObjectMedia.length(); index++){
                        String key = jsonObjectMedia.names().get(index).toString();
                        ArrayList<MediaObject> arrayList = MediaObject.parseMediaObjectFromArrayResponse(jsonObjectMedia.getJSONArray(key));
                        mapMedia.put(key, arrayList);
                    }
                }
                // News goes under the publication-summaries media type key, replacing any list the
                // media object gave for that same key.
                if(response.has("news") && response.get("news") instanceof JSONArray){
                    ArrayList<MediaObject> arrNews = PublicationSumaryObject.parseNewsMediaData(response.getJSONArray("news"));
                    mapMedia.put(MediaObject.MEDIA_TYPE_PUBLICATION_SUMMARIES, arrNews);
                }

                HashMap<String, Object> mapResponse = new HashMap<String, Object>() {{
                    put("MEDIA", mapMedia);
                    put("FILTERS", arrayListFilters);
                }};

                // Caching happens only after both structures are built, so a parse that throws
                // never overwrites the stored library data.
                SharedPreferencesUtil.saveMediaLibraryCacheData(mapMedia, "APP_MEDIA_LIBRARY_DATA", context.get());
                SharedPreferencesUtil.saveMediaFilterObjectIntoSharedPrefs(arrayListFilters, "APP_MEDIA_LIBRARY_FILTERS_DATA", context.get());
                SharedPreferencesUtil.updateApiSavedIntoSharedPrefs(context.get(), "APP_MEDIA_LIBRARY_API_CALL", true);

                return new Pair<>(1, mapResponse);

            }catch (JSONException ex){
                SharedPreferencesUtil.updateApiSavedIntoSharedPrefs(context.get(), "APP_MEDIA_LIBRARY_API_CALL", false);
                return new Pair<>(0, null);
            }
        }
        SharedPreferencesUtil.updateApiSavedIntoSharedPrefs(context.get(), "APP_MEDIA_LIBRARY_API_CALL", false);
        return new Pair<>(-1, null);
    }

    /**
     * Returns (0, null) for an invalid token, (1, list) on success, and (-1, null) for a null
     * reply or a JSONException such as "array" holding a non-array value. A reply without "array"
     * still succeeds, with an empty list. Nothing is cached, so no context is needed.
     */
    public static Pair<Integer, ArrayList<MediaObject>> parseSearchResponse(JSONObject response){
        if(response != null){
            try{
                if(response.has("code") && response.get("code") instanceof  String
                        && StringUtil.stringIsNotEmpty(response.getString("code")) &&
                        response.getString("code").equals("jwt_auth_invalid_token")){
                    return new Pair<>(0, null);
                }
                ArrayList<MediaObject> arr = new ArrayList<>();
                if(response != null && response.length() > 0 && response.has("array")){
                    arr = MediaObject.parseMediaObjectFromArrayResponse(response.getJSONArray("array"));
                }

                return new Pair<>(1, arr);

            }catch (JSONException ex){
                return new Pair<>(-1, null);
            }
        }
        return new Pair<>(-1, null);
    }
}
