/*
 * Holds a store category option for an edit screen: its id and label come from JSON ("" if
 * missing), and a selected flag is kept only in memory.
 */
package com.ixririx.imerchant.Model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class EditStoreCategory implements Serializable {

    private static final String TAG = EditStoreCategory.class.getSimpleName();

    private String categoryId;
    private String categoryName;
    /**
     * Not read from JSON, so every instance starts unselected until setSelected is called.
     */
    private boolean selected = false;

    public EditStoreCategory(JSONObject jsonObject) {
        try {
             categoryId = jsonObject.getString("category_id");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            categoryId = "";
        }

        try {
            categoryName = jsonObject.getString("category");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            categoryName = "";
        }
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
