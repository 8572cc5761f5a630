/*
 * Turns a JSON array of post objects into MediaObjects typed as publication summaries, taking the
 * id, the rendered title and excerpt, the date, the link and the tags. Each field is set only when
 * it is present with the expected JSON type and is non-empty; otherwise it keeps MediaObject's
 * default.
 */
package com.pelrozo.masters.Entities;

import com.pelrozo.masters.Utils.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicationSumaryObject {

    /**
     * Returns null for a null array, and also when any element raises a JSONException, which
     * throws away the items already parsed. Otherwise it returns one MediaObject per element, in
     * order.
     */
    public static ArrayList<MediaObject> parseNewsMediaData(JSONArray pubArray) {
        ArrayList<MediaObject> arrayList = null;
        if (pubArray != null) {
            arrayList = new ArrayList<>(pubArray.length());
            for (int i = 0; i < pubArray.length(); i++) {
                try {
                    MediaObject mediaObject = new MediaObject();
                    JSONObject dataObj = pubArray.getJSONObject(i);
                    if (dataObj.has("id") && dataObj.get("id") instanceof Integer) {
                        mediaObject.setId(dataObj.getInt("id"));
                    }
                    // getString("rendered") throws when the title object lacks that key, and the
                    // whole parse then returns null. The excerpt check below tests for the key
                    // first.
                    if (dataObj.has("title") && dataObj.get("title") instanceof JSONObject && StringUtil.stringIsNotEmpty(dataObj.getJSONObject("title").getString("rendered"))) {
                        mediaObject.setTitle(dataObj.getJSONObject("title").getString("rendered"));
                    }

                    if (dataObj.has("excerpt") && dataObj.get("excerpt") instanceof JSONObject &&
                            (((JSONObject) dataObj.get("excerpt")).has("rendered")) &&
                            ((JSONObject) dataObj.get("excerpt")).get("rendered") instanceof String
                            && StringUtil.stringIsNotEmpty(((JSONObject) dataObj.get("excerpt")).getString("rendered"))
                    ) {
                        mediaObject.setDescription(((JSONObject) dataObj.get("excerpt")).getString("rendered"));
                    }


                    if (dataObj.has("date") && dataObj.get("date") instanceof String && StringUtil.stringIsNotEmpty(dataObj.getString("date"))) {
                        String date = dataObj.getString("date");
                        // The date is stored after StringUtil.getDateTransformed reformats it, not
                        // as received.
                        String reformattedStr = StringUtil.getDateTransformed(date);
                        mediaObject.setDate(reformattedStr);
                    }


                    if (dataObj.has("link") && dataObj.get("link") instanceof String && StringUtil.stringIsNotEmpty(dataObj.getString("link"))) {
                        mediaObject.setMediaUrl(dataObj.getString("link"));
                    }

                    if (dataObj.has("tags") && dataObj.get("tags") instanceof JSONArray) {
                        mediaObject.setNews_tags(dataObj.getJSONArray("tags"));
                    }
                    // Every item gets this type, which saveToFavourite sends as "news".
                    mediaObject.setMediaType(MediaObject.MEDIA_TYPE_PUBLICATION_SUMMARIES);
                    arrayList.add(mediaObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return arrayList;
    }
}
