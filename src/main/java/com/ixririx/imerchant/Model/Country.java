/*
 * Reads a country from a JSON object and keeps only its display name from "f_name", falling back
 * to "" and logging the error when the key is missing. Unlike the other model classes here it is
 * not Serializable, so it cannot go into a Bundle as a Serializable.
 */
package com.ixririx.imerchant.Model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Country {

    private static final String TAG = "Country";
    
    /**
     * The only stored field; getName returns it, never null once the constructor finishes.
     */
    private String name;

    public Country(JSONObject jsonObject){
        try {
            String id = jsonObject.getString("f_id");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }

        try {
            name = jsonObject.getString("f_name");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            name = "";
        }

        try {
            String nationality = jsonObject.getString("f_nationality");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }

        try {
            String code = jsonObject.getString("f_code");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }

        try {
            String region = jsonObject.getString("f_region");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }

        try {
            String dhlZone = jsonObject.getString("f_dhl_zone");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }

        try {
            String currency = jsonObject.getString("f_currency");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }
    }

    public String getName() {
        return name;
    }
}
