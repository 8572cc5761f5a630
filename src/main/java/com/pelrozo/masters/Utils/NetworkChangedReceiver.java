/*
 * Reacts to connectivity broadcasts by offering a switch between MainActivity's online screens and
 * its offline media screen. On each broadcast it checks the network and reads the name of the top
 * back-stack entry in the activity's fragment manager. When connected, it offers to pop back home
 * from the offline screen. When not, it offers to push MyMediaOfflineFragment under the back-stack
 * name "MY_MEDIA_OFFLINE" or to open wireless settings. That shared name links the branches: the
 * pushed entry is what later stops the offline dialog and allows the online one. The activity must
 * come through the one-argument constructor before any broadcast arrives.
 */
package com.pelrozo.masters.Utils;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.fragment.app.FragmentTransaction;

import com.pelrozo.masters.MainActivity;
import com.pelrozo.masters.MyMedia.MyMediaOfflineFragment;
import com.pelrozo.masters.R;

import java.lang.ref.WeakReference;

/**
 * Also acts as a Thread.UncaughtExceptionHandler that only prints the stack trace; nothing in this
 * class registers it.
 */
public class NetworkChangedReceiver extends BroadcastReceiver implements Thread.UncaughtExceptionHandler {

    /**
     * Activity whose fragment manager is read and changed here; only the one-argument constructor
     * sets it.
     */
    MainActivity mainActivity;

    public NetworkChangedReceiver(){
    }

    public NetworkChangedReceiver(MainActivity mainActivity){
        this.mainActivity=mainActivity;
    }

    public void onReceive(Context context, Intent intent) {

        boolean isConnected=new HasNetworkConnection(context).isNetworkAvailable();

        // An empty back stack leaves this empty, so the checks below treat "no entries" like an
        // entry with an empty name; an entry added without a name gives null.
        String  backStackEntry="";

        if(mainActivity.getSupportFragmentManager().getBackStackEntryCount()>0) {

            backStackEntry=mainActivity.getSupportFragmentManager().getBackStackEntryAt(mainActivity.getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
        }

        if(isConnected) {

            // && binds tighter than ||, so this holds when the top name is null, empty (including
            // an empty back stack) or "MY_MEDIA_OFFLINE"; any other online screen shows no dialog.
            if (backStackEntry == null || (backStackEntry != null && backStackEntry.equals("") || backStackEntry.equals("MY_MEDIA_OFFLINE"))) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Internet Connection found");
                builder.setCancelable(true);
                builder.setNeutralButton("Switch to online mode",(dialog, which) -> {
                   dialog.cancel();
                   ActivityUtil.popBackToHome(new WeakReference<>(mainActivity),"MY_MEDIA_OFFLINE");
                });

                builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());

                final AlertDialog dialog = builder.create();

                // getButton returns the dialog's buttons only once it is shown, so the all-caps
                // change runs in the show listener.
                dialog.setOnShowListener(dialog1 -> {

                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
                });

                dialog.show();
            }

        }

        else if (backStackEntry==null || ( backStackEntry!=null && !backStackEntry.equals("MY_MEDIA_OFFLINE"))) {

            // Reached when offline and the top entry is anything but "MY_MEDIA_OFFLINE", so an
            // offline screen already on top gets no second prompt.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Network connection lost");
            builder.setMessage("Please check your internet connection");
            builder.setCancelable(true);
            builder.setNeutralButton("Switch to offline mode",(dialog, which) -> {
                dialog.cancel();

                try {
                    MyMediaOfflineFragment myMediaOfflineFragment = new MyMediaOfflineFragment();
                    FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();
                    try {
                        ft.replace(R.id.content_main, myMediaOfflineFragment);
                        // The checks in onReceive compare against this name, so it must stay equal
                        // to "MY_MEDIA_OFFLINE" in both places.
                        ft.addToBackStack("MY_MEDIA_OFFLINE");
                        ft.commit();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            });

            builder.setNegativeButton("Open settings",(dialog, which) -> {
                dialog.cancel();

                // Opens the system wireless settings screen from the activity, not from the
                // broadcast context.
                Intent dialogIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                mainActivity.startActivity(dialogIntent);
            });

            final AlertDialog dialog = builder.create();

            dialog.setOnShowListener(dialog1 -> {

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setAllCaps(false);
            });

            dialog.show();

        }

    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        e.printStackTrace();
    }
}
