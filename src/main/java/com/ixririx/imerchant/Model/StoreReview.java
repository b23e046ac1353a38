/*
 * Holds a store's rating summary and its list of user reviews, built from one server JSON object.
 * The JSON constructor reads the five star counts and the overall rating from a nested array, then
 * builds one UserReview for each entry of a second array. Every step is guarded, so bad input
 * leaves the default values in place instead of throwing.
 */
package com.ixririx.imerchant.Model;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreReview implements Serializable {

    private static final String TAG = StoreReview.class.getSimpleName();

    /**
     * Kept as the text the server sent; it is turned into a number only when it is formatted.
     */
    private String overallRating;
    private int oneStarCount;
    private int twoStarCount;
    private int threeStarCount;
    private int fourStarCount;
    private int fiveStarCount;
    private ArrayList<UserReview> userReviews;

    public StoreReview() {
        overallRating = "0.0";
        oneStarCount = 0;
        twoStarCount = 0;
        threeStarCount = 0;
        fourStarCount = 0;
        fiveStarCount = 0;
        userReviews = new ArrayList<>();
    }

    // getter method
    public int getFiveStarCount() {
        return fiveStarCount;
    }

    public int getFourStarCount() {
        return fourStarCount;
    }

    public int getMaxCount() {
        // Returns the largest of the five star counts. For counts 3, 7, 7, 2, 1 (one to five
        // stars) the result is 7, and with no ratings it is 0.
        int maxCount = oneStarCount;

        if (twoStarCount >= maxCount) {
            maxCount = twoStarCount;
        }

        if (threeStarCount >= maxCount) {
            maxCount = threeStarCount;
        }

        if (fourStarCount >= maxCount) {
            maxCount = fourStarCount;
        }

        if (fiveStarCount >= maxCount) {
            maxCount = fiveStarCount;
        }
        return maxCount;
    }

    public int getOneStarCount() {
        return oneStarCount;
    }

    public String getFormattedOverallRating() {
        try {
            // Formats to one decimal, so "4" gives "4.0" and "3.67" gives "3.7". Text that is not
            // a number is returned unchanged. DecimalFormat follows the device locale here, so the
            // decimal separator can be a comma.
            double dOverallRating = Double.parseDouble(overallRating);
            DecimalFormat decimalFormat = new DecimalFormat("0.0");
            return decimalFormat.format(dOverallRating);
        } catch (Exception ex) {
            Log.e(TAG, "exception", ex);
        }
        return overallRating;
    }

    public int getThreeStarCount() {
        return threeStarCount;
    }

    public int getTwoStarCount() {
        return twoStarCount;
    }

    public ArrayList<UserReview> getUserReviews() {
        return userReviews;
    }

    // parse method
    public StoreReview(JSONObject object) {

        // reset values
        overallRating = "0.0";
        oneStarCount = 0;
        twoStarCount = 0;
        threeStarCount = 0;
        fourStarCount = 0;
        fiveStarCount = 0;
        // This constructor does not call the no-argument one, so these defaults are needed.
        // Without them, a missing or broken section would leave the rating and the list null.
        userReviews = new ArrayList<>();

        // 1. parse overall rating
        try {
            // The value is read as text, reparsed as a JSON array, and only its first element is
            // used. A missing key, empty text or the text "null" skips this section. An empty
            // array makes getJSONObject(0) throw; the outer catch handles it and every count stays
            // 0.
            if (object.has("OVERALL_RATING") && !TextUtils.isEmpty(object.getString("OVERALL_RATING")) && !object.getString("OVERALL_RATING").equalsIgnoreCase("null")) {
                JSONArray jsonArray = new JSONArray(object.getString("OVERALL_RATING"));
                JSONObject jsonObject = jsonArray.getJSONObject(0);

                try {
                    overallRating = jsonObject.getString("overall");
                } catch (Exception ex) {
                    Log.e(TAG, "exception", ex);
                }

                try {
                    // Each count has its own try. A missing or non-numeric field such as "abc"
                    // leaves only that count at 0, and the other counts are still read.
                    oneStarCount = Integer.parseInt(jsonObject.getString("one_star"));
                } catch (Exception ex) {
                    Log.e(TAG, "exception", ex);
                }

                try {
                    twoStarCount = Integer.parseInt(jsonObject.getString("two_star"));
                } catch (Exception ex) {
                    Log.e(TAG, "exception", ex);
                }

                try {
                    threeStarCount = Integer.parseInt(jsonObject.getString("three_star"));
                } catch (Exception ex) {
                    Log.e(TAG, "exception", ex);
                }

                try {
                    fourStarCount = Integer.parseInt(jsonObject.getString("four_star"));
                } catch (Exception ex) {
                    Log.e(TAG, "exception", ex);
                }

                try {
                    fiveStarCount = Integer.parseInt(jsonObject.getString("five_star"));
                } catch (Exception ex) {
                    Log.e(TAG, "exception", ex);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "exception", ex);
        }

        // 2. parse all reviews
        try {
            if (object.has("STORE_REVIEW") && !TextUtils.isEmpty(object.getString("STORE_REVIEW")) && !object.getString("STORE_REVIEW").equalsIgnoreCase("null")) {
                JSONArray jsonArray = new JSONArray(object.getString("STORE_REVIEW"));
                // If an element is not a JSON object, getJSONObject throws and the outer catch
                // ends the loop. Reviews added before that element are kept; later ones are
                // dropped.
                for (int x = 0; x < jsonArray.length(); x++) {
                    UserReview userReview = new UserReview(jsonArray.getJSONObject(x));
                    userReviews.add(userReview);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "exception", ex);
        }
    }
}
