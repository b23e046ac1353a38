/*
 * Opens a 12-hour TimePickerDialog for the opening time when the field gains focus. The picker
 * starts at the BusinessHour's from-hours, or at 9:00 when none is set.
 * FromHourFocusTimeSetListener reads the hour and text fields back through its reference to this
 * listener, then stores and shows the picked time.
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

class FromHourFocusListener implements View.OnFocusChangeListener {
    final BranchDetailsFragment fragment;
    final BusinessHour hour;
    final EditText text;

    FromHourFocusListener(BranchDetailsFragment fragment, BusinessHour hour, EditText text) {
        this.fragment = fragment;
        this.hour = hour;
        this.text = text;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus does nothing, and gaining focus opens the picker only when
        // ClickUtils.isFastClick(1000L) returns false.
        if (hasFocus && !ClickUtils.isFastClick(1000L)) {
        	int hour;
			int minute;
            Calendar mcurrentTime = Calendar.getInstance();
            if (TextUtils.isEmpty(this.hour.getFromHours())) {
                // default opening time
                hour = 9;
                minute = 0;
            } else {
                // A stored 07:05:00 seeds the picker at hour 7, minute 5; seconds are not read.
                mcurrentTime.setTime(DateUtils.parseDate("HH:mm:ss", this.hour.getFromHours()));
                hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                minute = mcurrentTime.get(Calendar.MINUTE);
            }
            TimePickerDialog mTimePicker = new TimePickerDialog(this.fragment.getActivity(), new FromHourFocusTimeSetListener(this), hour, minute, false);
            mTimePicker.setTitle(this.fragment.getResources().getString(R.string.txt_select_time));
            mTimePicker.show();
        }
    }
}
