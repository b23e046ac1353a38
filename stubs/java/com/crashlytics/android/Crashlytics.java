// Stand-in for Crashlytics of the Fabric Crashlytics SDK (com.crashlytics.sdk.android:crashlytics),
// which is not served and reports to Google's servers: logs the user and the keys that would go
// with crash reports, with android.util.Log.
package com.crashlytics.android;

import android.util.Log;

/**
 * Only logs each value; the real SDK attaches them to crash reports.
 */
public class Crashlytics {
    private static final String TAG = Crashlytics.class.getSimpleName();

    private Crashlytics() {
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user identifier: " + identifier);
    }

    public static void setUserEmail(String email) {
        Log.i(TAG, "user email: " + email);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "user name: " + name);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + ": " + value);
    }
}
