package com.pelrozo.masters.HttpConnections;

import org.json.JSONObject;

/**
 * Interface used for the http requests associated with the login activity
 */

public interface LoginInterface {
    /**
     * The response is null if the login call failed or threw.
     */
    void onGetLoginResponse(JSONObject response);
}
