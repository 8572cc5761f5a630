/*
 * Callbacks for media list taps: item, view more, favorite, download and extended download, the
 * last three with x and y values.
 */
package com.pelrozo.masters.Home.PopularVideo;

public interface MediaItemsInterface {
    void onMediaItemClicked(int position);
    void onViewMoreClicked();
    void onFavoriteClicked(int position, int x, int y);
    void onDownloadClicked(int position, int x, int y);
    void onExtendDownloadClicked(int position, int x, int y);
}
