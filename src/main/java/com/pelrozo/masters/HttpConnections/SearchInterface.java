package com.pelrozo.masters.HttpConnections;

import android.util.Pair;

import com.pelrozo.masters.Entities.MediaObject;

import java.util.ArrayList;

/**
 * Interface used for search API calls.
 */
public interface SearchInterface {
    /**
     * Called with the parser's result, and not called when parsing throws.
     */
    void onPostExecuteSearchResponse(Pair<Integer, ArrayList<MediaObject>> response);
}
