/*
 * Result callback for the picker that StoreFromHourClickListener opens; it writes into that
 * listener's BusinessHour and field.
 */
package com.ixririx.imerchant.Fragment;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.ixririx.imerchant.Utils.DateUtils;

class StoreFromHourTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final StoreFromHourClickListener listener;

    StoreFromHourTimeSetListener(StoreFromHourClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Minutes are padded to two digits, so hour 14 and minute 5 give "14:05:00".
        String strHour;
        // The minute == 0 branch yields the same text the next branch would. In that next branch
        // the literal 0 concatenates as "0", so minute 5 becomes "05". Hours stay unpadded in
        // 0–23, so 0:30 is stored as "0:30:00".
        if (minute == 0) {
            strHour = hourOfDay + ":" + "00" + ":00";
        } else if (minute < 10) {
            strHour = hourOfDay + ":" + 0 + minute + ":00";
        } else {
            strHour = hourOfDay + ":" + minute + ":00";
        }
        // The stored value is re-read and reformatted to hh:mm a for display.
        this.listener.hour.setFromHours(strHour);
        this.listener.text.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", this.listener.hour.getFromHours()));
    }
}
