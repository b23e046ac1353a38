/*
 * One instance per business-hour row, holding the fragment, the row's BusinessHour and its
 * closing-time field. A tap builds a TimePickerDialog seeded from getToHours and gives it a
 * StoreToHourTimeSetListener that wraps this listener. Through that listener the chosen time
 * reaches setToHours and the field. getResources() is called on the fragment, so the fragment must
 * be attached when the tap comes.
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

/**
 * Opens a 12-hour time picker for the closing time of one BusinessHour. The choice is written back
 * by StoreToHourTimeSetListener.
 */
class StoreToHourClickListener implements View.OnClickListener {
    final ManageStoreFragment fragment;
    final BusinessHour hour;
    final EditText text;

    StoreToHourClickListener(ManageStoreFragment fragment, BusinessHour hour, EditText text) {
        this.fragment = fragment;
        this.hour = hour;
        this.text = text;
    }

    @Override
    public void onClick(View view) {
        // Skipped entirely when ClickUtils.isFastClick(1000) is true, so a rapid second tap opens
        // no extra picker.
        if (!ClickUtils.isFastClick(1000)) {
            // With no closing time set, the picker starts at 22:00. Otherwise it takes the
            // Calendar.HOUR_OF_DAY and MINUTE of the parsed value.
            int beginHours = 22;
            int beginMinutes = 0;
            final Calendar c = Calendar.getInstance();
            if (!TextUtils.isEmpty(this.hour.getToHours())) {
                // For example, "23:15:00" seeds the dialog at hour 23, minute 15.
                c.setTime(DateUtils.parseDate("HH:mm:ss", this.hour.getToHours()));
                beginHours = c.get(Calendar.HOUR_OF_DAY);
                beginMinutes = c.get(Calendar.MINUTE);
            }
            TimePickerDialog mTimePicker = new TimePickerDialog(this.fragment.getActivity(), new StoreToHourTimeSetListener(this), beginHours, beginMinutes, false);
            mTimePicker.setTitle(this.fragment.getResources().getString(R.string.txt_select_time));
            mTimePicker.show();
        }
    }
}
