/*
 * Tests the device's active network: whether it is connected at all, or connected over Wi-Fi or
 * over mobile data. Each call asks ConnectivityManager afresh.
 */
package com.privotec.publishingsdk.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {
    public static boolean isNetworkAvailable(final Context context) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        // No active network and one still connecting both count as unavailable.
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(final Context context) {
        return isConnectedType(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isConnectedMobile(final Context context) {
        return isConnectedType(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnectedType(final Context context, final int type) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        // Only the active network is compared, so a connected Wi-Fi that is not the active one
        // gives false.
        return info != null && info.isConnected() && info.getType() == type;
    }

    private static NetworkInfo getActiveNetworkInfo(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager == null) ? null : manager.getActiveNetworkInfo();
    }
}
