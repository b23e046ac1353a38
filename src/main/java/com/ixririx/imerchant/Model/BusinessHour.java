/*
 * Parses an opening-hours row from JSON, accepting two spellings of each time key, and turns its
 * day string into display text. getDayList splits the stored string on commas as-is. formatDays
 * instead searches it for English day names and builds localized text in a fixed Monday-to-Sunday
 * order, or uses the Everyday wording.
 */
package com.ixririx.imerchant.Model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import com.ixririx.imerchant.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One opening-hours row: a comma-separated day string plus from/to times as text. It can also
 * carry the EditText views that edit it; neither constructor sets them, and they are not
 * serialized.
 */
public class BusinessHour implements Serializable {

    private static final String TAG = BusinessHour.class.getSimpleName();


    /**
     * Transient, so these are null after deserialization and must be set again before use.
     */
    private transient EditText daysField;
    private transient EditText fromHoursField;
    private transient EditText toHoursField;

    /**
     * Matched by formatDays against English day names such as "Monday", and split on commas by
     * getDayList.
     */
    private String days;
    private String fromHours;
    private String toHours;

    public BusinessHour(){
    }

    public BusinessHour(JSONObject jsonObject) {


        try{
            String id = jsonObject.getString("id");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }

        try{
            days = jsonObject.getString("days");
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            days = "";
        }

        try{
            // Prefers "hours_from" when present, otherwise reads "fromHours". If neither key
            // exists, getString throws and the time becomes "".
            if(jsonObject.has("hours_from")){
                fromHours = jsonObject.getString("hours_from");
            } else {
                fromHours = jsonObject.getString("fromHours");
            }
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            fromHours = "";
        }

        try{
            // Same fallback as the start time: "hours_to" first, then "toHours", else "".
            if(jsonObject.has("hours_to")){
                toHours = jsonObject.getString("hours_to");
            } else {
                toHours = jsonObject.getString("toHours");
            }
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
            toHours = "";
        }

    }


    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public String getFromHours() {
        return fromHours;
    }

    public void setFromHours(String fromHours) {
        this.fromHours = fromHours;
    }

    public String getToHours() {
        return toHours;
    }

    public void setToHours(String toHours) {
        this.toHours = toHours;
    }

    public EditText getDaysField() {
        return daysField;
    }

    public void setDaysField(EditText daysField) {
        this.daysField = daysField;
    }

    public EditText getFromHoursField() {
        return fromHoursField;
    }

    public void setFromHoursField(EditText fromHoursField) {
        this.fromHoursField = fromHoursField;
    }

    public EditText getToHoursField() {
        return toHoursField;
    }

    public void setToHoursField(EditText toHoursField) {
        this.toHoursField = toHoursField;
    }

    /**
     * Splits on bare commas without trimming, so "Monday, Tuesday" gives "Monday" and " Tuesday".
     * An empty or null string returns a new modifiable ArrayList, but a split result comes from
     * Arrays.asList, which is fixed-size: add or remove on it throws
     * UnsupportedOperationException.
     */
    public List<String> getDayList(){
        if(TextUtils.isEmpty(days)){
            return new ArrayList<>();
        }

        return Arrays.asList(days.split(","));
    }

    /**
     * Resolves all eight localized day strings up front, then builds the result from substring
     * matches on the stored days.
     */
    public String formatDays(Context context, boolean everyday) {
        List<String> dayList = new ArrayList<>();
        String txtMonday = context.getResources().getString(R.string.txt_monday);
        String txtTuesday = context.getResources().getString(R.string.txt_tuesday);
        String txtWednesday = context.getResources().getString(R.string.txt_wednesday);
        String txtThursday = context.getResources().getString(R.string.txt_thursday);
        String txtFriday = context.getResources().getString(R.string.txt_friday);
        String txtSaturday = context.getResources().getString(R.string.txt_saturday);
        String txtSunday = context.getResources().getString(R.string.txt_sunday);
        String txtEveryday = context.getResources().getString(R.string.txt_everyday);
        String finalString = "";

        // When the stored text contains "Everyday", the flag chooses between the localized
        // everyday word (true) and the stored text returned untranslated (false).
        if (!(days.contains("Everyday") || days.contains("Everydays"))) {

            // Matching uses contains, so input order and repeats do not matter:
            // "Sunday,Monday,Monday" yields the localized Monday and Sunday, in that order, each
            // once.
            if(days.contains("Monday")){
                dayList.add(txtMonday);
            }

            if(days.contains("Tuesday")){
                dayList.add(txtTuesday);
            }

            if(days.contains("Wednesday")){
                dayList.add(txtWednesday);
            }

            if(days.contains("Thursday")){
                dayList.add(txtThursday);
            }

            if(days.contains("Friday")){
                dayList.add(txtFriday);
            }

            if(days.contains("Saturday")){
                dayList.add(txtSaturday);
            }

            if(days.contains("Sunday")){
                dayList.add(txtSunday);
            }

            // Joins with ", " and adds no separator after the last item; when no day name matched,
            // the result stays "".
            for (int i = 0; i < dayList.size(); i++) {
                if (i == dayList.size()-1) {
                    finalString += (dayList.get(i));
                } else {
                    finalString += (dayList.get(i) + ", ");
                }
            }
        }else {
            if(everyday) {
                finalString = txtEveryday;
            }
            else {
                finalString = days;
            }
        }

        return finalString;
    }
}
