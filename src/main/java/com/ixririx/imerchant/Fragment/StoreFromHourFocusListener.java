/*
 * Holds the same three references as the click listener, built for one row. Gaining focus seeds a
 * TimePickerDialog from the row's opening time and passes this listener to
 * StoreFromHourFocusTimeSetListener. That listener writes the picked time into the BusinessHour
 * and this listener's EditText. Because it fires on focus rather than on a tap, moving focus into
 * the field opens the picker as well.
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
 * Same picker as StoreFromHourClickListener, but it opens when the field gains focus. Losing focus
 * does nothing.
 */
class StoreFromHourFocusListener implements View.OnFocusChangeListener {
    final ManageStoreFragment fragment;
    final BusinessHour hour;
    final EditText text;

    StoreFromHourFocusListener(ManageStoreFragment fragment, BusinessHour hour, EditText text) {
        this.fragment = fragment;
        this.hour = hour;
        this.text = text;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Focus loss falls through, and a focus gain that ClickUtils.isFastClick(1000) reports as
        // fast also opens nothing.
        if (hasFocus && !ClickUtils.isFastClick(1000)) {
            // Defaults to 9:00 when no opening time is set.
            int beginHours = 9;
            int beginMinutes = 0;
            final Calendar c = Calendar.getInstance();
            if (!TextUtils.isEmpty(this.hour.getFromHours())) {
                // HOUR_OF_DAY runs 0–23, so "18:45:00" seeds hour 18, minute 45.
                c.setTime(DateUtils.parseDate("HH:mm:ss", this.hour.getFromHours()));
                beginHours = c.get(Calendar.HOUR_OF_DAY);
                beginMinutes = c.get(Calendar.MINUTE);
            }
            // false selects the 12-hour picker layout, matching the hh:mm a text.
            TimePickerDialog mTimePicker = new TimePickerDialog(this.fragment.getActivity(), new StoreFromHourFocusTimeSetListener(this), beginHours, beginMinutes, false);
            mTimePicker.setTitle(this.fragment.getResources().getString(R.string.txt_select_time));
            mTimePicker.show();
        }
    }
}
