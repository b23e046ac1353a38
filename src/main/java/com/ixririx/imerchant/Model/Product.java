/*
 * Builds a product from one JSON object, reading each key in its own try block so a missing or
 * unconvertible key only logs and leaves that field as an empty string instead of stopping the
 * parse. The image name becomes a full URL during construction. The published status sets the
 * available flag through setPublishedStatus, and StoreDetails.setProducts checks that flag to drop
 * unavailable products.
 */
package com.ixririx.imerchant.Model;

import android.util.Log;

import com.ixririx.imerchant.Utils.CommonUtilities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Serializable
{
    private static final String LOG_TAG = Product.class.getSimpleName();
    /**
     * Computed once when the class loads from CommonUtilities.getBaseUrl(); image names without
     * "http" get this folder prefixed.
     */
    private static final String IMAGE_BASE_URL =
            CommonUtilities.getBaseUrl() + "/uploads/images/product/";

    private String productId;
    private String name;
    private String description;
    private String image;
    private String price;
    private String categoryId;
    private String subCategoryId;

    public String getPublishedStatus() {
        return publishedStatus;
    }

    /**
     * Raw status text; available is derived from it in setPublishedStatus.
     */
    private String publishedStatus;
    private boolean available;

    public String getSubCategoryId() {
        return subCategoryId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getPrice() {
        return price;
    }

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public boolean isAvailable() {
        return available;
    }

    public Product(JSONObject jsonObject)
    {
        try
        {
            productId = jsonObject.getString("productid");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            productId = "";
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
            description = jsonObject.getString("description");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            description = "";
        }

        try
        {
            image = jsonObject.getString("image");
            // A value containing "http" anywhere is kept as a full URL; otherwise "shoe.jpg", for
            // example, becomes IMAGE_BASE_URL + "shoe.jpg". An empty name still gets the prefix,
            // which gives the bare folder URL.
            if (!image.contains("http"))
            {
                image = IMAGE_BASE_URL + image;
            }
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            // A missing key leaves "" with no prefix.
            image = "";
        }

        try
        {
            price = jsonObject.getString("price");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            price = "";
        }

        try
        {
            jsonObject.getString("quantity");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
        }

        try
        {
            categoryId = jsonObject.getString("catid");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            categoryId = "";
        }

        try
        {
            subCategoryId = jsonObject.getString("subcatid");
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            subCategoryId = "";
        }

        try
        {
            setPublishedStatus(jsonObject.getString("isPublished"));
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "exception", e);
            // A missing status is stored as "1", which the setter would also map to unavailable,
            // so the two fields agree.
            available = false;
            publishedStatus = "1";
        }
    }

    /**
     * Only the status "0" makes the product available; "1", "" or any other text makes it
     * unavailable. A null argument throws NullPointerException from equalsIgnoreCase.
     */
    public void setPublishedStatus(String publishedStatus)
    {
        this.publishedStatus = publishedStatus;
        if (publishedStatus.equalsIgnoreCase("0"))
        {
            available = true;
        }
        else
        {
            available = false;
        }
    }
}
