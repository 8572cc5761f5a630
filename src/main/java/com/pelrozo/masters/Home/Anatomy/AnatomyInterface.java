/*
 * Callback for a tap on an anatomy item at a list position.
 */
package com.pelrozo.masters.Home.Anatomy;

public interface AnatomyInterface {
    void onAnatomyItemClicked(int position);
}
