/*
 * Reports whether the device currently has a connected network.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melvovio.app.TCApplication;

public class Network {

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which gives false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Checks through the application context from TCApplication, for callers without a Context.
     */
    public static boolean isConnected() {
        return isConnected(TCApplication.getContext());
    }
}
