/*
 * Reports whether the active network is connected. setContext must store a context before
 * isConnected is called.
 */
package com.torsavel.playday;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected.
 */
public final class NetworkChecker {
    private static Context context;

    static void setContext(Context context) {
        // The application context is kept so that the static field holds no activity or service.
        NetworkChecker.context = context.getApplicationContext();
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
