/*
 * Reports whether the device has an active network connection, reading the connectivity service
 * through a weakly held context. Android Q and later check the active network's transport type,
 * while older versions ask whether the active network is connected. The class can also act as an
 * uncaught-exception handler, and then only prints the stack trace.
 */
package com.pelrozo.masters.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Util class to check if internet connection is available
 */
public class HasNetworkConnection implements Thread.UncaughtExceptionHandler {

    // Current application context
    private final WeakReference<Context> contextReference;

    public HasNetworkConnection(Context context) {
        this.contextReference = new WeakReference<>(context);
    }

    /**
     * Check if internet connection is available
     * @return a true/false
     */
    @SuppressLint("MissingPermission")
    public boolean isNetworkAvailable() {
        // Once the context has been garbage-collected, every check returns false without logging.
        if (contextReference.get() == null) {
            return false;
        }
        ConnectivityManager cm =
                (ConnectivityManager) contextReference.get().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            // Cellular, Wi-Fi or Ethernet transport counts as available. No active network (null
            // capabilities) or any other transport falls through to false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Network network = cm.getActiveNetwork();
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                if (networkCapabilities != null) {
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return true;
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return true;
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        return true;
                    }
                }
            } else {
                // Any exception from the older API is logged and treated as no connection.
                try {
                    @SuppressLint("MissingPermission") NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        Log.i("update_status", "Network is available : true");
                        return true;
                    }
                } catch (Exception e) {
                    Log.i("update_status", "" + e.getMessage());
                }
            }
        }
        // Reached when the manager is null, no accepted transport is found or the older check
        // fails. A true result on Q and later is not logged.
        Log.i("update_status", "Network is available : FALSE ");
        return false;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();
    }
}
