/*
 * Plays one video passed in the "MEDIA" intent extra, resumes from the position saved for that
 * media, and records how far playback got when the user stops. onCreate connects a VideoView to a
 * MediaController that stays on screen and turns the back key into a stop. The prepared listener
 * seeks to the resume point and starts playback. stopVideo is the shared exit: it takes position
 * and duration in whole seconds and updates or removes the locally saved status. It then sends the
 * status to the server when online or queues it in shared preferences when offline, and finishes
 * with RESULT_OK.
 */
package com.pelrozo.masters.MediaPlayerController;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrozo.masters.Entities.MediaObject;
import com.pelrozo.masters.Entities.UserObject;
import com.pelrozo.masters.Entities.VideoStatusManage;
import com.pelrozo.masters.HttpConnections.SavedMediaHttpRequests;
import com.pelrozo.masters.R;
import com.pelrozo.masters.Utils.ActivityUtil;
import com.pelrozo.masters.Utils.AnalyticsEvents;
import com.pelrozo.masters.Utils.HasNetworkConnection;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;
import com.pelrozo.masters.Utils.StringUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MediaPlayerController extends AppCompatActivity{

    public static final int RELOAD_VIDEOS = 101;

    /**
     * mediaObject stays null when the extra is missing; savedStatusObj may be null, in which case
     * the prepared listener starts playback from the beginning.
     */
    private MediaObject mediaObject, savedStatusObj;
    private VideoView mVideoView;
    private MediaController mMediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_player_controller);

        if(getIntent() != null && getIntent().hasExtra("MEDIA") && getIntent().getSerializableExtra("MEDIA") != null){
            this.mediaObject = (MediaObject)getIntent().getSerializableExtra("MEDIA");
        }

        findViewById(R.id.imgBtn_StopVideo).setOnClickListener(v -> stopVideo());

        this.mVideoView = findViewById(R.id.videoView);
        // This subclass consumes every key event, so keys other than back do nothing here. Back
        // calls super.hide() because this class's own hide() is empty, then runs stopVideo to save
        // progress and close.
        this.mMediaController = new MediaController(this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
                    super.hide();
                    stopVideo();
                }
                return true;
            }
            @Override
            public void hide() {}
        };

        Uri videoUri;
        if(mediaObject != null) {
            savedStatusObj = VideoStatusManage.sharedInstance.getVideoStatusObj(mediaObject.getId(), getApplicationContext());

            String mediaUrl = mediaObject.getMediaUrl();
            // When the URL is empty, an empty string is parsed, so setVideoURI still receives a
            // Uri.
            videoUri = Uri.parse(StringUtil.stringIsNotEmpty(mediaUrl) ? mediaUrl : "");

            // The controller is anchored over the video view and drives it as its media player
            // before being attached to the view.
            this.mMediaController.setAnchorView(this.mVideoView);
            this.mMediaController.setMediaPlayer(this.mVideoView);
            this.mVideoView.setMediaController(this.mMediaController);
            this.mVideoView.setVideoURI(videoUri);
            this.mMediaController.requestFocus();
        }else{
            // Without media there is nothing to load, but the listeners below are still set.
            ActivityUtil.displayAlert("Error", "It seems that some data are missing..", new WeakReference<>(this));
        }

        /*
        * seakTo works in milliseconds
        * */
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // The saved time is in seconds, so it is rounded and converted to milliseconds:
                // 125.4 becomes 125 and seeks to 125000. With no saved time or a zero time,
                // playback seeks to 1 ms, the start.
                if(savedStatusObj != null && savedStatusObj.getMediaVideoCurrentTime() != null && savedStatusObj.getMediaVideoCurrentTime() != 0) mVideoView.seekTo((int)Math.round(savedStatusObj.getMediaVideoCurrentTime()) * 1000);
                else mVideoView.seekTo(1);
                mp.setVolume(1, 1);
                mVideoView.start();
                // A timeout of 0 keeps the controls shown until they are hidden explicitly.
                mMediaController.show(0);
            }
        });

        mVideoView.setOnCompletionListener(mp -> {
            mp.stop();
            mMediaController.hide();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsEvents.logScreenNameEvent("Video Player", "MediaPlayerController", new WeakReference<>(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mVideoView = null;
    }

    @Override
    protected void onPause(){
        // Playback is stopped on every pause. The view keeps its video, opens it again when its
        // surface comes back, and is released at destroy, since stop and back still read it.
        mMediaController.hide();
        if(mVideoView != null) {
            mVideoView.stopPlayback();
        }
        super.onPause();
    }

    private void stopVideo(){
        int totalTime = 0, currentTime = 0;
        // Integer division drops the fraction, so 125900 ms becomes 125 seconds. A position and a
        // duration in the same second therefore compare equal below.
        currentTime = mVideoView.getCurrentPosition() / 1000;
        totalTime = mVideoView.getDuration() / 1000;

        if(getApplicationContext() != null){
            boolean valuesChanged = false;
            UserObject userInfo = SharedPreferencesUtil.getAccountInfo(getApplicationContext());
            // With no account info nothing is saved and the activity stays open.
            if(userInfo != null) {
                // Without the media extra there is no progress to save, so stop only closes.
                if(mediaObject == null) {
                    finish();
                    return;
                }
                Map<String, Object> videoStatusParams = new HashMap<>();
                videoStatusParams.put("username", userInfo.getUsername());
                videoStatusParams.put("media", String.valueOf(mediaObject.getId()));

                // Equal times mean playback reached the end, or both are zero, and the saved
                // status is then removed instead of updated. For example, 300 of 300 removes it,
                // while 125 of 300 stores "125.0" and "300.0".
                if(currentTime != totalTime) {
                    valuesChanged = true;
                    videoStatusParams.put("current_time", String.valueOf(Double.valueOf(currentTime)));
                    videoStatusParams.put("total_time", String.valueOf(Double.valueOf(totalTime)));
                }else valuesChanged = false;

                // The result is set before finish so the caller receives RESULT_OK.
                setResult(RESULT_OK, new Intent());

                // The local store is updated or cleared first, in both network cases, so it
                // reflects this stop even when the server is not reached.
                if(valuesChanged) VideoStatusManage.sharedInstance.updateVideoStatus(videoStatusParams, this);
                else VideoStatusManage.sharedInstance.removeVideo(videoStatusParams, this);

                HasNetworkConnection hasNetworkConnection = new HasNetworkConnection(this);
                if(hasNetworkConnection.isNetworkAvailable()){
                    // The task gets the same parameters and update-or-remove flag as the local
                    // store and runs on the shared thread pool, off the main thread.
                    SavedMediaHttpRequests.UpdateVideoStatusTask updateVideoStatusTask = new SavedMediaHttpRequests.UpdateVideoStatusTask(userInfo, videoStatusParams, valuesChanged, getApplicationContext());
                    updateVideoStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else{
                    HashMap<String, String> videoPlayedTime = SharedPreferencesUtil.getVideoPlayedTime(new WeakReference<>(this));
                    // Offline, progress is kept as "id:current:total", keyed by the id so each
                    // media keeps one entry: media 42 at 125 of 300 seconds gives
                    // "42:125.0:300.0". This entry is stored even when the video was watched to
                    // the end.
                    String videoPlayTime = String.format("%d:%s:%s", mediaObject.getId(), Double.valueOf(currentTime), Double.valueOf(totalTime));

                    if(videoPlayedTime == null) videoPlayedTime = new HashMap<>();
                    if(videoPlayedTime.size() > 0 && videoPlayedTime.containsKey(String.valueOf(mediaObject.getId()))) videoPlayedTime.remove(String.valueOf(mediaObject.getId()));
                    videoPlayedTime.put(String.valueOf(mediaObject.getId()), videoPlayTime);
                    SharedPreferencesUtil.saveVideoPlayedTime(videoPlayedTime, new WeakReference<>(this));
                }
                finish();
            }
        }
    }
}
