/*
 * A thin wrapper over one private SharedPreferences file. saveCredentials writes both keys in a
 * single edit, and the getters read them back with an empty default. Every instance opens the same
 * named file, so all instances see the same values.
 */
package com.ixririx.imerchant.Utils.SharedPreferenceUtils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last login e-mail and password, kept in SharedPreferences so the login screen can prefill
 * them. They are stored as typed and survive logout.
 */
public class LoginManager {

    private static final String PREF_NAME = "com.ixririx.imerchant.login";

    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";

    private SharedPreferences preferences;

    public LoginManager(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void saveCredentials(String email, String password) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following getEmail already sees the new value.
        preferences.edit()
                .putString(KEY_EMAIL, email)
                .putString(KEY_PASSWORD, password)
                .apply();
    }

    /**
     * Empty when nothing was saved.
     */
    public String getEmail() {
        return preferences.getString(KEY_EMAIL, "");
    }

    /**
     * Empty when nothing was saved.
     */
    public String getPassword() {
        return preferences.getString(KEY_PASSWORD, "");
    }
}
