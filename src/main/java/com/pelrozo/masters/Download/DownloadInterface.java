/*
 * Callback that receives a download's result JSON and the caller's position.
 */
package com.pelrozo.masters.Download;

import org.json.JSONObject;

public interface DownloadInterface {
  void onDownloadComplete(JSONObject result, int pos);
}
