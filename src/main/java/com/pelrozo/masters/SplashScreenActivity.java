/*
 * Shows the launch screen, fading in two images and then a row of five dots. Meanwhile it
 * initializes Firebase, compares the push token with the stored one, empties the in-progress
 * download list, deletes expired downloads and, for a stored account, requests the home data. A
 * delayed Runnable then opens MainActivity or LoginActivity. A home reply can log the user out,
 * which cancels that Runnable so that only the logout navigation happens.
 */
package com.pelrozo.masters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrozo.masters.Entities.MediaObjectManage;
import com.pelrozo.masters.Entities.UserObject;
import com.pelrozo.masters.HttpConnections.HomeHttpRequest;
import com.pelrozo.masters.HttpConnections.HomeInterface;
import com.pelrozo.masters.HttpConnections.NotificationsHttpRequest;
import com.pelrozo.masters.Utils.ActivityUtil;
import com.pelrozo.masters.Utils.SharedPreferencesUtil;
import com.pelrozo.masters.Utils.StringUtil;
import com.pelrozo.masters.Utils.Util;
import com.pelrozo.masters.Utils.UtilHttpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity implements HomeInterface {

    /**
     * Delay in ms before routing. The fades take 1000 ms, then 2000 ms, then the dots, whose last
     * one starts 1600 ms in and runs 1600 ms, so the whole sequence lasts about 6200 ms.
     */
    static int SPLASH_TIME_OUT = 5800;
    private UserObject user;
    /**
     * Serves as both start delay and duration for each dot and grows by 400 per dot, giving 0,
     * 400, 800, 1200 and 1600 ms, so the first dot appears at once.
     */
    private long delay = 0;
    ImageView imageViewLogo;
    ImageView imageViewEdwards;
    View view_0, view_1, view_2, view_3, view_4;
    List<View> listViewDots;
    private FirebaseAnalytics mFirebaseAnalytics;
    /** Runs the routing after SPLASH_TIME_OUT; removed at destroy and on logout. */
    private final Handler handler = new Handler();
    /**
     * Kept in a field so that the same instance can later be removed from the handler.
     */
    private Runnable route;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

         FirebaseApp.initializeApp(this);

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    public static final String TAG = "5";

                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // On failure only a warning is logged; the stored token stays as it is and
                        // no update is sent.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }
                        if(getApplicationContext() != null) {
                            // Get new Instance ID token
                            String token = task.getResult().getToken();

                            // The first launch with nothing stored saves the token locally without
                            // contacting the server. A later launch that sees a different token
                            // sends a server update for a stored account.
                            if(SharedPreferencesUtil.getValueFromSharedPref(getApplicationContext(), "App user device token for push notifications").equals("")){
                                SharedPreferencesUtil.saveValueToSharedPref(SplashScreenActivity.this, "App user device token for push notifications", token);
                            }
                            else if(!token.equals(SharedPreferencesUtil.getValueFromSharedPref(SplashScreenActivity.this, "App user device token for push notifications"))){
                                UserObject user = SharedPreferencesUtil.getAccountInfo(getApplicationContext());
                                if(user !=null){
                                    NotificationsHttpRequest.UpdatePushIDForNotificationsTask updatePushTask = new NotificationsHttpRequest.UpdatePushIDForNotificationsTask(user,token,getApplicationContext());
                                    // THREAD_POOL_EXECUTOR lets this task run alongside other
                                    // AsyncTasks instead of queueing on the default serial
                                    // executor.
                                    updatePushTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        }
                    }
                });


        if (getApplicationContext() != null){
            MediaObjectManage.saveMediaDataToDownloading(new WeakReference<>(getApplicationContext()), new ArrayList<>());
            Util.deleteExpiredDownloads(new WeakReference<>(getApplicationContext()));
            // Both flags are cleared first so that values persisted by an earlier launch don't
            // carry over. APP_START_HOME_API_CALL is set again only when the home request is
            // actually started.
            SharedPreferencesUtil.updateApiSavedIntoSharedPrefs(this, "APP_START_HOME_API_CALL", false);
            SharedPreferencesUtil.updateApiSavedIntoSharedPrefs(this, "APP_HOME_API_CALLING", false);
            user = SharedPreferencesUtil.getAccountInfo(getApplicationContext());
            // The home request needs both a token and an email, while the routing needs only a
            // token. An account with a token but an empty email therefore reaches MainActivity
            // without this request being sent.
            if (user != null && StringUtil.stringIsNotEmpty(user.getToken()) && StringUtil.stringIsNotEmpty(user.getEmail())) {
                SharedPreferencesUtil.updateApiSavedIntoSharedPrefs(this, "APP_START_HOME_API_CALL", true);
                // The activity is passed as the HomeInterface, whose onGetHomeResponse below
                // handles the reply.
                HomeHttpRequest homeHttpRequest = new HomeHttpRequest(this);
                homeHttpRequest.getHome(user.getUsername(), user.getToken(), getApplicationContext());
            }
        }
        declareViews();
        animateImages();

        // The Runnable reads the user field when it runs, not when it is built.
        route = () -> {
            boolean userIsLoggedIn = user != null && StringUtil.stringIsNotEmpty(user.getToken());
            Intent intent = new Intent(SplashScreenActivity.this, userIsLoggedIn?MainActivity.class:LoginActivity.class);
            Intent homeIntent = this.getIntent();
            // Launch extras are forwarded only when they contain a "type" key.
            if(homeIntent.getExtras() != null && homeIntent.getExtras().containsKey("type")) {
                intent.putExtras(homeIntent.getExtras());
            }
            startActivity(intent);
            finish();
        };
        handler.postDelayed(route, SPLASH_TIME_OUT);

    }

    private void declareViews() {
        imageViewLogo = findViewById(R.id.img_logo);
        imageViewEdwards = findViewById(R.id.img_edwards);
        view_0 = findViewById(R.id.view_dot_0);
        view_1 = findViewById(R.id.view_dot_1);
        view_2 = findViewById(R.id.view_dot_2);
        view_3 = findViewById(R.id.view_dot_3);
        view_4 = findViewById(R.id.view_dot_4);
        listViewDots = new ArrayList<>(Arrays.asList(view_0,view_1,view_2,view_3,view_4));
        // Every image and dot starts fully transparent so that each fade begins from invisible.
        imageViewLogo.setAlpha(0f);
        imageViewEdwards.setAlpha(0f);
        for (int i = 0; i < listViewDots.size(); i++){
            listViewDots.get(i).setAlpha(0f);
        }
    }

    private void animateImages(){
        ObjectAnimator animateEdwards = ObjectAnimator.ofFloat(imageViewEdwards,"alpha",0f,1f);
        animateEdwards.setStartDelay(0);
        animateEdwards.setDuration(1000);
        // The logo fade starts in this fade's end callback, and the dots start in the logo's, so
        // they run one after another. Each listener removes itself after it fires.
        animateEdwards.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animateEdwards.removeListener(this);

                ObjectAnimator animateLogo = ObjectAnimator.ofFloat(imageViewLogo,"alpha",0f,1f);
                animateLogo.setStartDelay(0);
                animateLogo.setDuration(2000);
                animateLogo.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        animateLogo.removeListener(this);
                        animateDots();
                    }
                });
                animateLogo.start();
            }
        });
        animateEdwards.start();
    }

    private void animateDots(){
        for (View dot : listViewDots) {
            ObjectAnimator animateDot = ObjectAnimator.ofFloat(dot, "alpha", 0f, 1f);
            animateDot.setStartDelay(delay);
            animateDot.setDuration(delay);
            animateDot.start();
            delay += 400;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending route so that a destroyed splash can't start the next activity.
        handler.removeCallbacks(route);
    }

    @Override
    public void onGetHomeResponse(JSONObject response) {
        // -1 clears the start flag and shows an error toast, 0 shows the expired-token toast and
        // logs out, 1 sets APP_HOME_API_CALLING, and any other value clears the start flag.
        int result = UtilHttpResponse.parseHomeResponse(response, new WeakReference<>(this));
        switch (result) {
            case -1:
                SharedPreferencesUtil.updateApiSavedIntoSharedPrefs(this, "APP_START_HOME_API_CALL", false);
                ActivityUtil.showToast("Error", this);
                break;
            case 0:
                // Without an application context nothing happens here, and the route is not
                // cancelled.
                if (getApplicationContext() != null){
                    ActivityUtil.showToast(getResources().getString(R.string.expired_token), getApplicationContext());
                    // Logout opens the login screen itself, so the timed routing must not follow.
                    handler.removeCallbacks(route);
                    Util.performLogout(this, new WeakReference<>(this));
                }
                break;
            case 1:
                SharedPreferencesUtil.updateApiSavedIntoSharedPrefs(this, "APP_HOME_API_CALLING", true);
                break;
            default:
                SharedPreferencesUtil.updateApiSavedIntoSharedPrefs(this, "APP_START_HOME_API_CALL", false);
                break;
        }
    }

    @Override
    public void onGetLibraryResponse(JSONObject response) {

    }
}
