/*
 * Orders media by the media type parsed as an integer, so "3" sorts before "10", the reverse of
 * text order.
 */
package com.pelrozo.masters.Entities;

import java.util.Comparator;

class SortByMediaType implements Comparator<MediaObject> {
    @Override
    public int compare(MediaObject mediaObject1, MediaObject mediaObject2) {
        int mediaTypeInt1 = Integer.parseInt(mediaObject1.getMediaType());
        int mediaTypeInt2 = Integer.parseInt(mediaObject2.getMediaType());
        return mediaTypeInt1 - mediaTypeInt2;
    }
}
