/*
 * Receives taps on a publication row, by position, and on the view-more row.
 */
package com.pelrozo.masters.Home.PublicationSummary;

public interface PublicationSummaryInterface {

  void onPublicationSummaryClicked(int position);
  void onViewMorePublicationSummariesClicked();
}
