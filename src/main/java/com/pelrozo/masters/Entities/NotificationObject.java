/*
 * Holds one notification, and parseNotificationsData turns a JSON array of notifications into a
 * list of them. The parser fills only the post id, title, date, description and read status, so
 * url, image_url, notification_type and mediaObject stay null on parsed objects.
 */
package com.pelrozo.masters.Entities;

import com.pelrozo.masters.Utils.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationObject {

    public final static String event = "event";
    public final static String popular = "popular";
    public final static String continue_watching = "continue";
    public final static String publish = "publish";


    /**
     * Read-state codes are kept as strings because status_read stores the raw "status" string.
     */
    public final static String UNREAD = "1";
    public final static String READ = "2";


    private String title;

    private String description;

    private String date;

    private int post_id;

    private String status_read;//read or not read

    private String url;

    private String image_url;

    private String notification_type;

    private MediaObject mediaObject;


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getPost_id() {
        return post_id;
    }

    public void setPost_id(int post_id) {
        this.post_id = post_id;
    }

    public String getStatus_read() {
        return status_read;
    }

    public void setStatus_read(String status_read) {
        this.status_read = status_read;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getNotification_type() {
        return notification_type;
    }

    public void setNotification_type(String notification_type) {
        this.notification_type = notification_type;
    }

    public MediaObject getMediaObject() {
        return mediaObject;
    }

    public void setMediaObject(MediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /**
     * Expects a non-null array and returns one notification per element, in order. An element that
     * is not a JSON object throws inside the try and is skipped, so the result can be shorter than
     * the input.
     */
    public static ArrayList<NotificationObject> parseNotificationsData(JSONArray mArray) {
        ArrayList<NotificationObject> mesageArray = new ArrayList<>();
        if (mArray.length() > 0) {
            for (int i = 0; i < mArray.length(); i++) {
                try {
                    JSONObject jObject = mArray.getJSONObject(i);
                    NotificationObject mObject = new NotificationObject();
                    // post_id is kept only when the parsed value is an Integer, so a string such
                    // as "12" becomes 0. Each text field falls back to "" when it is missing, not
                    // a string, or empty according to StringUtil.stringIsNotEmpty.
                    mObject.setPost_id((jObject.has("post_id") && jObject.get("post_id") instanceof Integer) ? jObject.getInt("post_id") : 0);
                    mObject.setTitle((jObject.has("title") && jObject.get("title") instanceof String && StringUtil.stringIsNotEmpty(jObject.getString("title"))) ? jObject.getString("title") : "");
                    mObject.setDate((jObject.has("created") && jObject.get("created") instanceof String && StringUtil.stringIsNotEmpty(jObject.getString("created"))) ? jObject.getString("created") : "");
                    mObject.setDescription((jObject.has("body") && jObject.get("body") instanceof String && StringUtil.stringIsNotEmpty(jObject.getString("body"))) ? jObject.getString("body") : "");
                    // The status is kept as the raw string, and no mapping to UNREAD or READ
                    // happens here.
                    mObject.setStatus_read((jObject.has("status") && jObject.get("status") instanceof String && StringUtil.stringIsNotEmpty(jObject.getString("status"))) ? jObject.getString("status") : "");
                    mesageArray.add(mObject);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return mesageArray;
    }
}
