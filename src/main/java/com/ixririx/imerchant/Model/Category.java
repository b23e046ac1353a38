/*
 * Holds a category read from JSON, accepting either "category" or "name" for its label, and
 * resolves its image to a full URL on request. Missing keys become "", except the type, which
 * defaults to "NORMAL".
 */
package com.ixririx.imerchant.Model;

import android.util.Log;

import com.ixririx.imerchant.Utils.CommonUtilities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Serializable {

    private static final String TAG = Category.class.getSimpleName();
    /**
     * Computed once, when the class loads, from CommonUtilities.getBaseUrl.
     */
    private static final String imageBaseUrl = CommonUtilities.getBaseUrl() + "/uploads/images/category/";

    private String categoryId;
    private String name;
    private String image;
    private String type;

    public Category(){

    }

    public Category(JSONObject jsonObject) {

        try {
            categoryId = jsonObject.getString("category_id");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            categoryId = "";
        }

        try {
            // "category" wins when both keys exist; if neither exists, getString throws and the
            // name becomes "".
            if(jsonObject.has("category")){
                name = jsonObject.getString("category");
            }else {
                name = jsonObject.getString("name");
            }
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            name = "";
        }

        try {
            image = jsonObject.getString("image");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            image = "";
        }

        try {
            type = jsonObject.getString("sType");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            type = "NORMAL";
        }
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Any value containing "http" anywhere is returned unchanged. Otherwise it is appended to the
     * category folder, so "shoes.png" becomes the base URL plus
     * "/uploads/images/category/shoes.png".
     */
    public String getImageUrl() {
        if(image.contains("http")){
            return image;
        } else {
            return imageBaseUrl + image;
        }
    }

    public String getType() {
        return type;
    }

}
