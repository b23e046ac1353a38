/*
 * Holds a store's editable profile, built either from just an id or from one JSON object, with
 * each key in its own try block and an empty-string or false fallback. The logo and thumbnail are
 * stored raw, and their getters turn them into URLs and map an empty or "null" name to an empty
 * string. Categories are parsed from a nested JSON array during construction. Business hours come
 * only through a later setBusinessHours call, and inactive can be changed afterwards through its
 * setter.
 */
package com.ixririx.imerchant.Model;

import android.text.TextUtils;
import android.util.Log;

import com.ixririx.imerchant.Utils.CommonUtilities;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreInformation implements Serializable
{
    private static final String LOG_TAG = StoreInformation.class.getSimpleName();
    private static final String LOGO_BASE_URL =
            CommonUtilities.getBaseUrl() + "/uploads/images/store/logo/";
    private static final String IMAGE_BASE_URL =
            CommonUtilities.getBaseUrl() + "/uploads/images/store/";

    private String storeId;
    private String mallId;
    private String mallName;
    private String storeUnit;
    private String storeName;
    private String storeAddress;
    private String storeDescription;

    /**
     * Stores the value raw, and getThumbnailUrl adds the folder prefix when read. The value must
     * not be null, because getThumbnailUrl calls contains on it first.
     */
    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    private String thumbnail;
    private String storeLogo;

    private String latitude;
    private String longitude;
    private String phone;
    private String email;
    private String website;
    /**
     * Null until setBusinessHours runs; neither constructor sets it.
     */
    private ArrayList<BusinessHour> businessHours;
    /**
     * True when "is_active" is anything but "1"; a missing key leaves it false, which means
     * active.
     */
    private boolean inactive;
    private boolean verified;

    /**
     * Null for stores made with the id-only constructor. The JSON constructor always sets a list,
     * which leaves out categories named "mall".
     */
    private ArrayList<EditStoreCategory> categories;

    /**
     * Sets only storeId; every other field keeps its default of null or false, including
     * categories and businessHours.
     */
    public StoreInformation(String storeId)
    {
        this.storeId = storeId;
    }

    public ArrayList<EditStoreCategory> getCategories()
    {
        return categories;
    }

    public String getThumbnailUrl() {
        // The cases are checked in this order: a value containing "http" is returned as is, an
        // empty string or the text "null" in any case gives "", and any other name gets the store
        // folder, so "t.jpg" becomes IMAGE_BASE_URL + "t.jpg".
        if (thumbnail.contains("http")) {
            return thumbnail;
        } else if (TextUtils.isEmpty(thumbnail) || thumbnail.equalsIgnoreCase("null")) {
            return "";
        } else {
            return IMAGE_BASE_URL + thumbnail;
        }
    }

    public String getEmail() {
        return email;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getMallId() {
        return mallId;
    }

    public String getMallName() {
        return mallName;
    }

    public String getPhone() {
        return phone;
    }

    public String getStoreAddress() {
        return storeAddress;
    }

    public String getStoreDescription() {
        return storeDescription;
    }

    public String getStoreId() {
        return storeId;
    }

    /**
     * Same three cases as getThumbnailUrl but with the logo folder; a missing "store_logo" key
     * stored "", so it yields "".
     */
    public String getStoreLogoUrl() {
        if (storeLogo.contains("http"))
        {
            return storeLogo;
        }
        else if (TextUtils.isEmpty(storeLogo) || storeLogo.equalsIgnoreCase("null"))
        {
            return "";
        }
        else
        {
            return LOGO_BASE_URL + storeLogo;
        }
    }

    public String getStoreName() {
        return storeName;
    }

    public String getStoreUnit() {
        return storeUnit;
    }

    public String getWebsite() {
        return website;
    }

    public boolean isInactive()
    {
        return inactive;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * Overrides the value parsed from "is_active"; nothing else in this class changes it after
     * construction.
     */
    public void setInactive(boolean inactive)
    {
        this.inactive = inactive;
    }

    public StoreInformation(JSONObject jsonObject)
    {
        try
        {
            storeId = jsonObject.getString("store_id");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            storeId = "";
        }

        try
        {
            jsonObject.getString("user_id");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }

        try
        {
            mallId = jsonObject.getString("mall_id");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            mallId = "";
        }

        try
        {
            mallName = jsonObject.getString("mall_name");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            mallName = "";
        }

        try
        {
            jsonObject.getString("mall_level_id");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }

        try
        {
            // The unit comes under one of two keys. "store_unit" wins when present; otherwise
            // "mall_store_unit" is read, and if that is absent too the catch leaves "".
            if (jsonObject.has("store_unit"))
            {
                storeUnit = jsonObject.getString("store_unit");
            }
            else
            {
                storeUnit = jsonObject.getString("mall_store_unit");
            }
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            storeUnit = "";
        }

        try
        {
            jsonObject.getString("type");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }

        try
        {
            storeName = jsonObject.getString("store_name");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            storeName = "";
        }

        try
        {
            storeAddress = jsonObject.getString("store_address");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            storeAddress = "";
        }

        try
        {
            storeDescription = jsonObject.getString("store_desc");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            storeDescription = "";
        }

        try
        {
            thumbnail = jsonObject.getString("thumb_img");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            thumbnail = "";
        }

        try
        {
            storeLogo = jsonObject.getString("store_logo");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            storeLogo = "";
        }

        try
        {
            latitude = jsonObject.getString("lat");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            latitude = "";
        }

        try
        {
            // Longitude is read from "lon" here, while StoreDetails uses "long" and Store uses
            // "longitude".
            longitude = jsonObject.getString("lon");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            longitude = "";
        }

        try
        {
            jsonObject.getString("sms_no");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }

        try
        {
            // The key here is the underscored "phone_no", not the "phone no" that StoreDetails
            // reads.
            phone = jsonObject.getString("phone_no");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            phone = "";
        }

        try
        {
            email = jsonObject.getString("email");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            email = "";
        }

        try
        {
            website = jsonObject.getString("website");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            website = "";
        }

        try
        {
            jsonObject.getString("currency");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }

        try
        {
            jsonObject.getString("payment");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }

        try
        {
            jsonObject.getString("category_id");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }

        try
        {
            jsonObject.getString("sub_category_id");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }

        try
        {
            String deletedStr = jsonObject.getString("is_deleted");
            boolean status = deletedStr.equalsIgnoreCase("1");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }

        try
        {
            String approvedStr = jsonObject.getString("approve_store");
            boolean status = approvedStr.equalsIgnoreCase("1");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }

        try
        {
            String activeStr = jsonObject.getString("is_active");
            // Inverted flag: "1" means active, so inactive is false; "0", "" or any other text
            // marks the store inactive.
            if (activeStr.equalsIgnoreCase("1"))
            {
                inactive = false;
            }
            else
            {
                inactive = true;
            }
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            // A missing key counts as active, unlike a present value other than "1".
            inactive = false;
        }

        try
        {
            String verifiedStr = jsonObject.getString("is_verified");
            if (verifiedStr.equalsIgnoreCase("1"))
            {
                verified = true;
            }
            else
            {
                verified = false;
            }
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            verified = false;
        }

        try
        {
            String featuredStr = jsonObject.getString("featured");
            boolean status = featuredStr.equalsIgnoreCase("1");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }

        categories = new ArrayList<>();
        try
        {
            // Like business hours in StoreDetails, the categories arrive as a string holding a
            // JSON array and are parsed a second time.
            String multiCategoriesStr = jsonObject.getString("multi_categories");
            if (!TextUtils.isEmpty(multiCategoriesStr) && !multiCategoriesStr.equalsIgnoreCase("null"))
            {
                // A malformed array string leaves the list empty. If an element is not an object,
                // the loop stops there and keeps the categories added before it.
                JSONArray multiCategoriesArr = new JSONArray(multiCategoriesStr);
                for (int i = 0; i < multiCategoriesArr.length(); i++)
                {
                    JSONObject multiCategoryObj = multiCategoriesArr.getJSONObject(i);
                    EditStoreCategory category = new EditStoreCategory(multiCategoryObj);
                    // Names are compared ignoring case, so "Mall" and "MALL" are left out as well.
                    if (!category.getCategoryName().equalsIgnoreCase("mall"))
                    {
                        categories.add(category);
                    }
                }
            }
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }
    }

    /**
     * Replaces businessHours with a fresh list built from each object in the array. An element
     * that is not an object ends the loop and keeps the hours parsed before it. Until this runs,
     * getBusinessHours returns null.
     */
    public void setBusinessHours(JSONArray jsonArray)
    {
        businessHours = new ArrayList<>();

        try
        {
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject businessHourObj = jsonArray.getJSONObject(i);
                BusinessHour businessHour = new BusinessHour(businessHourObj);
                businessHours.add(businessHour);
            }
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }
    }

    public ArrayList<BusinessHour> getBusinessHours() {
        return businessHours;
    }
}
