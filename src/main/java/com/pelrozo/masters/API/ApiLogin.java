package com.pelrozo.masters.API;

import android.content.Context;

import com.pelrozo.masters.R;

import java.util.Map;

import org.json.JSONObject;

/**
 * ApiLogin
 *  [METHOD]
 *  @responseType: jsonObject
 *  -- usage: sends the http login request
 */
public class ApiLogin {

    // API HTTP REQUEST
    final ApiRequest api = new ApiRequest();

    // VARIABLES
    private final Context context;

    // CONSTRUCTOR
    public ApiLogin(Context context){
        this.context = context;
    }

    public JSONObject postLoginRequest(Map<String, Object> params){
        String BASE_URL = this.context.getResources().getString(R.string.BASE_URL);
        String URL = BASE_URL+ this.context.getResources().getString(R.string.LOGIN_URL);
        // An empty token is not null, so ApiRequest still sends an Authorization header of "Bearer
        // " with nothing after it.
        return api.sendPostRequest(URL, params, "");
    }
}
