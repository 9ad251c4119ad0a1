/*
 * Answers connectivity questions from a ConnectivityManager, read through the application context
 * that init keeps. init must run first, since every check answers false until then.
 * isDownloadAllowed and isOfflineAllowed give the same answer as isConnected.
 */
package com.mivorio.dev614087.app989995;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the network allows downloading and queueing tracks now. */
public final class NetworkState {

    private static Context appContext;

    private NetworkState() {
    }

    /** Keeps the application context that the checks read the connectivity from. */
    static void init(Context context) {
        // The application context lives as long as the process, so the static field does not hold
        // on to a screen.
        appContext = context.getApplicationContext();
    }

    /** Whether a network connection is up; false before init. */
    public static boolean isConnected() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // getActiveNetworkInfo is null when there is no default network, for example in airplane
        // mode.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether a queued track may start downloading now. */
    public static boolean isDownloadAllowed() {
        return isConnected();
    }

    /** Whether kept tracks keep their offline flag now (the screens clear it otherwise). */
    public static boolean isOfflineAllowed() {
        return isConnected();
    }
}
