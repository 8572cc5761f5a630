package com.pelrozo.masters.HttpConnections;

import com.pelrozo.masters.Entities.MediaObject;

import org.json.JSONObject;

/**
 * Interface used for saved media API calls.
 */
public interface SavedMediaInterface {
    /**
     * The response may be null, and the media object identifies which item it concerns.
     */
    void onPostExecuteResponse(JSONObject response, MediaObject mediaObject);
}
