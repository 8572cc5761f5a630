package com.pelrozo.masters.Utils;

import android.content.Context;
import android.os.Bundle;

import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

/**
 * Request analytics util class
 */
public class AnalyticsEvents {

    /**
     * Set analytics event screen name about every view rendered
     *
     * @param screenName  - fragment or activity name
     * @param screenClass - fragment tag
     * @param mContext    - activity context
     */
    public static void logScreenNameEvent(String screenName, String screenClass, WeakReference<Context> mContext) {
        // A null reference logs nothing. Otherwise a screen_view event carries the name and class.
        if (mContext != null) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext.get());
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
    }

    /**
     * Set a content id & name, contentFilters in Firebase analytics events
     *
     * @param mediaObject -{@link MediaObject}
     * @param contentType - a tag of selected filter
     * @param mContext    - activity context
     */
    public static void logAnalyticsEventSelectContent(MediaObject mediaObject, String contentType, WeakReference<Context> mContext) {
        if (mContext != null) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext.get());
            // Without a media object the event carries only the content type.
            if (mediaObject == null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                MainActivity.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            } else {
                Bundle bundle = new Bundle();
                // The numeric id is sent as text, e.g. 42 becomes "42".
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(mediaObject.getId()));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, mediaObject.getTitle());
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        }
    }

    /**
     * Set the content of the search key into relative firebase analytics event
     * @param searchKey  - retrieved search key
     * @param mContext - activity context
     */
    public static void logAnalyticsEventSearch(String searchKey, WeakReference<Context> mContext) {
        if (mContext != null) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext.get());
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.SEARCH_TERM, searchKey);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, params);
        }
    }

    /**
     * Compute the media object category
     * @param mediaObject - {@link MediaObject}
     * @return media type category
     */
    public static String getContentType(MediaObject mediaObject){
        // Types "20", "21" and "22" get their own labels. Any other type, including "19" video,
        // counts as lectures. The media object and its type must not be null. These labels match
        // the ones displayMediaObjectSelected logs.
        String contentType = "Lectures & Recorded Cases";
        if (mediaObject.getMediaType().equals(MediaObject.MEDIA_TYPE_PUBLICATION_SUMMARIES))
            contentType = "Publications Summaries";
        else if (mediaObject.getMediaType().equals(MediaObject.MEDIA_TYPE_PDF))
            contentType = "Scientific Digests";
        else if (mediaObject.getMediaType().equals(MediaObject.MEDIA_TYPE_IMAGE))
            contentType = "Image Library";
        return contentType;
    }
}
