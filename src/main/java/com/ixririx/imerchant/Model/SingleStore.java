/*
 * Parses a small store entry (store and branch ids, name and thumbnail URL) from one JSON object,
 * logging and substituting an empty string for each missing key. StoreDetails.setSingleStores
 * builds a list of these. The class does not implement Serializable, and StoreDetails holds that
 * list in a transient field, since serializing the objects would throw NotSerializableException.
 */
package com.ixririx.imerchant.Model;

import android.util.Log;

import com.ixririx.imerchant.Utils.CommonUtilities;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleStore
{
    private static final String TAG = SingleStore.class.getSimpleName();
    private static final String IMAGE_BASE_URL =
            CommonUtilities.getBaseUrl() + "/uploads/images/store/";

    private String storeId;
    private String branchId;

    public String getBranchId() {
        return branchId;
    }

    private String thumbnail;
    private String storeName;

    public String getStoreId() {
        return storeId;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getStoreName() {
        return storeName;
    }

    public SingleStore(JSONObject jsonObject)
    {
        try
        {
            storeId = jsonObject.getString("store_id");
        }
        catch (JSONException e)
        {
            Log.e(TAG, "exception", e);
            storeId = "";
        }

        try
        {
            branchId = jsonObject.getString("branch_id");
        }
        catch (JSONException e)
        {
            Log.e(TAG, "exception", e);
            branchId = "";
        }

        try
        {
            thumbnail = jsonObject.getString("thumb_img");
            // Same rule as Product images but with the store folder: "a.png" becomes
            // IMAGE_BASE_URL + "a.png", while anything containing "http" is kept as is.
            if (!thumbnail.contains("http"))
            {
                thumbnail = IMAGE_BASE_URL + thumbnail;
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "exception", e);
            // A missing key gives "" with no prefix.
            thumbnail = "";
        }

        try
        {
            storeName = jsonObject.getString("store_name");
        }
        catch (JSONException e)
        {
            Log.e(TAG, "exception", e);
            storeName = "";
        }
    }
}
