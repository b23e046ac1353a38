/*
 * Picker callback for StoreToHourFocusListener; it updates the closing time and the field held by
 * that listener.
 */
package com.ixririx.imerchant.Fragment;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.ixririx.imerchant.Utils.DateUtils;

class StoreToHourFocusTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final StoreToHourFocusListener listener;

    StoreToHourFocusTimeSetListener(StoreToHourFocusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Minutes are padded to two digits, so hour 21 and minute 7 give "21:07:00".
        String strHour;
        // hourOfDay comes in 0–23 and unpadded. The minute gets a leading "0" below 10, appended
        // as text since the left side is already a String. For example, 0:00 gives "0:00:00".
        if (minute == 0) {
            strHour = hourOfDay + ":" + "00" + ":00";
        } else if (minute < 10) {
            strHour = hourOfDay + ":" + 0 + minute + ":00";
        } else {
            strHour = hourOfDay + ":" + minute + ":00";
        }
        // Stored as the closing time, then read back and reformatted to hh:mm a.
        this.listener.hour.setToHours(strHour);
        this.listener.text.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", this.listener.hour.getToHours()));
    }
}
