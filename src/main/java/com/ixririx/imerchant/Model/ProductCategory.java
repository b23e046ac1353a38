/*
 * Holds one product category's id and display name parsed from a JSON object. A missing key is
 * logged and leaves that field as an empty string, so neither getter returns null after
 * construction.
 */
package com.ixririx.imerchant.Model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductCategory implements Serializable
{
    private static final String LOG_TAG = ProductCategory.class.getSimpleName();

    private String categoryId;

    public String getCategoryId()
    {
        return categoryId;
    }

    public String getCategoryName()
    {
        return categoryName;
    }

    private String categoryName;

    public ProductCategory(JSONObject jsonObject)
    {
        try
        {
            // Ids stay strings exactly as sent; no numeric parsing happens here.
            categoryId = jsonObject.getString("product_category_id");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            categoryId = "";
        }

        try
        {
            categoryName = jsonObject.getString("product_category");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            categoryName = "";
        }

        try
        {
            jsonObject.getString("product_category_icon");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }
    }
}
