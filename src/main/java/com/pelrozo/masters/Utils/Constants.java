package com.pelrozo.masters.Utils;

import com.pelrozo.masters.Entities.MediaObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Util class with all static variable used in the app
 */
public class Constants {

    /**
     * App IDs to download/remove from downloads
     * {@value }
     */
    public static String APP_IDs_TO_EXTEND_DOWNLOAD = "APP_IDs_TO_EXTEND_DOWNLOAD";
    /**
     * Not final, so any code can reassign these keys.
     */
    public static String APP_IDs_TO_REMOVE_FROM_DOWNLOAD = "APP_IDs_TO_REMOVE_FROM_DOWNLOAD";

    /**
     * String of message to be displayed as alerts
     * {@value }
     */
    public static final String ALLOW_STORAGE_PERMISSION = "You need to allow storage permission";
    public static final String PRIVATE_VIDEO = "Video is private and cannot be downloaded!";
    public static final String MEMORY_FULL = "not enough storage space";

    /**
     * Key to store firebase new token in shared preferences for push notifications
     * {@value }
     */
    public static final String APP_USER_TOKEN_PUSH = "App user device token for push notifications";

    /**
     * Key to store each application category home screen data
     * {@value }
     */
    public static final String APP_HOME_API_CALL = "APP_HOME_API_CALLING";
    public static final String APP_START_HOME_API_CALL = "APP_START_HOME_API_CALL";
    public static final String APP_MEDIA_LIBRARY_API_CALL = "APP_MEDIA_LIBRARY_API_CALL";
    public static final String APP_MEDIA_LIBRARY_DATA = "APP_MEDIA_LIBRARY_DATA";
    public static final String APP_MEDIA_LIBRARY_FILTERS_DATA = "APP_MEDIA_LIBRARY_FILTERS_DATA";

        /**
         * Error keys to be retrieved for API calls
         * TOKEN_INVALID: Generate token is marked as invalid
         * {@value }
         */
    public static final String TOKEN_INVALID = "jwt_auth_invalid_token";

    public static final String NEW_NOTIFICATIONS_COUNT = "NEW_NOTIFICATIONS_COUNT";
    public static final String DOWNLOAD_ERROR_MESSAGE = "DOWNLOAD_ERROR_MESSAGE";
    public static final String DOWNLOAD_PATH = "DOWNLOAD_PATH";
    public static final String DOWNLOAD_SUCCESSFULLY = "DOWNLOAD_SUCCESSFULLY";
    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "fcm_default_channel";

    /**
     * Filled from MediaObject.getArrayMediaType() when Constants is first initialized. Reading a
     * static final String literal does not trigger that, since such constants are inlined at
     * compile time.
     */
    public static ArrayList<HashMap<String, String>> arrMediaType = MediaObject.getArrayMediaType();
    public static final String MEDIA = "MEDIA";
    public static final String HOME_VIDEOS = "HOME_VIDEOS";
    public static final String HOME_PUBLICATIONS_SUMMARIES = "HOME_PUBLICATIONS_SUMMARIES";
    public static final String HOME_EVENTS = "HOME_EVENTS";
    /**
     * The leading " - " is there because these are appended to a content type label, e.g. "Image
     * Library - Add to Downloads".
     */
    public static final String ADD_TO_FAVORITES = " - Add to Favorites";
    public static final String REMOVE_FROM_FAVORITES = " - Remove From Favorites";
    public static final String ADD_TO_DOWNLOADS = " - Add to Downloads";
    public static final String REMOVE_FROM_DOWNLOADS = " - Remove From Downloads";
    public static final String EXTEND_DOWNLOADS = " - Extend Downloads";


    /**
     * Home tab more options...
     * {@value }
     */
    public static final String MORE_VIDEOS = "More Videos";
    public static final String MORE_NEWS = "More News";
    public static final String MORE_EVENTS = "More Events";
    public static final String FILTERS = "FILTERS";
    public static final String ACCOUNT_INFO = "ACCOUNT_INFO";

    /**
     * The permission result callback must compare against this same request code.
     */
    public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1000;

    /**
     * Zero until something assigns it.
     */
    public static int topSafeAreaheight;

    public static final String virtual_symposium = "virtual_symposium";
    public static final String webtv_description = "webtv_description";
    public static final String webtv_title = "webtv_title";
    public static final String webtv_type = "webtv_type";

    /**
     * Extend days to download video
     * {@value }
     */
    public static final String EXTEND_DAYS = "EXTEND_DAYS";
    public static String SHOW_DWN_POPUP_NO = "SHOW_DWN_POPUP_NO";
    /**
     * Mutable and starts at 3.
     */
    public static int SHOW_ADD_POPUP_NO = 3;

    /**
     * An anonymous HashMap subclass filled in its initializer, with event type codes as keys and
     * display labels as values. The keys are strings, so lookups need "14", not 14.
     */
    public static HashMap<String, String> lEventsType = new HashMap<String, String>() {{
        put("14", "Congress");
        put("16", "Virtual Courses");
        put("15", "Edwards Education Courses");
        put("400", "Virtual Symposium");
    }};


}
