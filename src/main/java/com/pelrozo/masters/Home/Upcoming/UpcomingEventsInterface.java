/*
 * Receives the tap on the upcoming events view-more row.
 */
package com.pelrozo.masters.Home.Upcoming;

public interface UpcomingEventsInterface {

  void onViewMoreUpcomingClicked();
}
