/*
 * Builds endpoint URLs for video progress, events and courses, and media search by joining the
 * BASE_URL string resource with a path resource for each endpoint. Each method then posts the
 * given params with the caller's token through the ApiRequest this instance owns. The request runs
 * synchronously on the calling thread, and the method returns whatever JSONObject ApiRequest
 * produces, including its error and exception shapes.
 */
package com.pelrozo.masters.API;

import android.content.Context;

import com.pelrozo.masters.R;

import java.util.Map;

import org.json.JSONObject;

public class ApiCalls {
        // API HTTP REQUEST
    final ApiRequest api = new ApiRequest();

        // VARIABLES
    private final Context context;

        // CONSTRUCTOR
    public ApiCalls(Context context){
        this.context = context;
    }

    public JSONObject updateVideoPlayedTime(Map<String, Object> params, String token, Boolean isPause){
        String BASE_URL = this.context.getResources().getString(R.string.BASE_URL);
        String URL;
        // isPause picks the endpoint: true posts to PAUSE_VIDEO and false to REMOVE_VIDEO. A null
        // Boolean throws while unboxing here, before any request is made.
        if(isPause){
            URL = BASE_URL+ this.context.getResources().getString(R.string.PAUSE_VIDEO);
        }
        else{
            URL = BASE_URL+ this.context.getResources().getString(R.string.REMOVE_VIDEO);
        }
        return api.sendPostRequest(URL, params, token);
    }

    public JSONObject getEventsAndCourses(Map<String, Object> params, String token){
        String BASE_URL = this.context.getResources().getString(R.string.BASE_URL);
        String URL = BASE_URL+ this.context.getResources().getString(R.string.EVENTS_COURSES);
        return api.sendPostRequest(URL, params, token);
    }

    public JSONObject getUpcomingSymposium(Map<String, Object> params, String token){
        String BASE_URL = this.context.getResources().getString(R.string.BASE_URL);
        String URL = BASE_URL+ this.context.getResources().getString(R.string.EVENTS_COURSES);
        return api.sendPostRequest(URL, params, token);
    }
    public JSONObject getSearchResponseData(Map<String, Object> params, String token){
        String BASE_URL = this.context.getResources().getString(R.string.BASE_URL);
        String URL = BASE_URL+ this.context.getResources().getString(R.string.SEARCH_MEDIA_LIBRARY);
        return api.sendPostRequest(URL, params, token);
    }


}
