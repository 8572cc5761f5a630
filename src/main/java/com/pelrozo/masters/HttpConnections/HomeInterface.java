package com.pelrozo.masters.HttpConnections;

import org.json.JSONObject;

/**
 * Interface used for the http requests associated with the home activity
 */

public interface HomeInterface {
    /**
     * Both callbacks may receive null when the request failed or the Context was gone.
     */
    void onGetLibraryResponse(JSONObject response);
    void onGetHomeResponse(JSONObject response);
}
