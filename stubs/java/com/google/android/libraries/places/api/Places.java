// Stand-in for Places of the Places SDK (com.google.android.libraries.places:places), whose served
// versions lack the Autocomplete widget API the app uses: remembers that it was initialized.
package com.google.android.libraries.places.api;

import android.content.Context;

/**
 * Unlike the SDK's Places, this has no createClient.
 */
public final class Places {
    private static String apiKey;

    private Places() {
    }

    /**
     * The key is kept only to mark Places as initialized; places are looked up with the device's
     * android.location.Geocoder.
     */
    public static void initialize(Context context, String apiKey) {
        Places.apiKey = apiKey;
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }
}
