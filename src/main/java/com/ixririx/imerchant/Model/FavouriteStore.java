/*
 * Holds a favourite-store entry read from JSON with camelCase keys. Every string falls back to ""
 * when its key is missing, and featured falls back to false. Distance is the only field that can
 * change after construction, through setDistance.
 */
package com.ixririx.imerchant.Model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteStore implements Serializable {

    private static final String TAG = FavouriteStore.class.getSimpleName();

    private String storeId;
    private String branchId;
    private String storeName;
    private String storeAddress;
    private String storeLogo;
    private String coverPhoto;
    private String rating;
    private String distance;
    private boolean featured;

    public FavouriteStore(JSONObject jsonObject) {
        try {
            storeId = jsonObject.getString("storeId");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            storeId = "";
        }

        try {
            branchId = jsonObject.getString("branchId");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            branchId = "";
        }

        try {
            storeName = jsonObject.getString("storeName");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            storeName = "";
        }

        try {
            storeAddress = jsonObject.getString("storeAddress");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            storeAddress = "";
        }

        try {
            storeLogo = jsonObject.getString("storeLogo");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            storeLogo = "";
        }

        try {
            coverPhoto = jsonObject.getString("coverPhoto");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            coverPhoto = "";
        }

        try {
            rating = jsonObject.getString("rating");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            rating = "";
        }

        try {
            distance = jsonObject.getString("distance");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            // Goes through the setter, which has the same effect as assigning "" directly.
            setDistance("");
        }

        try {
            String featuredStr = jsonObject.getString("featured");
            // Uses exact equals: "1", or a numeric 1 that getString turns into "1", gives true,
            // while "true" or "01" gives false.
            if(featuredStr.equals("1")){
                featured = true;
            } else {
                featured = false;
            }
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            featured = false;
        }


    }

    public String getBranchId() {
        return branchId;
    }

    public String getCoverPhoto() {
        return coverPhoto;
    }

    public String getDistance() {
        return distance;
    }

    /**
     * The only setter, so distance can be updated later, while every other field keeps its parsed
     * value.
     */
    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getRating() {
        return rating;
    }

    public String getStoreAddress() {
        return storeAddress;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getStoreLogo() {
        return storeLogo;
    }

    public String getStoreName() {
        return storeName;
    }

    public boolean isFeatured() {
        return featured;
    }
}
