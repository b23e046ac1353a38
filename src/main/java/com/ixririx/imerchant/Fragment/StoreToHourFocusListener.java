/*
 * Same fields as the click variant, for one row. On focus gain it seeds a TimePickerDialog from
 * the closing time and gives it a StoreToHourFocusTimeSetListener built on this listener. That
 * listener stores the picked time with setToHours and shows it in this listener's EditText. Since
 * focus and not a tap triggers it, moving into the field without touching it also opens the
 * picker.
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
 * Focus variant of StoreToHourClickListener. It opens the closing-time picker only when the field
 * gains focus.
 */
class StoreToHourFocusListener implements View.OnFocusChangeListener {
    final ManageStoreFragment fragment;
    final BusinessHour hour;
    final EditText text;

    StoreToHourFocusListener(ManageStoreFragment fragment, BusinessHour hour, EditText text) {
        this.fragment = fragment;
        this.hour = hour;
        this.text = text;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Loss of focus opens nothing, and neither does a focus gain that
        // ClickUtils.isFastClick(1000) reports as fast.
        if (hasFocus && !ClickUtils.isFastClick(1000)) {
            // Defaults to 22:00 when no closing time is set.
            int beginHours = 22;
            int beginMinutes = 0;
            final Calendar c = Calendar.getInstance();
            if (!TextUtils.isEmpty(this.hour.getToHours())) {
                // For example, "02:00:00" seeds hour 2, minute 0, while the default with no
                // closing time is 22.
                c.setTime(DateUtils.parseDate("HH:mm:ss", this.hour.getToHours()));
                beginHours = c.get(Calendar.HOUR_OF_DAY);
                beginMinutes = c.get(Calendar.MINUTE);
            }
            // false selects the 12-hour picker layout, matching the hh:mm a text.
            TimePickerDialog mTimePicker = new TimePickerDialog(this.fragment.getActivity(), new StoreToHourFocusTimeSetListener(this), beginHours, beginMinutes, false);
            mTimePicker.setTitle(this.fragment.getResources().getString(R.string.txt_select_time));
            mTimePicker.show();
        }
    }
}
