/*
 * Converts between date text and Date values with SimpleDateFormat in English, so month names and
 * AM/PM do not follow the device language. Each helper catches parse and format errors and falls
 * back to the input text, the current time or an empty string instead of throwing.
 */
package com.ixririx.imerchant.Utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static final String TAG = "DateUtils";

    public static String convertDateFormat(String inputFormat, String outputFormat, String dateString) {

        String date;

        try {
            Date inputResult = new SimpleDateFormat(inputFormat, Locale.ENGLISH).parse(dateString);

            date = new SimpleDateFormat(outputFormat, Locale.ENGLISH).format(inputResult);
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
            // On a pattern mismatch, the original text is returned, so callers display raw text
            // rather than nothing.
            date = dateString;
        }

        return date;
    }

    public static Date parseDate(String dateFormat, String dateString) {

        // Starts as the current time, which is what comes back if parsing fails; a caller cannot
        // tell a failure from a date that is now.
        Date date = new Date();

        try {
            date = new SimpleDateFormat(dateFormat, Locale.ENGLISH).parse(dateString);
        } catch (Exception ex) {
            Log.e(TAG, "exception", ex);
        }

        return date;
    }

    public static String formatDate(String dateFormat, Date date) {
        try {
            return new SimpleDateFormat(dateFormat, Locale.ENGLISH).format(date);
        } catch (Exception ex) {
            Log.e(TAG, "exception", ex);
        }
        // A null date or a bad pattern gives an empty string.
        return "";
    }

    public static Date getCurrentDate() {
        Calendar cal = Calendar.getInstance();
        return cal.getTime();
    }

    public static String getCurrentDateFormatted(String dateFormat) {
        try {
            return new SimpleDateFormat(dateFormat, Locale.ENGLISH).format(getCurrentDate());
        } catch (Exception ex) {
            Log.e(TAG, "exception", ex);
        }
        return "";
    }

    public static int compareDates(Date date1, Date date2) {
        Log.d(TAG, "date 1: " + formatDate("dd MMM yyyy, hh:mm a", date1));
        Log.d(TAG, "date 2: " + formatDate("dd MMM yyyy, hh:mm a", date2));

        int result;

        // Returns 1, 0 or -1 for after, equal or before, compared to the millisecond. The logs
        // show only minutes, so dates that log the same can still differ. Both dates must be
        // non-null.
        if (date1.after(date2)) {
            result = 1;
        } else if (date1.equals(date2)) {
            result = 0;
        } else {
            result = -1;
        }

        Log.d(TAG, "date 1 compare with date 2: " + result);

        return result;
    }
}
