/*
 * Shows the user's notifications in a list, attaches each one's matching media library item, and
 * lets a tapped entry open that media. Two inputs arrive independently: the notification list from
 * a background request delivered to onPostExecuteResponse, and the media library read from the
 * shared-preferences cache, which a timer retries until it is present. The flags gotNotifications
 * and gotMediaLibrary let whichever input arrives second call updateNotificationsObject. That
 * method copies URL, image, type and media object onto matching notifications, refreshes the
 * adapter and dismisses the loading dialog. A switch opens the system notification settings and is
 * re-synced with the enabled state each time the fragment starts.
 */
package com.pelrozo.masters.Notifications;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Entities.NotificationObject;
import com.pelrozo.masters.Entities.UserObject;
import com.pelrozo.masters.HttpConnections.NotificationsHttpRequest;
import com.pelrozo.masters.Loading.LoadingFragment;
import com.pelrozo.masters.MainActivity;
import com.pelrozo.masters.R;
import com.pelrozo.masters.Utils.ActivityUtil;
import com.pelrozo.masters.Utils.AnalyticsEvents;
import com.pelrozo.masters.Utils.MediaUtil;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;
import com.pelrozo.masters.VimeoExtractor.VimeoExtractorURLHttp;
import com.pelrozo.masters.VimeoExtractor.VimeoExtractorURLInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * NotificationInterface brings request results and row taps here; VimeoExtractorURLInterface
 * results are handed on to MediaUtil.
 */
public class NotificationsFragment extends Fragment implements View.OnClickListener, NotificationInterface, VimeoExtractorURLInterface {

	public static final String FRAGMENT_TAG = "NOTIFICATIONS";

	/**
	 * Holds the inflated root view until onDestroyView nulls it.
	 */
	View mLeak;
	ImageView imgBack;
	TextView txtHeaderTitle;
	RelativeLayout rlNoMediaSaved;
	TextView txtNoMediaTitle;
	TextView txtNoMediaDescription;
	RecyclerView rvNotifications;
	NotificationsAdapter adapterNotifications;
	Switch switchNotification;
	TextView txtNotificationTooltip;
	LoadingFragment loadingFragment;
	/**
	 * Created in onViewCreated with this fragment as its callback, then passed to MediaUtil when a
	 * row is tapped.
	 */
	VimeoExtractorURLHttp vimeoExtractorURLHttp = null;
	/**
	 * Each key maps to a list of media; every list is searched for a media id equal to a
	 * notification's post id.
	 */
	HashMap<String, ArrayList<MediaObject>> mediaLibraryHashMap;

	/**
	 * Starts as the empty list handed to the adapter; onPostExecuteResponse replaces the
	 * reference, and updateNotificationsObject pushes the new list to the adapter.
	 */
	ArrayList<NotificationObject> arrNotifications = new ArrayList<>();

	/**
	 * Polls the cache while the media library is missing; the two flags record which input has
	 * already arrived.
	 */
	CountDownTimer mTimer = null;
	boolean gotMediaLibrary = false;
	boolean gotNotifications = false;

	public NotificationsFragment() { }


	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mLeak = inflater.inflate(R.layout.fragment_notifications, container, false);
		return mLeak;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// initViews must run first because populateNotificationsRecycler needs rvNotifications,
		// and the extractor must exist before any row can be tapped.
		initViews(view);
		populateNotificationsRecycler();
		setVimeoExtractorURLHttp(new VimeoExtractorURLHttp(this));
		getMediaLibraryData();
		getNotifications();
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsEvents.logScreenNameEvent("Notifications", "MainActivity", new WeakReference<>(getContext()));
	}

	@Override
	public void onStart() {
		super.onStart();

		if (switchNotification != null) {
			// Re-read on every start so the switch matches any change the user made in system
			// settings after tapping it.
			switchNotification.setChecked(NotificationManagerCompat.from(Objects.requireNonNull(getContext())).areNotificationsEnabled());
		}

		if (txtNotificationTooltip != null) {
			boolean isNotificationsEnabled = NotificationManagerCompat.from(Objects.requireNonNull(getContext())).areNotificationsEnabled();
			// The tooltip wording flips between "disable" and "enable" on the same enabled flag.
			txtNotificationTooltip.setText(String.format("You may %s notifications coming from this app by selecting how the app pushes notifications to your device", (isNotificationsEnabled ? "disable" : "enable")));
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (adapterNotifications != null) {
			// The adapter's clear empties the list it holds, which may be arrNotifications itself,
			// and reports the removal before the adapter is dropped.
			adapterNotifications.clear();
			adapterNotifications = null;
		}

		if (arrNotifications != null) {
			arrNotifications.clear();
		}

		if (rvNotifications != null) {
			rvNotifications.setAdapter(null);
			rvNotifications = null;
		}

		if (mediaLibraryHashMap != null) { mediaLibraryHashMap.clear(); }

		if (loadingFragment != null) {
			loadingFragment.dismiss();
			loadingFragment = null;
		}

		// Cancelling the timer stops getMediaLibraryData from rescheduling itself after the view
		// is gone.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		imgBack.setOnClickListener(null);
		switchNotification.setOnClickListener(null);
		txtNotificationTooltip.setOnClickListener(null);
		mLeak = null;
	}


	private void initViews(View v) {
		imgBack = v.findViewById(R.id.img_back);
		imgBack.setOnClickListener(this);
		txtHeaderTitle = v.findViewById(R.id.txtHeaderTitle);
		txtHeaderTitle.setText(R.string.notifications_title);
		rlNoMediaSaved = v.findViewById(R.id.rlNoMediaSaved);
		txtNoMediaTitle = v.findViewById(R.id.txtNoMediaTitle);
		txtNoMediaDescription = v.findViewById(R.id.txtNoMediaDescription);
		rvNotifications = v.findViewById(R.id.rvNotifications);
		switchNotification = v.findViewById(R.id.switchNotification);
		switchNotification.setVisibility(View.VISIBLE);
		// requireNonNull throws if the fragment is not attached to a context.
		switchNotification.setChecked(NotificationManagerCompat.from(Objects.requireNonNull(getContext())).areNotificationsEnabled());
		// Tapping changes no setting itself; it opens the system settings, and onStart re-syncs
		// the checked state on return.
		switchNotification.setOnClickListener(v1 -> {
			if (getContext() != null) {
				Intent intent = new Intent();
				// Both branches use the same action; only the extras that name the app differ.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					// for Android 8 and above
					intent.putExtra("android.provider.extra.APP_PACKAGE", getContext().getPackageName());
				} else {
					intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					// for Android 7 and below
					intent.putExtra("app_package", getContext().getPackageName());
					intent.putExtra("app_uid", getContext().getApplicationInfo().uid);
				}
				startActivity(intent);
			}
		});

		txtNotificationTooltip = v.findViewById(R.id.txtNotificationTooltip);
		txtNotificationTooltip.setOnClickListener(this);
	}

	private void populateNotificationsRecycler() {
		if (rvNotifications != null) {
			LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
			// An existing adapter is reused, so it keeps the list it already holds.
			if (adapterNotifications == null) {
				adapterNotifications = new NotificationsAdapter(arrNotifications, this);
			}
			rvNotifications.setAdapter(adapterNotifications);
			rvNotifications.setLayoutManager(manager);
			rvNotifications.setNestedScrollingEnabled(true);
		}
	}


	private void displayLoading() {
		// Stored so that updateNotificationsObject and onDestroyView can dismiss it.
		loadingFragment = ActivityUtil.displayLoading(getFragmentManager());
	}

	private void getNotifications() {
		if (getContext() != null) {
			displayLoading();
			UserObject userObject = SharedPreferencesUtil.getAccountInfo(getContext());
			if (userObject != null) {
				// The thread-pool executor lets this request run alongside other AsyncTasks
				// instead of waiting on the default serial executor.
				new NotificationsHttpRequest.GetNotificationsTask(userObject, getContext(), NotificationsFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}



	private void getMediaLibraryData() {
		mediaLibraryHashMap = SharedPreferencesUtil.getMediaLibraryDataFromCache("APP_MEDIA_LIBRARY_DATA", getContext());
		if (mediaLibraryHashMap == null || mediaLibraryHashMap.size() == 0) {
			// retry until the media library is in the cache
			mTimer = new CountDownTimer(2500, 1000) {
				@Override
				public void onTick(long l) { }

				@Override
				public void onFinish() {
					getMediaLibraryData();
				}
			}.start();

		} else {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			gotMediaLibrary = true;
			// If the notifications are already in, the merge happens here; otherwise
			// onPostExecuteResponse triggers it.
			if (gotNotifications) {
				updateNotificationsObject();
			}
		}
	}

	private void updateNotificationsObject() {

		int notificationIndex = 0;
		// For each notification the map's lists are scanned in key-set order, and the first list
		// holding a match wins.
		for (NotificationObject notif : arrNotifications) {
			for (String key : mediaLibraryHashMap.keySet()) {
				ArrayList<MediaObject> list = mediaLibraryHashMap.get(key);
				// Empty lists are skipped; a key mapped to null makes requireNonNull throw.
				if (Objects.requireNonNull(mediaLibraryHashMap.get(key)).size() > 0) {
					// matches the media object whose id is the notification's post id
					int mediaObjectIndex = list.indexOf(new MediaObject() {
						@Override
						public boolean equals(Object o) {
							if (!(o instanceof MediaObject)) {
								return false;
							}
							return ((MediaObject) o).getId() == notif.getPost_id();
						}
					});

					// A miss moves on to the next key's list.
					if (mediaObjectIndex == -1) {
						continue;
					}
					MediaObject mediaObject = list.get(mediaObjectIndex);
					notif.setUrl(mediaObject.getMediaUrl());
					notif.setImage_url(mediaObject.getMediaImageUrl());
					notif.setNotification_type(mediaObject.getMediaType());
					notif.setMediaObject(mediaObject);
					// set does not change the list's structure, so it does not end the enclosing
					// for-each. notificationIndex tracks the current index.
					arrNotifications.set(notificationIndex, notif);
					break;
				}
			}
			// Advanced for every notification, matched or not, so it stays equal to the loop's
			// position.
			notificationIndex++;
		}

		// arrNotifications may be a new list from onPostExecuteResponse, so it is handed over
		// before the full refresh.
		adapterNotifications.updateNotificationsList(arrNotifications);
		adapterNotifications.notifyDataSetChanged();
		// Apart from onDestroyView, the loading dialog shown in getNotifications is dismissed only
		// here, so it stays up until both inputs have arrived.
		loadingFragment = ActivityUtil.dismissLoading(loadingFragment, getFragmentManager());
	}


	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_back) {
			ActivityUtil.popBackToHome(new WeakReference<>((AppCompatActivity) getActivity()), "HOME");
		}
		if (v.getId() == R.id.txtNotificationTooltip) {
			// Hiding the tooltip lasts only for this view.
			txtNotificationTooltip.setVisibility(View.GONE);
		}
	}


	private VimeoExtractorURLHttp getVimeoExtractorURLHttp() {
		return this.vimeoExtractorURLHttp;
	}

	private void setVimeoExtractorURLHttp(VimeoExtractorURLHttp v) { this.vimeoExtractorURLHttp = v; }


	@Override
	public void onPostExecuteResponse(ArrayList<NotificationObject> notifications) {
		UserObject userObject = SharedPreferencesUtil.getAccountInfo(getContext());
		if (userObject != null && getContext() != null) {
			// A received response clears the badge and starts a ReadNotificationsTask for the
			// account.
			MainActivity.clearNotificationsBadge(getContext());
			new NotificationsHttpRequest.ReadNotificationsTask(userObject, getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// A null response becomes an empty list, which shows the empty-state layout, whether or
		// not the media library is in yet.
		this.arrNotifications = notifications == null ? new ArrayList<>() : notifications;
		gotNotifications = true;
		// The empty-state layout and the list are always shown opposite to each other.
		rlNoMediaSaved.setVisibility(arrNotifications.size() == 0 ? View.VISIBLE : View.GONE);
		rvNotifications.setVisibility(arrNotifications.size() == 0 ? View.GONE : View.VISIBLE);
		// If the library is not loaded yet, getMediaLibraryData runs the merge once it finds the
		// cache.
		if (gotMediaLibrary) {
			updateNotificationsObject();
		}
	}

	@Override
	public void onNotificationCliked(int position) {
		NotificationObject notificationObject = this.arrNotifications.get(position);
		// Only entries that carry a media object, which updateNotificationsObject sets on a match,
		// and a non-empty type open anything; other taps are ignored.
		if (notificationObject.getNotification_type() != null && !notificationObject.getNotification_type().equals("") && notificationObject.getMediaObject() != null) {
			MediaUtil.displayMediaObjectSelected(new WeakReference<>(getContext()), new WeakReference<>(getActivity()), getVimeoExtractorURLHttp(), NotificationsFragment.this, notificationObject.getMediaObject());
		}
	}

	@Override
	public void onExtractURLVimeo(boolean success, MediaObject object) {
		// FRAGMENT_TAG identifies this fragment to MediaUtil when the extraction result is
		// forwarded.
		MediaUtil.onExtractURLVimeo(this, FRAGMENT_TAG, new WeakReference<>(getContext()), new WeakReference<>(getActivity()), success, object);
	}
	@Override
	public void onExtractURLVimeoForDownload(boolean success, String videoLink, int indexInRecycler, MediaObject object) { }
}
