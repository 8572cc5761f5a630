/*
 * Fetches notifications, marks them read and registers the device's push ID. Each call posts
 * params with the token to BASE_URL plus an endpoint path through this instance's ApiRequest. The
 * first two calls return the raw JSONObject, and the push-ID call reduces it to a success flag.
 */
package com.pelrozo.masters.API;

import android.content.Context;

import com.pelrozo.masters.R;

import java.util.Map;

import org.json.JSONObject;

public class ApiNotifications {
    // API HTTP REQUEST
    final ApiRequest api = new ApiRequest();

    // VARIABLES
    private final Context context;

    // CONSTRUCTOR
    public ApiNotifications(Context context){
        this.context = context;
    }

    public JSONObject getNotifications(Map<String, Object> params, String token){
        String BASE_URL = this.context.getResources().getString(R.string.BASE_URL);
        String URL = BASE_URL+ this.context.getResources().getString(R.string.GET_NOTIFICATIONS);
        return api.sendPostRequest(URL, params, token);
    }

    public JSONObject readNotifications(Map<String, Object> params, String token){
        String BASE_URL = this.context.getResources().getString(R.string.BASE_URL);
        String URL = BASE_URL+ this.context.getResources().getString(R.string.READ_NOTIFICATIONS);
        return api.sendPostRequest(URL, params, token);
    }
    /**
     * Returns true only when the reply carries a boolean success of true, as in the
     * {"success":true} object ApiRequest builds for a 204 reply. Error and exception objects lack
     * that key and give false. A value that getBoolean can't read is caught and also gives false.
     */
    public Boolean updatePushIDForNotifications(Map<String, Object> params, String token){
        String BASE_URL = this.context.getResources().getString(R.string.BASE_URL);
        String URL = BASE_URL+ this.context.getResources().getString(R.string.UPDATE_PUSH_ID_FOR_NOTIFICATIONS);
        JSONObject response = api.sendPostRequest(URL, params, token);
        try {
            return response.has("success") && response.getBoolean("success");
        } catch (Exception e) {
            return false;
        }
    }
}
