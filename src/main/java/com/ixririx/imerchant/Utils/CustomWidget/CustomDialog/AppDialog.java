/*
 * Builds a non-cancelable two-button alert dialog from an inflated layout, with the title preset
 * to the app name and both buttons closing it by default. The constructor inflates and wires
 * everything once; callers then set the message and buttons before calling show. Construction and
 * the setters catch and log exceptions, so if inflation fails the view fields stay null and later
 * calls only log.
 */
package com.ixririx.imerchant.Utils.CustomWidget.CustomDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixririx.imerchant.R;

public class AppDialog {
    private static final String LOG_TAG = AppDialog.class.getSimpleName();
    private Context context;
    private TextView titleView, messageView;
    private Button okButton, cancelButton;
    private AlertDialog dialog;
    private boolean cancelable;

    public AppDialog(Context context) {
        this.context = context;
        // Must be set before initViews runs, because the builder copies the value when it creates
        // the dialog; changing the field afterwards does not affect the dialog.
        this.cancelable = false;
        initViews();
    }

    private void initViews() {
        try {
            View v = LayoutInflater.from(context).inflate(R.layout.dialog_common_two_buttons, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(v);
            builder.setCancelable(cancelable);

            LinearLayout layout = v.findViewById(R.id.layout_root);
            ImageView ivIcon = v.findViewById(R.id.iv_icon);
            titleView = v.findViewById(R.id.tv_title);
            messageView = v.findViewById(R.id.tv_msg);
            okButton = v.findViewById(R.id.btn_ok);
            cancelButton = v.findViewById(R.id.btn_cancel);

            dialog = builder.create();
            // A transparent window background leaves only the inflated layout's own background
            // visible around the content.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            titleView.setText(context.getResources().getString(R.string.app_name));

            // One shared listener, so either button closes the dialog until a caller replaces it.
            View.OnClickListener clicker = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            };

            okButton.setOnClickListener(clicker);
            cancelButton.setOnClickListener(clicker);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Null or empty text keeps the current label, and a null listener keeps the default close
     * action. A non-null listener replaces that action entirely, so it must call dismiss itself if
     * the dialog should close.
     */
    public void setPositiveButton(String text, View.OnClickListener listener) {
        try {
            if (!TextUtils.isEmpty(text)) {
                okButton.setText(text);
            }

            if (listener != null) {
                okButton.setOnClickListener(listener);
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    public void setMessage(String msg) {
        try {
            messageView.setText(msg);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Follows the same rules as setPositiveButton, applied to the cancel button.
     */
    public void setNegativeButton(String text, View.OnClickListener listener) {
        try {
            if (!TextUtils.isEmpty(text)) {
                cancelButton.setText(text);
            }

            if (listener != null) {
                cancelButton.setOnClickListener(listener);
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    public void show() {
        // Repeated calls do nothing while the dialog is visible, and nothing happens if
        // construction failed and left dialog null.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        // Only dismisses a visible dialog, so calling this twice or before show does nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void logException(Exception e) {
        Log.e(LOG_TAG, "exception", e);
    }

}
