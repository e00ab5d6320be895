/*
 * Reports whether the device has a network, through the deprecated ConnectivityManager
 * active-network API and an application context stored once by init(). Until init() runs,
 * activeNetwork() yields null and every query returns false. isConnected() needs a fully connected
 * network, isOnline() also accepts one that is still connecting, and isWifiConnected()
 * additionally needs the network type to be Wi-Fi.
 */
package com.torroren.naraseehagatha;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityUtils {

    private static Context appContext;

    private ConnectivityUtils() {
    }

    static void init(Context context) {
        // Keeps the application context rather than the one passed in, so the static field never
        // holds on to an activity or service that passed itself.
        appContext = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork() {
        if (appContext == null) return null;
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    @SuppressWarnings("deprecation")
    public static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnectedOrConnecting();
    }

    @SuppressWarnings("deprecation")
    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
