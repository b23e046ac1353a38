/*
 * On submit, the typed e-mail is trimmed and checked for emptiness, then format, then connection,
 * all on the UI thread, and only then is a forgotPasswordTask started. The task shows the loading
 * indicator and sends the request off the UI thread. It keeps the outcome in its own success and
 * message fields. Back on the UI thread it hides the indicator and either closes the screen or
 * shows a dialog. Views are bound once in onCreate, before the listeners that use them are set.
 */
package com.ixririx.imerchant.Activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.NetworkUtils;
import com.ixririx.imerchant.Utils.ValidationUtils;
import com.ixririx.imerchant.Utils.WebServiceUtils.RequestParams;
import com.ixririx.imerchant.Utils.WebServiceUtils.WebService;

import java.util.HashMap;

/**
 * Opened from the login screen. Asks for the login e-mail and sends the server's password reset
 * request for it (action "forgotPassword" on /rest/login.php). The server's message is shown; after
 * a success its button closes this screen.
 */
public class ForgotPasswordActivity extends AppCompatActivity {

    public static final String TAG = ForgotPasswordActivity.class.getSimpleName();
    /**
     * Sent as sAction; each task copies it into its own final field when it is created.
     */
    private String action = "forgotPassword";

    // View
    private LinearLayout rootLayout;
    private ImageButton backButton;
    private EditText emailEdit;
    private Button submitButton;

    /**
     * The header back button calls this too, so both ways out simply finish the activity.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        bindViews();
        setListeners();
    }

    /**
     * A new instance is needed for every request, since an AsyncTask can be executed only once.
     * The fields set in doInBackground are read in onPostExecute, which the framework runs
     * afterwards on the UI thread.
     */
    private class forgotPasswordTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService(ForgotPasswordActivity.this);

        private final String action = ForgotPasswordActivity.this.action;
        private final String email;
        /**
         * Boolean.parseBoolean is true only for "true" in any letter case, so "1", "yes" or
         * "false" all count as failure.
         */
        private boolean success;
        private String message;

        forgotPasswordTask(String email) {
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Paired with dismissLoading in onPostExecute, which always runs after doInBackground
            // returns normally.
            CommonUtilities.showLoading(ForgotPasswordActivity.this);
        }

        @Override
        protected Void doInBackground(Void... arg) {
            RequestParams requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("email", email);

            // A blocking network call, which is why it runs here and not on the UI thread.
            HashMap<String, Object> response = webService.fetchEndpoint("/rest/login.php", requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            // The server's "message" comes back as data on success and as error otherwise.
            Object text = success ? response.get("data") : response.get("error");
            message = text == null ? "" : text.toString();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissLoading();

            // Success without a message finishes at once, and success with one shows it with
            // finishActivity true. Failure shows the server error, or the try-again text when that
            // is empty, and keeps the screen open.
            if (success) {
                if (TextUtils.isEmpty(message)) {
                    finish();
                } else {
                    CommonUtilities.showErrorDialog(ForgotPasswordActivity.this, message, true);
                }
            } else {
                if (TextUtils.isEmpty(message)) {
                    message = getResources().getString(R.string.txt_fail_try_again);
                }
                CommonUtilities.showErrorDialog(ForgotPasswordActivity.this, message, false);
            }
        }
    }

    private void setListeners() {
        CommonUtilities.setupHideKeyboardOnTouch(ForgotPasswordActivity.this, rootLayout);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the last error first, so a corrected address shows no stale message.
                emailEdit.setError(null);

                String email = emailEdit.getText().toString().trim();

                if (TextUtils.isEmpty(email)) {
                    emailEdit.setError(getResources().getString(R.string.txt_please_enter_email_address));
                    emailEdit.requestFocus();
                } else if (!ValidationUtils.isValidEmail(email)) {
                    emailEdit.setError(getResources().getString(R.string.txt_invalid_email));
                    emailEdit.requestFocus();
                } else if (NetworkUtils.isNetworkAvailable(ForgotPasswordActivity.this, true, false)) {
                    new forgotPasswordTask(email).execute();
                }
            }
        });
    }

    /**
     * Must run after setContentView and before setListeners, which uses these views.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.ll_root);
        backButton = findViewById(R.id.ib_back);
        emailEdit = findViewById(R.id.edt_email);
        submitButton = findViewById(R.id.btn_submit);
    }
}
