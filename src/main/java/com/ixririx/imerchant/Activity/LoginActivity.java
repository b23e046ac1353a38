/*
 * Runs the login screen. A click on the login button validates the email and password fields,
 * checks the network and starts a background task. The task posts the credentials to the login
 * endpoint and builds a User from the first entry of the returned data array. Back on the UI
 * thread, a success saves the session and credentials and opens the main screen, and any failure
 * shows an error dialog. The task and the activity share the response, data, success and
 * requestParams fields. On creation, stored credentials prefill the form.
 */
package com.ixririx.imerchant.Activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixririx.imerchant.Model.User;
import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.NetworkUtils;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.LoginManager;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SessionManager;
import com.ixririx.imerchant.Utils.ValidationUtils;
import com.ixririx.imerchant.Utils.WebServiceUtils.RequestParams;
import com.ixririx.imerchant.Utils.WebServiceUtils.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    public static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Sent as the sAction parameter. Each loginTask copies this value when it is constructed.
     */
    private String action = "login";
    private RequestParams requestParams = new RequestParams();
    private HashMap<String, Object> response;
    private JSONArray data;
    /**
     * Written in doInBackground and read in onPostExecute. A JSON parse failure resets it to
     * false, so a response the code cannot read leads to the same error dialog as a rejected
     * login.
     */
    private Boolean success;
    private SessionManager sessionManager;
    private LoginManager loginManager;

    // View
    private ConstraintLayout rootLayout;
    private ImageButton backButton;
    private TextView serverText;
    private TextView registerText;
    private TextView forgotPasswordText;
    private EditText emailEdit;
    private EditText passwordEdit;
    private Button loginButton;

    /**
     * Closes the activity with finish instead of the default back handling. The on-screen back
     * button also routes here.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Both managers must exist before bindViews runs, because bindViews reads loginManager to
        // prefill the fields.
        sessionManager = new SessionManager(LoginActivity.this);
        loginManager = new LoginManager(LoginActivity.this);

        bindViews();
        setListeners();
    }

    /**
     * A new instance is created for each valid login click. It holds the username and password
     * captured at that click.
     */
    private class loginTask extends AsyncTask<Void, Void, Void> {

        private User user;
        WebService webService = new WebService(LoginActivity.this);

        private final String action = LoginActivity.this.action;
        private final String username, password;

        loginTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected Void doInBackground(Void... arg) {

            // A fresh RequestParams is built on every run, so no parameters from an earlier
            // attempt stay in the request.
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("username", username);
            requestParams.addParam("password", password);

            response = webService.fetchEndpoint("/rest/login.php", requestParams);
            // The value is read as a string and passed to parseBoolean. Only "true", in any letter
            // case, counts as success, and any other text means failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {

                try {
                    // The data value is parsed again as a JSONArray. If it is not an array or has
                    // no first object, a JSONException is thrown and caught below, which marks the
                    // login as failed.
                    data = new JSONArray(response.get("data").toString());
                    // the user is the first entry of the data array
                    JSONObject jObject = data.getJSONObject(0);
                    user = new User(jObject);
                } catch (JSONException e) {
                    Log.e(TAG, "exception", e);
                    Log.d(TAG, "Fail to catch json data. ");
                    success = false;
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request starts. The loading indicator is dismissed
            // first thing in onPostExecute, whatever the outcome.
            CommonUtilities.showLoading(LoginActivity.this);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissLoading();

            if (success) {
                // Stores fourteen fields of the parsed user, including the session token, in the
                // session.
                sessionManager.saveSession(
                        user.getUserId(),
                        user.getName(),
                        user.getUsername(),
                        user.getEmail(),
                        user.getRole(),
                        user.getDesignation(),
                        user.getStoreId(),
                        user.getMobileNo(),
                        user.getUserType(),
                        user.getCountry(),
                        user.getCompany(),
                        user.getStatus(),
                        user.getImageUrl(),
                        user.getSessionToken()
                );

                // Saves the trimmed values as they were typed. bindViews reads them back to
                // prefill the form the next time this screen opens.
                new LoginManager(LoginActivity.this).saveCredentials(username, password);

                navigateToMain();

            } else {
                // Shows the same incorrect email or password message for a server-reported failure
                // and for an unparseable response.
                CommonUtilities.showErrorDialog(LoginActivity.this, getResources().getString(R.string.txt_incorrect_email_or_password), false);
            }

        }

    }

    private void navigateToMain() {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP together with finish means the login screen does not remain
        // behind the main screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void setListeners() {
        // Set up keyBoard
        CommonUtilities.setupHideKeyboardOnTouch(LoginActivity.this, rootLayout);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });

        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears error markers left by a previous attempt before the fields are checked
                // again.
                emailEdit.setError(null);
                passwordEdit.setError(null);

                String username = emailEdit.getText().toString().trim();
                String passWord = passwordEdit.getText().toString().trim();

                // Checks stop at the first failure, in this order: empty email, then bad email
                // format, then empty password. For example, "abc" with any password gets the
                // invalid email error and focus on the email field.
                if (TextUtils.isEmpty(username)) {
                    emailEdit.setError(getResources().getString(R.string.txt_please_enter_email_address));
                    emailEdit.requestFocus();
                } else if (!ValidationUtils.isValidEmail(username)) {
                    emailEdit.setError(getResources().getString(R.string.txt_invalid_email));
                    emailEdit.requestFocus();
                } else if (TextUtils.isEmpty(passWord)) {
                    passwordEdit.setError(getResources().getString(R.string.txt_please_enter_password));
                    passwordEdit.requestFocus();
                } else {

                    // The task starts only if this check returns true. Otherwise nothing further
                    // happens on this click.
                    if (NetworkUtils.isNetworkAvailable(LoginActivity.this, true, false)) {
                        new loginTask(username, passWord).execute();
                    }

                }
            }
        });
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.cl_root);
        backButton = findViewById(R.id.ib_back);
        serverText = findViewById(R.id.tv_server);
        registerText = findViewById(R.id.tv_register);
        forgotPasswordText = findViewById(R.id.tv_forgot_password);
        emailEdit = findViewById(R.id.edt_email);
        passwordEdit = findViewById(R.id.edt_password);
        loginButton = findViewById(R.id.btn_login);

        // the server label is only shown against the test server
        if (CommonUtilities.getBaseUrl().equals("https://test.app.example")) {
            serverText.setVisibility(View.VISIBLE);
        } else {
            serverText.setVisibility(View.GONE);
        }

        // Prefills each field only when a non-empty value was stored. The email value is the
        // username passed to saveCredentials after the last successful login.
        if (!TextUtils.isEmpty(loginManager.getEmail())) {
            emailEdit.setText(loginManager.getEmail());
        }
        if (!TextUtils.isEmpty(loginManager.getPassword())) {
            passwordEdit.setText(loginManager.getPassword());
        }

    }
}
