/*
 * Keeps the signed-in user's profile and session token as string entries in a private
 * SharedPreferences file, one key per User field. saveSession writes them all at once, the setters
 * change single fields afterwards, and getUser reads them back into a User, treating an empty user
 * id as signed out. logout reads the id and token, wipes every entry, then sends the logout
 * request to the server with them. Every instance opens the same preferences name, so all of them
 * share the same stored entries.
 */
package com.ixririx.imerchant.Utils.SharedPreferenceUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.ixririx.imerchant.Model.User;
import com.ixririx.imerchant.Utils.WebServiceUtils.RequestParams;
import com.ixririx.imerchant.Utils.WebServiceUtils.WebService;

/**
 * Login session of the signed-in user, kept in SharedPreferences. A user is signed in while a
 * user id is stored; logout removes the whole session.
 */
public class SessionManager {

    private static final String TAG = "SessionManager";
    /**
     * Name of the preferences file; entries stored under another name are not seen, so changing it
     * makes every user appear signed out.
     */
    private static final String PREF_NAME = "com.ixririx.imerchant.session";

    /**
     * saveSession, getUser and the setters must use the same key for a field, or a read returns
     * its "" default.
     */
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_ROLE = "role";
    private static final String KEY_DESIGNATION = "designation";
    private static final String KEY_STORE_ID = "store_id";
    private static final String KEY_MOBILE_NO = "mobile_no";
    private static final String KEY_USER_TYPE = "user_type";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_COMPANY = "company";
    private static final String KEY_STATUS = "status";
    private static final String KEY_IMAGE_URL = "image_url";
    private static final String KEY_SESSION_TOKEN = "session_token";
    private static final String KEY_SESSION_FLAG = "session_flag";

    /**
     * Kept only for building the WebService in logout.
     */
    private Context context;
    private SharedPreferences preferences;

    public SessionManager(Context context) {
        this.context = context;
        // MODE_PRIVATE keeps the file to this app; the shared instance for this name is the same
        // for every SessionManager, so a write through one is seen at once by another.
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores a signed-in user. The arguments follow the order of the User constructor.
     */
    public void saveSession(String userId, String name, String username, String email, String role, String designation, String storeId, String mobileNo, String userType, String country, String company, String status, String imageUrl, String sessionToken) {
        // One editor for all fields, so the whole user is written in a single apply and a reader
        // never sees half of one login mixed with another. apply updates memory at once and writes
        // to disk later. A null argument removes that key, which getUser then reads as "".
        preferences.edit()
                .putString(KEY_USER_ID, userId)
                .putString(KEY_NAME, name)
                .putString(KEY_USERNAME, username)
                .putString(KEY_EMAIL, email)
                .putString(KEY_ROLE, role)
                .putString(KEY_DESIGNATION, designation)
                .putString(KEY_STORE_ID, storeId)
                .putString(KEY_MOBILE_NO, mobileNo)
                .putString(KEY_USER_TYPE, userType)
                .putString(KEY_COUNTRY, country)
                .putString(KEY_COMPANY, company)
                .putString(KEY_STATUS, status)
                .putString(KEY_IMAGE_URL, imageUrl)
                .putString(KEY_SESSION_TOKEN, sessionToken)
                .apply();
    }

    /**
     * Returns the signed-in user, or null when nobody is signed in. With log set, the user id and
     * e-mail are also written to the debug log.
     */
    public User getUser(boolean log) {
        // The user id alone decides whether anyone is signed in; the other fields are not checked
        // and come back as "" when missing.
        String userId = preferences.getString(KEY_USER_ID, "");
        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        if (log) {
            Log.d(TAG, "session user: " + userId + ", " + preferences.getString(KEY_EMAIL, ""));
        }

        // The arguments must keep saveSession's parameter order; swapping two here would silently
        // swap those fields in the User.
        return new User(userId,
                preferences.getString(KEY_NAME, ""),
                preferences.getString(KEY_USERNAME, ""),
                preferences.getString(KEY_EMAIL, ""),
                preferences.getString(KEY_ROLE, ""),
                preferences.getString(KEY_DESIGNATION, ""),
                preferences.getString(KEY_STORE_ID, ""),
                preferences.getString(KEY_MOBILE_NO, ""),
                preferences.getString(KEY_USER_TYPE, ""),
                preferences.getString(KEY_COUNTRY, ""),
                preferences.getString(KEY_COMPANY, ""),
                preferences.getString(KEY_STATUS, ""),
                preferences.getString(KEY_IMAGE_URL, ""),
                preferences.getString(KEY_SESSION_TOKEN, ""));
    }

    /**
     * Ends the session on this device at once and tells the server (action "logout" with the
     * session token and user id). The server call blocks, so a caller on the UI thread passes
     * inBackground to have it sent from a new thread. Its reply is only logged; the local session
     * is gone either way.
     */
    public void logout(boolean inBackground) {
        // Both values are read before the clear below wipes them; the server request needs them.
        String userId = preferences.getString(KEY_USER_ID, "");
        String sessionToken = preferences.getString(KEY_SESSION_TOKEN, "");

        // The clear is applied before the server is asked, so the device is signed out even if the
        // request fails or never returns. It also removes the session flag and every profile
        // field.
        preferences.edit().clear().apply();

        // No stored id means nobody was signed in, so the server is not told; a second logout in a
        // row just clears again and returns here.
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        // The request objects are final so the background Runnable can capture them.
        final RequestParams requestParams = new RequestParams();
        requestParams.addParam("sAction", "logout");
        requestParams.addParam("sToken", sessionToken);
        requestParams.addParam("iCompanyUserId", userId);
        final WebService webService = new WebService(context);

        // The new thread is not joined, so logout returns before the reply arrives.
        if (inBackground) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "logout: " + webService.fetchWebService(requestParams));
                }
            }).start();
        } else {
            // Runs on the caller's thread, which waits for the reply.
            Log.d(TAG, "logout: " + webService.fetchWebService(requestParams));
        }
    }

    /**
     * Stored as is. Nothing in the app reads it back.
     */
    public void setSessionFlag(boolean flag) {
        preferences.edit().putBoolean(KEY_SESSION_FLAG, flag).apply();
    }

    /**
     * Each setter below writes one field with its own apply. Called while signed out, a setter
     * stores the field, but getUser still returns null because no user id is stored.
     */
    public void setName(String name) {
        preferences.edit().putString(KEY_NAME, name).apply();
    }

    public void setDesignation(String designation) {
        preferences.edit().putString(KEY_DESIGNATION, designation).apply();
    }

    public void setStoreId(String storeId) {
        preferences.edit().putString(KEY_STORE_ID, storeId).apply();
    }

    public void setMobileNo(String mobileNo) {
        preferences.edit().putString(KEY_MOBILE_NO, mobileNo).apply();
    }

    public void setCountry(String country) {
        preferences.edit().putString(KEY_COUNTRY, country).apply();
    }

    public void setCompany(String company) {
        preferences.edit().putString(KEY_COMPANY, company).apply();
    }

    /**
     * Takes a full URL or a bare file name; User.getImageUrl completes a bare name.
     */
    public void setProfileImage(String imageUrl) {
        preferences.edit().putString(KEY_IMAGE_URL, imageUrl).apply();
    }
}
