/*
 * Posts home-page and library requests. Each method appends its path resource to BASE_URL and
 * hands the URL, params and bearer token to this instance's ApiRequest, returning its JSONObject
 * unchanged; the call blocks until the reply is read.
 */
package com.pelrozo.masters.API;

import android.content.Context;

import com.pelrozo.masters.R;

import java.util.Map;

import org.json.JSONObject;

public class ApiLibrary {
    // API HTTP REQUEST
    final ApiRequest api = new ApiRequest();

    // VARIABLES
    private final Context context;

    // CONSTRUCTOR
    public ApiLibrary(Context context){
        this.context = context;
    }

    public JSONObject postHomeRequest(Map<String, Object> params, String token){
        String BASE_URL = this.context.getResources().getString(R.string.BASE_URL);
        String URL = BASE_URL+ this.context.getResources().getString(R.string.HOMEPAGE_URL);
        return api.sendPostRequest(URL, params, token);
    }

    public JSONObject postLibraryRequest(Map<String, Object> params, String token){
        String BASE_URL = this.context.getResources().getString(R.string.BASE_URL);
        String URL = BASE_URL+ this.context.getResources().getString(R.string.LIBRARY_URL);
        return api.sendPostRequest(URL, params, token);
    }
}
