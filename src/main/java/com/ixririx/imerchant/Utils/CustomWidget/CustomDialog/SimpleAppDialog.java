/*
 * Builds a non-cancelable single-button message dialog from an inflated layout. Its button closes
 * the dialog until a caller supplies another listener. The title view keeps whatever text the
 * layout gives it. Construction and the setters log exceptions instead of throwing, so a failed
 * inflation turns later calls into logged no-ops, and show does nothing.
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

public class SimpleAppDialog {
    private static final String LOG_TAG = SimpleAppDialog.class.getSimpleName();
    private Context context;
    private TextView messageView;
    private Button okButton;
    private AlertDialog dialog;
    private boolean cancelable;

    public SimpleAppDialog(Context context) {
        this.context = context;
        // Must be set before initViews, since the builder copies it when creating the dialog; back
        // press and outside touches therefore cannot close it.
        this.cancelable = false;
        initViews();
    }

    private void initViews() {
        try {
            View v = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(v);
            builder.setCancelable(cancelable);

            LinearLayout layout = v.findViewById(R.id.layout_root);
            ImageView ivIcon = v.findViewById(R.id.iv_icon);
            TextView titleView = v.findViewById(R.id.tv_title);
            messageView = v.findViewById(R.id.tv_msg);
            okButton = v.findViewById(R.id.btn_ok);

            dialog = builder.create();
            // A transparent window background leaves only the layout's own background visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // The default action only closes the dialog; setPositiveButton can replace it.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            logException(e);
        }
    }

    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Any exception, such as messageView being null after a failed inflation, is logged rather
     * than thrown.
     */
    public void setMessage(String msg) {
        try {
            messageView.setText(msg);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Null or empty text keeps the current label. A non-null listener fully replaces the close
     * action, so it must dismiss the dialog itself when needed.
     */
    public void setPositiveButton(String text, View.OnClickListener okClickListener) {
        try {
            if (!TextUtils.isEmpty(text)) {
                okButton.setText(text);
            }

            if (okClickListener != null) {
                okButton.setOnClickListener(okClickListener);
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    public void dismiss() {
        // Only acts on a visible dialog, so calling it twice or before show does nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void logException(Exception e) {
        Log.e(LOG_TAG, "exception", e);
    }

}
