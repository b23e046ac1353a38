/*
 * Models an app user, built either from explicit values or from a server JSON object. The JSON
 * constructor reads each field in its own try, so a missing key yields an empty string instead of
 * failing the whole object. It also accepts fallback key names for the name, mobile number and
 * image. getImageUrl turns the stored image value into a full URL, and loadImage hands that URL to
 * the shared Universal Image Loader, which must already be initialised.
 */
package com.ixririx.imerchant.Model;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.CommonUtilities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {

    private static final String TAG = User.class.getSimpleName();
    /**
     * Computed once, when the class first loads, from whatever base URL is set at that moment.
     */
    private static final String imageBaseUrl = CommonUtilities.getBaseUrl() + "/uploads/images/mobileuser/";

    private String userId;
    private String name;
    private String username;
    private String email;
    private String role;
    private String designation;
    private String storeId;
    private String mobileNo;
    private String userType;
    private String country;
    private String company;
    private String status;
    /**
     * May hold a bare file name, an http URL or an https URL; getImageUrl normalises it when read.
     */
    private String fullImageUrl;
    private String sessionToken;

    // constructor method
    public User(String userId, String name, String username, String email, String role, String designation, String storeId, String mobileNo, String userType, String country, String company, String status, String fullImageUrl, String sessionToken) {
        this.userId = userId;
        this.name = name;
        this.username = username;
        this.email = email;
        this.role = role;
        this.designation = designation;
        this.storeId = storeId;
        this.mobileNo = mobileNo;
        this.userType = userType;
        this.country = country;
        this.company = company;
        this.status = status;
        this.fullImageUrl = fullImageUrl;
        this.sessionToken = sessionToken;
    }

    // getter method
    public String getCompany() {
        return company;
    }

    public String getCountry() {
        return country;
    }

    public String getDesignation() {
        return designation;
    }

    public String getEmail() {
        return email;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        // An empty or null value is returned as is, so callers can test the result with
        // TextUtils.isEmpty.
        if (TextUtils.isEmpty(fullImageUrl)) {
            return fullImageUrl;
        } else if (!fullImageUrl.contains("http")) {
            // A value without "http" is treated as a file name in the server's user-image folder.
            // For example, "a.jpg" becomes the base URL followed by
            // "/uploads/images/mobileuser/a.jpg".
            return imageBaseUrl + fullImageUrl;
        } else if (fullImageUrl.contains("http") && !fullImageUrl.contains("https")) {
            // Only a leading "http:" is rewritten, and the field itself is changed, so later calls
            // return the https form. Text that contains "http" somewhere other than the start
            // passes through unchanged.
            fullImageUrl = fullImageUrl.replaceFirst("^http:", "https:");
        }
        return fullImageUrl;
    }

    public String getRole() {
        return role;
    }

    public String getStatus() {
        return status;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserType() {
        return userType;
    }

    public String getUsername() {
        return username;
    }

    public void loadImage(ImageView imageView) {
        // With no image URL, nothing is loaded and the ImageView keeps its current drawable. The
        // first getImageUrl call may already rewrite the field, so both calls return the same URL.
        if (!TextUtils.isEmpty(getImageUrl())) {
            ImageLoader.getInstance().displayImage(getImageUrl(), imageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Failure and cancellation both fall back to the round no-image drawable.
                    // Start and completion need no handling because the loader sets the bitmap
                    // itself.
                    imageView.setImageResource(R.drawable.ic_no_image_round);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    imageView.setImageResource(R.drawable.ic_no_image_round);
                }
            });
        }
    }

    // parse method
    public User(JSONObject object) {
        try {
            userId = object.getString("user_id");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            userId = "";
        }

        try {
            // Prefers "name" and falls back to "full_name"; if neither key exists, the name is
            // empty.
            if (object.has("name")) {
                name = object.getString("name");
            } else {
                name = object.getString("full_name");
            }
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            name = "";
        }

        try {
            username = object.getString("username");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            username = "";
        }

        try {
            email = object.getString("email");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            email = "";
        }

        try {
            role = object.getString("role");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            role = "";
        }

        try {
            designation = object.getString("designation");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            designation = "";
        }

        try {
            storeId = object.getString("store_id");

            // A value that reads as the text "null" becomes "0", while a missing key gives "".
            // Callers can therefore see either value.
            if (storeId.equalsIgnoreCase("null")) {
                storeId = "0";
            }
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            storeId = "";
        }

        try {
            // Prefers "mobile_no", then "mobile"; if neither exists, the number is empty.
            if (object.has("mobile_no")) {
                mobileNo = object.getString("mobile_no");
            } else {
                mobileNo = object.getString("mobile");
            }
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            mobileNo = "";
        }

        try {
            userType = object.getString("user_type");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            userType = "";
        }

        try {
            country = object.getString("country");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            country = "";
        }

        try {
            company = object.getString("company");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            company = "";
        }

        try {
            status = object.getString("status");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            status = "";
        }

        try {
            // Prefers "fullimage", then "thumb_url"; getImageUrl normalises the value later.
            if (object.has("fullimage")) {
                fullImageUrl = object.getString("fullimage");
            } else {
                fullImageUrl = object.getString("thumb_url");
            }
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            fullImageUrl = "";
        }

        try {
            // Without "sToken", the session token is an empty string rather than null.
            sessionToken = object.getString("sToken");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            sessionToken = "";
        }
    }
}
