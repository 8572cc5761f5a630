/*
 * Callback through which a filter row reports its tapped adapter position.
 */
package com.pelrozo.masters.MediaLibrary;

public interface MediaFiltersInterface {
    void onItemClicked(int position);
}
