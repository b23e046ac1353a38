/*
 * Handles the closing time chosen in the dialog that ToHourClickListener opens. It writes that
 * time into the listener's BusinessHour as to-hours and refreshes its EditText with the 12-hour
 * form.
 */
package com.ixririx.imerchant.Fragment;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.ixririx.imerchant.Utils.DateUtils;

class ToHourTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final ToHourClickListener listener;

    ToHourTimeSetListener(ToHourClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        String this_Time;
        // Only minutes are zero-padded: 22 and 0 give 22:00:00, and 6 and 3 give 6:03:00.
        if (minute == 0) {
            this_Time = hour + ":" + "00:00";
        } else if (minute < 10) {
            this_Time = hour + ":0" + minute + ":00";
        } else {
            this_Time = hour + ":" + minute + ":00";
        }

        this.listener.hour.setToHours(this_Time);
        this.listener.text.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", this.listener.hour.getToHours()));
    }
}
