// Stands in for com.sebbia.utils.InternetConnection (no registry serves it): checks the network
// through ConnectivityManager and tells the user when there is none.
package com.sebbia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syvavex.dominoes.R;

public class InternetConnection {

    private static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Returns true when there is no connection, after showing R.string.no_internet.
     */
    public static boolean notifyUserIfNoConnection(Context context) {
        if (isConnected(context)) {
            return false;
        }
        MessageBox.show(context, R.string.error, R.string.no_internet);
        return true;
    }
}
