/*
 * Holds a store cover photo read from JSON and can show it in an ImageView through Universal Image
 * Loader. Relative photo paths are resolved against the store "morephoto" upload folder, and a
 * failed load leaves a light grey fill.
 */
package com.ixririx.imerchant.Model;

import android.graphics.Bitmap;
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

public class CoverPhoto implements Serializable {

    private static final String TAG = CoverPhoto.class.getSimpleName();
    /**
     * Built once, when the class loads, from the configured base URL.
     */
    private static final String imageBaseUrl = CommonUtilities.getBaseUrl() + "/uploads/images/store/morephoto/";
    private String photoId;
    private String photoUrl;

    public CoverPhoto(JSONObject jsonObject) {
        try {
            photoId = jsonObject.getString("photo_id");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            photoId = "";
        }

        try {
            photoUrl = jsonObject.getString("photo_url");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            photoUrl = "";
        }

        try {
            String storeId = jsonObject.getString("store_id");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }

    }

    public String getPhotoId() {
        return photoId;
    }

    /**
     * Any value containing "http" is returned as-is; otherwise "p1.jpg" becomes the base URL plus
     * "/uploads/images/store/morephoto/p1.jpg". A missing key gives "", which resolves to the bare
     * folder URL.
     */
    public String getPhotoUrl() {
        if(photoUrl.contains("http")){
            return photoUrl;
        } else {
            return imageBaseUrl + photoUrl;
        }
    }

    /**
     * Uses the shared ImageLoader singleton, which the library requires to be configured before
     * displayImage is called. Only the failure callback does anything.
     */
    public void loadImage(final ImageView imageView){
        ImageLoader.getInstance().displayImage(getPhotoUrl(), imageView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Replaces the failed image with the light grey colour resource; any exception
                // thrown while doing so is only logged.
                try {
                    imageView.setImageResource(R.color.colorLightGrey);
                } catch (Exception e){
                    Log.e(TAG, "exception", e);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }
}
