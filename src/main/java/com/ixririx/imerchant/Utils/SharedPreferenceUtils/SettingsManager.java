/*
 * Holds app-wide preferences in a second preferences file, separate from the session's, so
 * SessionManager.logout's clear leaves them intact. Every getter falls back to a fixed default
 * when its key was never written. Radius and favourites are kept as plain text, and the country
 * list is stored as raw JSON and parsed into names again on each getCountries call.
 */
package com.ixririx.imerchant.Utils.SharedPreferenceUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.ixririx.imerchant.Model.Country;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * App settings kept in SharedPreferences: the cached country list, the search radius, the
 * language and the favourite stores. They survive logout.
 */
public class SettingsManager {

    private static final String TAG = "SettingsManager";
    private static final String PREF_NAME = "com.ixririx.imerchant.settings";

    private static final String KEY_COUNTRIES = "countries";
    private static final String KEY_RADIUS = "radius";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_LANGUAGE_UPDATED = "language_updated";
    private static final String KEY_FAVOURITE_STORES = "favourite_stores";

    /**
     * In km. 200 and above is shown as worldwide, which is also what the settings screen assumes
     * when no radius can be read.
     */
    private static final String DEFAULT_RADIUS = "200";
    /**
     * Returned by getLanguage until setLanguage has stored a code.
     */
    private static final String DEFAULT_LANGUAGE = "en";

    private SharedPreferences preferences;

    public SettingsManager(Context context) {
        // Only the preferences are kept; no Context is held after construction.
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Caches the country array exactly as getCountries delivered it (JSON array text).
     */
    public void setCountries(String countries) {
        preferences.edit().putString(KEY_COUNTRIES, countries).apply();
    }

    /**
     * Country names from the cached array of country objects ("f_name"), in its order. Entries
     * without a name are skipped. Nothing cached, or text that is not a JSON array, gives an empty
     * list.
     */
    public List<String> getCountries() {
        // Created first so every exit, the parse failure included, returns a list and never null.
        List<String> countries = new ArrayList<>();
        String countriesStr = preferences.getString(KEY_COUNTRIES, "");
        if (TextUtils.isEmpty(countriesStr)) {
            return countries;
        }

        try {
            // getJSONObject throws JSONException for an entry that is not an object, and that ends
            // the loop: names read before it are kept, the rest are lost. For example, an object
            // naming A, then the number 5, then an object naming B gives just [A].
            JSONArray countriesArr = new JSONArray(countriesStr);
            for (int i = 0; i < countriesArr.length(); i++) {
                String name = new Country(countriesArr.getJSONObject(i)).getName();
                if (!TextUtils.isEmpty(name)) {
                    countries.add(name);
                }
            }
        } catch (JSONException e) {
            // The failure is only logged; the caller gets whatever was collected so far.
            Log.e(TAG, "exception", e);
        }
        return countries;
    }

    /**
     * The search radius in km, as a number string. Defaults to "200".
     */
    public String getRadius() {
        // Returned as stored, with no check that it is a number; a stored empty string comes back
        // as "", not as the default.
        return preferences.getString(KEY_RADIUS, DEFAULT_RADIUS);
    }

    public void setRadius(String radius) {
        preferences.edit().putString(KEY_RADIUS, radius).apply();
    }

    /**
     * The language code chosen in settings ("en", "zh", "za" for traditional Chinese, ...).
     * Defaults to "en".
     */
    public String getLanguage() {
        return preferences.getString(KEY_LANGUAGE, DEFAULT_LANGUAGE);
    }

    public void setLanguage(String language) {
        preferences.edit().putString(KEY_LANGUAGE, language).apply();
    }

    /**
     * Set when the language has just been changed, so the home screen can react once and clear it.
     */
    public boolean isLanguageUpdated() {
        // Reads false when the flag was never written.
        return preferences.getBoolean(KEY_LANGUAGE_UPDATED, false);
    }

    public void setLanguageUpdated(boolean languageUpdated) {
        preferences.edit().putBoolean(KEY_LANGUAGE_UPDATED, languageUpdated).apply();
    }

    /**
     * The favourite stores as JSON array text. Defaults to an empty array.
     */
    public String getFavouriteStores() {
        // The "[]" default lets callers build a JSONArray without an empty check;
        // saveFavouriteStores stores any text unchecked, so malformed text comes back as it went
        // in.
        return preferences.getString(KEY_FAVOURITE_STORES, "[]");
    }

    public void saveFavouriteStores(String favouriteStores) {
        preferences.edit().putString(KEY_FAVOURITE_STORES, favouriteStores).apply();
    }
}
