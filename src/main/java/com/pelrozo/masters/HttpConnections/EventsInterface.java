package com.pelrozo.masters.HttpConnections;

import java.util.ArrayList;

/**
 * Interface used for events/course requests
 *
 */
public interface EventsInterface {
    /**
     * Receives the parsed list, which is empty when the request or the response failed.
     */
    void onPostExecuteResponse(ArrayList list);
}
