/*
 * Holds one product sub-category's id and display name parsed from a JSON object. It uses the same
 * per-key try blocks as ProductCategory, so a missing key logs and yields an empty string rather
 * than stopping the parse.
 */
package com.ixririx.imerchant.Model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductSubCategory implements Serializable
{
    private static final String LOG_TAG = ProductSubCategory.class.getSimpleName();

    private String subCategoryId;

    public String getSubCategoryId()
    {
        return subCategoryId;
    }

    public String getSubCategoryName()
    {
        return subCategoryName;
    }

    private String subCategoryName;

    public ProductSubCategory(JSONObject jsonObject)
    {
        try
        {
            jsonObject.getString("product_category_id");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }

        try
        {
            // The id is read from "product_subcat_id", a different key from the
            // "product_category_id" that ProductCategory uses for its id.
            subCategoryId = jsonObject.getString("product_subcat_id");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            subCategoryId = "";
        }

        try
        {
            subCategoryName = jsonObject.getString("product_sub_category");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            subCategoryName = "";
        }

        try
        {
            jsonObject.getString("product_sub_category_icon");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }
    }
}
