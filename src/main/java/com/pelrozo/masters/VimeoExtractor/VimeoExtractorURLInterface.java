/*
 * Callbacks through which VimeoExtractorURLHttp reports whether extraction succeeded, for playback
 * or for download.
 */
package com.pelrozo.masters.VimeoExtractor;

import com.pelrozo.masters.Entities.MediaObject;

public interface VimeoExtractorURLInterface {

    void onExtractURLVimeo(boolean success, MediaObject entity);
    void onExtractURLVimeoForDownload(boolean success, String videoLink, int indexInRecycler, MediaObject entity);
}
