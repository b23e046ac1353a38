/*
 * Holds a carousel ad, either read from a JSON object with "Ad_"-prefixed keys or created locally
 * from a bare id. Each string key read in the JSON constructor falls back to "" when missing.
 * getStartDateTime and getEndDateTime join a date and a time with a space and parse the result
 * with DateUtils using a "yyyy-MM-dd HH:mm" pattern.
 */
package com.ixririx.imerchant.Model;

import android.util.Log;

import com.ixririx.imerchant.Utils.DateUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CarouselAd implements Serializable{

    private static final String TAG = CarouselAd.class.getSimpleName();

    /**
     * Only the local-ad constructor sets this; ads parsed from JSON keep the default 0.
     */
    private int adId;
    private String link;
    private String startDate;
    private String endDate;
    private String startTime;
    private String endTime;
    private String landingUrl;

    //true for ads created locally rather than parsed from JSON
    private boolean isLocal = false;

    //constructor for local ads
    public CarouselAd(int id){
        this.adId = id;
        isLocal = true;
    }

    public CarouselAd(JSONObject jsonObject) {

        try {
            String id = jsonObject.getString("Ad_id");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }

        try {
            String name = jsonObject.getString("Ad_name");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }

        try {
            link = jsonObject.getString("Ad_link");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            link = "";
        }

        try {
            startDate = jsonObject.getString("Ad_start_date");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            startDate = "";
        }

        try {
            endDate = jsonObject.getString("Ad_end_date");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            endDate = "";
        }

        try {
            startTime = jsonObject.getString("Ad_start_time");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            startTime = "";
        }

        try {
            endTime = jsonObject.getString("Ad_end_time");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            endTime = "";
        }

        try {
            landingUrl = jsonObject.getString("Ad_landing_url");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            landingUrl = "";
        }

        try {
            boolean published = jsonObject.getString("Ad_published").equals("Y");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }

    }

    public String getEndDate() {
        return endDate;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public String getLink() {
        return link;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getStartTime() {
        return startTime;
    }

    public int getAdId() {
        return adId;
    }

    /**
     * Joins the end date and end time with a single space to match the pattern, then logs the
     * parsed value with toString on every call.
     */
    public Date getEndDateTime() {
        String dateTimeString = getEndDate() + " " + getEndTime();
        Date endDateTime = DateUtils.parseDate("yyyy-MM-dd HH:mm", dateTimeString);
        Log.d(TAG, endDateTime.toString());
        return endDateTime;
    }

    /**
     * Builds the start moment the same way as getEndDateTime, from the start date and start time.
     */
    public Date getStartDateTime() {
        String dateTimeString = getStartDate() + " " + getStartTime();
        Date startDateTime = DateUtils.parseDate("yyyy-MM-dd HH:mm", dateTimeString);
        Log.d(TAG, startDateTime.toString());
        return startDateTime;
    }

    public boolean isLocal() {
        return isLocal;
    }
}
