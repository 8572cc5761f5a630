/*
 * Callback for a tap on a filter cell at a list position.
 */
package com.pelrozo.masters.Home.PopularVideo;

public interface FilterInterface {
    void onFilterItemClicked(int position);
}
