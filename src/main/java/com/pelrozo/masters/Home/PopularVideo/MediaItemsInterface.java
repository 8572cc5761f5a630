package com.pelrozo.masters.Home.PopularVideo;

/**
 * Callbacks from media item rows. Positions are adapter positions.
 */
public interface MediaItemsInterface {
    void onMediaItemClicked(int position);
    void onViewMoreClicked();
    void onFavoriteClicked(int position, int avLimit, int mediaId);
    void onDownloadClicked(int position, int avLimit, int mediaId);
    void onExtendDownloadClicked(int position, int avLimit, int mediaId);
}
