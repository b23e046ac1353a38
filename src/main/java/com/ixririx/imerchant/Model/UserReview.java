/*
 * Represents one customer review of a store together with the store's reply, built from one
 * element of the reviews array. Each field is read in its own try with an empty, zero or false
 * default, so a partial object still yields a usable review. The getters reformat the server
 * timestamps through DateUtils and undo Java-style escaping of the review and reply text.
 */
package com.ixririx.imerchant.Model;

import android.util.Log;

import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.DateUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserReview implements Serializable {

    private static final String TAG = UserReview.class.getSimpleName();

    private String reviewId;
    private String photo;
    private int rating;
    private String name;
    private String lastUpdatedDate;
    private String review;
    private boolean edited;
    private String storeReply;
    private String storeLastUpdatedDate;
    private boolean storeReplyEdited;

    // getter method
    public String getFormattedLastUpdatedDate() {
        // Converts yyyy-MM-dd HH:mm:ss into day, short month, year and 12-hour time, then
        // lower-cases the marker, so 14:05 shows as "02:05 pm". DateUtils returns non-matching
        // text, including "", unchanged.
        String formattedDate = DateUtils.convertDateFormat("yyyy-MM-dd HH:mm:ss", "dd MMM yyyy, hh:mm a", lastUpdatedDate);
        return formattedDate.replace("AM", "am").replace("PM", "pm");
    }

    public String getName() {
        return name;
    }

    public int getRating() {
        return rating;
    }

    public String getReview() {
        // Undoes Java escapes, so a stored backslash followed by n becomes a real line break; if
        // unescaping fails, the raw text is returned.
        return CommonUtilities.unescapeJavaString(review);
    }

    public String getReviewId() {
        return reviewId;
    }

    public String getStoreReply() {
        return CommonUtilities.unescapeJavaString(storeReply);
    }

    public String getFormattedStoreLastUpdatedDate() {
        // Uses the same conversion as the review timestamp, applied to the reply's timestamp.
        String formattedDate = DateUtils.convertDateFormat("yyyy-MM-dd HH:mm:ss", "dd MMM yyyy, hh:mm a", storeLastUpdatedDate);
        return formattedDate.replace("AM", "am").replace("PM", "pm");
    }

    public boolean isEdited() {
        return edited;
    }

    public String getPhoto() {
        return photo;
    }

    public boolean isStoreReplyEdited() {
        return storeReplyEdited;
    }

    // parse json
    public UserReview(JSONObject object) {

        try {
            reviewId = object.getString("review_id");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            reviewId = "";
        }

        try {
            photo = object.getString("photo");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            photo = "";
        }

        try {
            // Catches Exception rather than only JSONException, so a value that is not a whole
            // number, such as "4.5", gives 0 instead of breaking the constructor.
            rating = Integer.parseInt(object.getString("rating"));
        } catch (Exception ex) {
            Log.e(TAG, "exception", ex);
            rating = 0;
        }

        try {
            name = object.getString("name");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            name = "";
        }

        try {
            lastUpdatedDate = object.getString("last_updated_date");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            lastUpdatedDate = "";
        }

        try {
            review = object.getString("review");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            review = "";
        }

        try {
            // Only "Y", in any case, marks the review as edited; any other value or a missing key
            // gives false.
            if (object.getString("is_edited").equalsIgnoreCase("Y")) {
                edited = true;
            } else {
                edited = false;
            }
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            edited = false;
        }

        try {
            storeReply = object.getString("store_reply");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            storeReply = "";
        }

        try {
            storeLastUpdatedDate = object.getString("store_last_updated_date");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            storeLastUpdatedDate = "";
        }

        try {
            if (object.getString("store_reply_is_edited").equalsIgnoreCase("Y")) {
                storeReplyEdited = true;
            } else {
                storeReplyEdited = false;
            }
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            storeReplyEdited = false;
        }
    }
}
