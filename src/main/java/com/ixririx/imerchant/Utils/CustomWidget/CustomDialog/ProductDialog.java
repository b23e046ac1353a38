/*
 * Shows a product's image, name, price and description in a cancelable popup that also closes when
 * its own content is tapped. The constructor inflates the layout and creates the dialog once.
 * Callers then fill it through the setters and call show. The text setters treat empty input and
 * the literal text "null" as missing, showing a dash for the name and hiding the description and
 * price views.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.GlideApp;

public class ProductDialog {
    private static final String LOG_TAG = ProductDialog.class.getSimpleName();
    private Context context;
    private TextView nameView, descriptionView, priceView;
    private ImageView productImage;
    private AlertDialog dialog;
    private boolean cancelable;
    private ConstraintLayout layoutRoot;

    public ProductDialog(Context context) {
        this.context = context;
        // Assigned before initViews, because the builder copies it when the dialog is created;
        // this lets back press and outside touches close the dialog.
        this.cancelable = true;
        initViews();
    }

    private void initViews() {
        try {
            View v = LayoutInflater.from(context).inflate(R.layout.dialog_product, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(v);
            builder.setCancelable(cancelable);

            layoutRoot = v.findViewById(R.id.layout_root);
            productImage = v.findViewById(R.id.iv_product);
            nameView = v.findViewById(R.id.tv_name);
            priceView = v.findViewById(R.id.tv_price);
            descriptionView = v.findViewById(R.id.tv_description);

            dialog = builder.create();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Tapping the content itself closes the dialog, in addition to the area outside it.
            layoutRoot.setOnClickListener((view)-> dismiss());
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Glide loads the image asynchronously into productImage and shows the placeholder drawable
     * while the request is pending.
     */
    public void loadImage(String url){
        try {
            GlideApp.with(context).load(url)
                    .placeholder(R.drawable.ic_product_name)
                    .into(productImage);
        } catch (Exception e) {
            logException(e);
        }
    }

    public void setName(String name){
        // The literal "null" is matched in any case, so "NULL" and "Null" also produce the dash.
        if (!TextUtils.isEmpty(name) && !name.equalsIgnoreCase("null")) {
            nameView.setText(name);
        } else {
            nameView.setText("-");
        }
    }

    public void setDescription(String description) {
        try {
            // Missing text hides the view entirely instead of leaving an empty line.
            if (!TextUtils.isEmpty(description) && !description.equalsIgnoreCase("null")) {
                descriptionView.setText(description);
                descriptionView.setVisibility(View.VISIBLE);
            } else {
                descriptionView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "exception", e);
        }
    }

    public void setPrice(String price) {
        try {
            if (!TextUtils.isEmpty(price) && !price.equalsIgnoreCase("null")) {
                // The price is parsed only to test for zero; the displayed text is the raw input
                // with an "RM " prefix. For example, "12.5" shows "RM 12.5", while "0.00" parses
                // to 0 and hides the view.
                if (Double.parseDouble(price) == 0) {
                    priceView.setVisibility(View.GONE);
                } else {
                    priceView.setText("RM " + price);
                    priceView.setVisibility(View.VISIBLE);
                }
            } else {
                priceView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Unparseable input such as "abc" makes parseDouble throw NumberFormatException, which
            // lands here and hides the price.
            logException(e);
            priceView.setVisibility(View.GONE);
        }
    }

    public void show() {
        // Nothing happens while the dialog is already visible, or if construction failed and left
        // dialog null.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void logException(Exception e) {
        Log.e(LOG_TAG, "exception", e);
    }

}
