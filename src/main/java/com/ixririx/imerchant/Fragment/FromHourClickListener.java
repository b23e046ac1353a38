/*
 * Lets the user pick an opening time by tapping a field. onClick opens a 12-hour TimePickerDialog
 * seeded from the BusinessHour's from-hours. FromHourTimeSetListener keeps a reference to this
 * listener and writes the chosen time back into the same BusinessHour and EditText. The fragment,
 * hour and text fields are the state it reads through that reference.
 */
package com.ixririx.imerchant.Fragment;

import android.app.TimePickerDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.ixririx.imerchant.Model.BusinessHour;
import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.ClickUtils;
import com.ixririx.imerchant.Utils.DateUtils;

import java.util.Calendar;

class FromHourClickListener implements View.OnClickListener {
    final BranchDetailsFragment fragment;
    final BusinessHour hour;
    final EditText text;

    FromHourClickListener(BranchDetailsFragment fragment, BusinessHour hour, EditText text) {
        this.fragment = fragment;
        this.hour = hour;
        this.text = text;
    }

    @Override
    public void onClick(View v) {
        // The dialog opens only when ClickUtils.isFastClick(1000L) returns false, so a tap
        // rejected by that check shows nothing.
        if (!ClickUtils.isFastClick(1000L)) {
        	int hour;
			int minute;
            Calendar mcurrentTime = Calendar.getInstance();
            if (TextUtils.isEmpty(this.hour.getFromHours())) {
                // default opening time
                hour = 9;
                minute = 0;
            } else {
                // Stored times must match HH:mm:ss, and only hour-of-day and minute are read back,
                // so any seconds are dropped.
                mcurrentTime.setTime(DateUtils.parseDate("HH:mm:ss", this.hour.getFromHours()));
                // "18:30:00" opens at 18:30.
                hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                minute = mcurrentTime.get(Calendar.MINUTE);
            }
            // Passing false selects the 12-hour picker, and the set-listener receives this
            // listener so it can reach hour and text.
            TimePickerDialog mTimePicker = new TimePickerDialog(this.fragment.getActivity(), new FromHourTimeSetListener(this), hour, minute, false);
            mTimePicker.setTitle(this.fragment.getResources().getString(R.string.txt_select_time));
            mTimePicker.show();
        }
    }
}
