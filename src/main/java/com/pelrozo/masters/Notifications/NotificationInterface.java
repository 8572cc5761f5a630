/*
 * Callback contract: one method receives a fetched notification list, the other a tapped row's
 * adapter position.
 */
package com.pelrozo.masters.Notifications;

import com.pelrozo.masters.Entities.NotificationObject;

import java.util.ArrayList;

public interface NotificationInterface {

	void onPostExecuteResponse(ArrayList<NotificationObject> arrNotifications);
	void onNotificationCliked(int position);
}
