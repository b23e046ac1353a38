/*
 * Parses a store summary from one JSON object, with each key read in its own try block so a
 * missing key logs and becomes an empty string, or false for featured. Unlike Product and
 * SingleStore, the logo and thumbnail are stored raw. They become URLs only when getLogoUrl or
 * getThumbnailUrl is called, each with its own image folder.
 */
package com.ixririx.imerchant.Model;

import android.util.Log;

import com.ixririx.imerchant.Utils.CommonUtilities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Store implements Serializable
{
    private static final String LOG_TAG = Store.class.getSimpleName();
    /**
     * Logos and thumbnails sit under different folders; each getter picks its own prefix.
     */
    private static final String LOGO_BASE_URL =
            CommonUtilities.getBaseUrl() + "/uploads/images/store/logo/";
    private static final String IMAGE_BASE_URL =
            CommonUtilities.getBaseUrl() + "/uploads/images/store/";

    private String storeId;
    private String branchId;
    private String name;
    private String address;
    /**
     * Kept as the text sent; no unit conversion or number parsing happens here.
     */
    private String distance;
    private String logo;
    private String thumbnail;
    private String latitude;
    private String longitude;
    private String overall;
    private boolean featured;

    public String getBranchId() {
        return branchId;
    }

    /**
     * Values containing "http" are returned as is; anything else gets the store image folder, so
     * "t.jpg" gives IMAGE_BASE_URL + "t.jpg". A missing key stored "", so that case returns the
     * bare folder URL rather than an empty string.
     */
    public String getThumbnailUrl() {
        if (thumbnail.contains("http")) {
            return thumbnail;
        }

        return IMAGE_BASE_URL + thumbnail;
    }

    public String getDistance() {
        return distance;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getOverall() {
        return overall;
    }

    public String getAddress() {
        return address;
    }

    public String getStoreId() {
        return storeId;
    }

    /**
     * Same rule as getThumbnailUrl but under the logo folder; an empty logo yields LOGO_BASE_URL
     * itself.
     */
    public String getLogoUrl()
    {
        if (logo.contains("http"))
        {
            return logo;
        }

        return LOGO_BASE_URL + logo;
    }

    public String getName() {
        return name;
    }

    public boolean isFeatured() {
        return featured;
    }

    public Store(JSONObject jsonObject)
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
            branchId = jsonObject.getString("branch_id");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            branchId = "";
        }

        try
        {
            name = jsonObject.getString("name");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            name = "";
        }

        try
        {
            address = jsonObject.getString("address");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            address = "";
        }

        try
        {
            distance = jsonObject.getString("distance");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            distance = "";
        }

        try
        {
            logo = jsonObject.getString("storelogo");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            logo = "";
        }

        try
        {
            // Stored without prefix; getThumbnailUrl adds it on each call.
            thumbnail = jsonObject.getString("thumbnail");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            thumbnail = "";
        }

        try
        {
            latitude = jsonObject.getString("latitude");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            latitude = "";
        }

        try
        {
            longitude = jsonObject.getString("longitude");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            longitude = "";
        }

        try
        {
            jsonObject.getString("ratting");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }

        try
        {
            overall = jsonObject.getString("overall");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            overall = "";
        }

        try
        {
            String featuredStr = jsonObject.getString("featured");
            // Exact, case-sensitive match on "1"; any other value, such as "0" or "true", leaves
            // featured false.
            if (featuredStr.equals("1"))
            {
                featured = true;
            }
            else
            {
                featured = false;
            }
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            featured = false;
        }
    }
}
