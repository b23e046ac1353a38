/*
 * The three-argument form wraps the Context check and adds the optional dialog. The
 * forgot-password screen, for example, passes (true, false), so the user sees the error and stays
 * on the screen.
 */
package com.ixririx.imerchant.Utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixririx.imerchant.R;

/**
 * Connectivity checks made before a request is sent.
 */
public class NetworkUtils {

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, for example in
        // airplane mode, and that counts as unavailable.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Same check. When there is no connection and showDialog is set, the error dialog is shown;
     * with finishActivity also set, its button finishes the activity (see
     * CommonUtilities.showErrorDialog).
     */
    public static boolean isNetworkAvailable(Activity activity, boolean showDialog, boolean finishActivity) {
        boolean available = isNetworkAvailable(activity);
        if (!available && showDialog) {
            // The dialog text is the generic try-again string, not a message about the connection.
            CommonUtilities.showErrorDialog(activity, activity.getResources().getString(R.string.txt_fail_try_again), finishActivity);
        }
        return available;
    }
}
