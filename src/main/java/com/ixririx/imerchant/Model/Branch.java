/*
 * Holds one store branch read from a JSON object, with business hours attached in a separate step.
 * Each key is read in its own try block, so a missing key only blanks that field to "" and logs
 * the error. setBusinessHours turns a JSON array into BusinessHour rows. The class is
 * Serializable, so a whole Branch, including its list of hours, can be written by Java
 * serialization.
 */
package com.ixririx.imerchant.Model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Branch implements Serializable {

    private static final String TAG = Branch.class.getSimpleName();

    private String branchId;
    private String mallId;
    private String mallName;
    private String storeName;
    private String storeDesc;
    private String storeAddress;
    private String storeUnit;
    private String phone;
    private String email;
    private String lat;
    private String lon;
    /**
     * Defaults to false, so a Branch that never read "is_active" counts as active.
     */
    private boolean inactive = false;
    /**
     * Stays null until setBusinessHours is called; the constructors never set it.
     */
    private ArrayList<BusinessHour> businessHours;

    /**
     * Leaves every string and the hours list null; only inactive has a value (false).
     */
    public Branch(){

    }

    /**
     * JSONObject.getString also turns numbers into text, so a numeric id such as 12 is stored as
     * "12".
     */
    public Branch(JSONObject jsonObject) {

        try {
            branchId = jsonObject.getString("branch_id");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            branchId = "";
        }

        try {
            mallId = jsonObject.getString("mall_id");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            mallId = "";
        }

        try {
            mallName = jsonObject.getString("mall_name");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            mallName = "";
        }

        try {
            storeName = jsonObject.getString("store_name");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            storeName = "";
        }

        try {
            storeAddress = jsonObject.getString("store_address");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            storeAddress = "";
        }

        try {
            storeDesc = jsonObject.getString("store_desc");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            storeDesc = "";
        }

        try {
            storeUnit = jsonObject.getString("store_unit");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            storeUnit = "";
        }

        try {
            phone = jsonObject.getString("phone");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            phone = "";
        }

        try {
            email = jsonObject.getString("email");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            email = "";
        }

        try {
            lat = jsonObject.getString("lat");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            lat = "";
        }

        try {
            lon = jsonObject.getString("lon");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            lon = "";
        }

        try {
            // Only "1" marks the branch active: a value of 1, numeric or text, gives inactive
            // false, while "0" or any other value gives inactive true.
            String activeStr = jsonObject.getString("is_active");
            if(activeStr.equalsIgnoreCase("1")){
                inactive = false;
            } else {
                inactive = true;
            }
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            // A missing "is_active" key leaves the branch active, unlike a present key with a
            // value other than "1".
            inactive = false;
        }
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public String getMallId() {
        return mallId;
    }

    public String getMallName() {
        return mallName;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getStoreDesc() {
        return storeDesc;
    }

    public String getStoreAddress() {
        return storeAddress;
    }

    public String getStoreUnit() {
        return storeUnit;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public boolean isInactive() {
        return inactive;
    }

    public void setInactive(boolean inactive) {
        this.inactive = inactive;
    }

    /**
     * Replaces any earlier list. Parsing stops at the first entry that is not a JSON object, and
     * the entries already added stay: with three entries where the second is bad, only the first
     * is kept.
     */
    public void setBusinessHours(JSONArray hours){
        businessHours = new ArrayList<>();

        try {
            for(int i = 0; i < hours.length(); i++) {
                JSONObject hourObj = hours.getJSONObject(i);
                // BusinessHour blanks its own missing keys, so only entries that are not objects
                // stop the loop.
                BusinessHour hour = new BusinessHour(hourObj);
                businessHours.add(hour);
            }
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }
    }

    public ArrayList<BusinessHour> getBusinessHours(){
        return businessHours;
    }
}
