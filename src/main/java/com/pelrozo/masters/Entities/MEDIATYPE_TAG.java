/*
 * Four int codes, 0 to 3, named for video, publication summaries, image and PDF media.
 */
package com.pelrozo.masters.Entities;

public class MEDIATYPE_TAG {
    public static final int VIDEO = 0;
    public static final int PUBLICATIONS_SUMMARIES = 1;
    public static final int IMAGE = 2;
    public static final int PDF = 3;
}
