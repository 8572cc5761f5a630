/*
 * Binds a list of NotificationObject entries to RecyclerView rows inflated from the notification
 * cell layout, and forwards row taps to a NotificationInterface callback by adapter position.
 * onBindViewHolder looks up the entry, and populateNotificationRow fills the picture, title,
 * description and date, choosing the font by read status. The list is held by reference, so the
 * owner can swap it with updateNotificationsList but must then notify the adapter itself. clear
 * empties the held list in place, reports the removal and releases the callback.
 */
package com.pelrozo.masters.Notifications;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Entities.NotificationObject;
import com.pelrozo.masters.R;
import com.pelrozo.masters.Utils.StringUtil;
import com.pelrozo.masters.Utils.ViewUtil;

import java.util.ArrayList;

public class NotificationsAdapter extends RecyclerView.Adapter {

	private Context context;
	private ArrayList<NotificationObject> dataSet;
	private NotificationInterface mInterface;

	public NotificationsAdapter(ArrayList<NotificationObject> data, NotificationInterface anInterface) {
		this.dataSet = data;
		this.mInterface = anInterface;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The context is taken from the first parent only and reused by populateNotificationRow
		// for font lookups.
		if (context == null) { context = parent.getContext(); }
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_notification_cell, parent, false);
		NotificationsViewHolder viewHolder = new NotificationsViewHolder(view);
		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at tap time rather than bind time, so the callback gets the
				// row's current index even after items move.
				mInterface.onNotificationCliked(viewHolder.getAdapterPosition());
			}
		});
		return viewHolder;
	}

	private void populateNotificationRow(NotificationsViewHolder viewHolder, NotificationObject notificationObject) {
		if (notificationObject != null) {
			// Only video, PDF and image types show the picture view; any other type, or a null
			// type, hides it.
			if (notificationObject.getNotification_type() != null && (notificationObject.getNotification_type().equals(MediaObject.MEDIA_TYPE_VIDEO) ||
					notificationObject.getNotification_type().equals(MediaObject.MEDIA_TYPE_PDF) || notificationObject.getNotification_type().equals(MediaObject.MEDIA_TYPE_IMAGE))) {
				viewHolder.imgNotification.setVisibility(View.VISIBLE);
				// A non-empty URL loads through ViewUtil; a null or "" URL falls to the
				// placeholder branch.
				if (notificationObject.getImage_url() != null && !notificationObject.getImage_url().equals("")) {
					ViewUtil.setImage(viewHolder.itemView.getContext(), notificationObject.getImage_url(), viewHolder.imgNotification);
				} else {
					// A recycled row drops the previous row's picture, loaded or still loading.
					Glide.with(viewHolder.itemView.getContext()).clear(viewHolder.imgNotification);
					viewHolder.imgNotification.setImageResource(R.drawable.icon_placeholder);
				}
			} else {
				viewHolder.imgNotification.setVisibility(View.GONE);
			}
			viewHolder.txtNotificationTitle.setText(notificationObject.getTitle());
			viewHolder.txtNotificationDescription.setText(notificationObject.getDescription());
			viewHolder.txtNotificationDate.setText(StringUtil.getDateForNotification(notificationObject.getDate()));

			// Regular weight is the default; a status_read of "1" switches all three text views to
			// bold, and any other value keeps them regular.
			Typeface typeface = ResourcesCompat.getFont(context, com.pelrozo.masters.R.font.merriweather_sans_regular);
			if (notificationObject.getStatus_read().equals("1")) {
				typeface = ResourcesCompat.getFont(context, com.pelrozo.masters.R.font.merriweather_sans_bold);
			}
			viewHolder.txtNotificationTitle.setTypeface(typeface);
			viewHolder.txtNotificationDescription.setTypeface(typeface);
			viewHolder.txtNotificationDate.setTypeface(typeface);
		} else {
			// A null entry blanks only the three texts; picture visibility and fonts keep whatever
			// the recycled row last had.
			viewHolder.txtNotificationTitle.setText("");
			viewHolder.txtNotificationDescription.setText("");
			viewHolder.txtNotificationDate.setText("");
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		NotificationsViewHolder notificationsViewHolder = (NotificationsViewHolder) holder;
		populateNotificationRow(notificationsViewHolder, dataSet.get(position));
	}

	@Override
	public int getItemCount() {
		// A null list counts as zero rows instead of throwing.
		return this.dataSet != null ? this.dataSet.size() : 0;
	}

	public void updateNotificationsList(ArrayList<NotificationObject> notificationObjects) {
		// Only the reference is swapped and nothing is notified; the fragment follows this with
		// notifyDataSetChanged.
		this.dataSet = notificationObjects;
	}

	public void clear() {
		if (dataSet != null) {
			// The size is read before clearing so the removal range is right, e.g. 5 entries
			// report removal of positions 0 to 4.
			int size = dataSet.size();
			dataSet.clear();
			notifyItemRangeRemoved(0, size);
			// The callback is released only when a list was held; with a null list, clear changes
			// nothing.
			mInterface = null;
		}
	}


	/**
	 * ViewHolder for Notifications Fragment RecyclerView
	 */
	public static class NotificationsViewHolder extends RecyclerView.ViewHolder {

		private ImageView imgNotification;
		private TextView txtNotificationTitle;
		private TextView txtNotificationDescription;
		private TextView txtNotificationDate;

		/**
		 * The four child views are looked up once per inflated row, so binding never repeats
		 * findViewById.
		 */
		public NotificationsViewHolder(@NonNull View v) {
			super(v);

			imgNotification = v.findViewById(R.id.imgNotification);
			txtNotificationTitle = v.findViewById(R.id.txtNotificationTitle);
			txtNotificationDescription = v.findViewById(R.id.txtNotificationDescription);
			txtNotificationDate = v.findViewById(R.id.txtNotificationDate);
		}
	}
}
