/*
 * Runs the merchant sign-up screen. It binds the form and fills a searchable country spinner,
 * using the countries stored by SettingsManager or fetched from the server. It lets the user take
 * or pick a profile photo, crops it to a square with UCrop, and posts the validated form and photo
 * to /rest/user_register.php. Views are bound, the spinner is built and listeners are set in
 * onStart, in that order, because loadCountries and setListeners both use the bound views. The two
 * AsyncTasks share the activity's requestParams, response and dataArray fields, and each leaves a
 * success flag there for its onPostExecute. A successful registration saves the session and the
 * typed credentials, then shows a dialog that leads to MainActivity.
 */
package com.ixririx.imerchant.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixririx.imerchant.Model.User;
import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.ClickUtils;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.CustomWidget.CustomDialog.SimpleAppDialog;
import com.ixririx.imerchant.Utils.FileUtils;
import com.ixririx.imerchant.Utils.NetworkUtils;
import com.ixririx.imerchant.Utils.SearchableSpinner.SearchableSpinner;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.LoginManager;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SessionManager;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SettingsManager;
import com.ixririx.imerchant.Utils.TranslationUtils;
import com.ixririx.imerchant.Utils.ValidationUtils;
import com.ixririx.imerchant.Utils.WebServiceUtils.RequestParams;
import com.ixririx.imerchant.Utils.WebServiceUtils.WebService;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {
    public static final String TAG = RegisterActivity.class.getSimpleName();

    private SessionManager sessionManager;//login session manager
    private SettingsManager settingsManager;//country session manager
    private LinearLayout rootLayout;//root view
    private LinearLayout countryLayout;//country layout
    private LinearLayout designationLayout;//designation layout
    private LinearLayout companyNameLayout;//company name layout
    private CircleImageView profileImageView;//profile image view
    private RadioGroup userTypeGroup;//user type selector
    private RadioButton companyRadioButton;//company type selector
    private RadioButton individualRadioButton;//individual type selector
    private EditText nameEditText;//name input view
    private EditText designationEditText;//designation input view
    private EditText companyNameEditText;//company name input view
    private EditText mobileEditText;//mobile number input view
    private EditText emailEditText;//email input view
    private EditText passwordEditText;//password input view
    private EditText confirmPasswordEditText;//password confirmation input view
    private Button registerButton;//register button view
    private TextView countryTextView;//country text view
    private TextView agreementTextView;//T&C text view
    private TextView titleTextView;//title view
    private ImageButton backButton;//back button view
    private SearchableSpinner countrySpinner;//country spinner view
    /**
     * Sent as the sAction parameter by getCountryTask, and also used as a parameter key with an
     * empty value.
     */
    private String countryAction = "getCountries";//country action web service
    /**
     * Sent as the sAction parameter by registerTask.
     */
    private String registerAction = "register";//register action web service
    /**
     * Each task replaces this with a fresh RequestParams at the start of doInBackground, so
     * parameters from an earlier request are never carried over.
     */
    private RequestParams requestParams = new RequestParams();//web service request params
    /**
     * Written on the background thread by either task and read afterwards in onPostExecute, where
     * registerTask looks up its "error" entry.
     */
    private HashMap<String, Object> response;//web service response
    /**
     * Set in getCountryTask.doInBackground and read in its onPostExecute on the UI thread.
     */
    private Boolean countrySuccess;//country request success flag
    /**
     * Set by registerTask in the background. It is forced to false when the returned data cannot
     * be parsed, so onPostExecute never uses a missing user.
     */
    private Boolean registerSuccess;//register success flag
    private JSONArray dataArray;//json data array
    /**
     * Set to true only when the user opens the app settings from showSettingsDialog; cleared again
     * by onResume and by checkPermissions.
     */
    private boolean goToSettings = false;//go to setting flag
    /**
     * Set by launchCamera before the camera starts. The camera writes the photo here, so the
     * result under request code 101 reads this field rather than the returned intent.
     */
    private Uri cameraImageUri;//from camera captured image uri
    /**
     * Filled only after a successful crop. While it is empty, registerTask uploads the default
     * user image instead.
     */
    private String imagePath;//image path
    /**
     * Replaced on every gallery pick. It is deleted on cancel, on crop success or error, on any
     * failed result and in onDestroy, so at most one copy stays around.
     */
    private File galleryImageFile;//temp copy of the picked gallery image
    /**
     * Holds untranslated country names. Spinner positions map one to one onto this list, so the
     * selection listener can read the chosen name by index.
     */
    private List<String> countryList = new ArrayList<>();//country list
    /**
     * Serves as the fallback list entry and the initial value of selectedCountry.
     */
    private String defaultCountry = "Malaysia";//default spinner country
    /**
     * The spinner selects it, compared ignoring case, each time it is rebuilt.
     */
    private String selectedCountry = defaultCountry;//selected country
    /**
     * Either "Company" or "Individual". Only "Company" makes designation and company name required
     * when the form is validated.
     */
    private String userType = "Company";//default selected user type

    /**
     * Only creates the two preference managers here; the views are bound later in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        sessionManager = new SessionManager(getApplicationContext());
        settingsManager = new SettingsManager(getApplicationContext());
    }

    /**
     * onStart runs every time the screen becomes visible again, for example after the camera, the
     * crop screen or the terms screen. Views are rebound, the spinner rebuilt and listeners
     * replaced each time, while fields such as selectedCountry and imagePath keep their values.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bindViews();//bind views to class
        loadCountries();//load country list
        setListeners();
    }

    /**
     * Picks the handler from the request code: 102 is a gallery pick, 101 a camera shot and
     * UCrop.REQUEST_CROP a finished crop. Both picks lead into the crop screen, and only the crop
     * result sets imagePath.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel from the gallery, camera or crop screen discards the gallery copy and stops
        // here, leaving the current profile image unchanged.
        if (resultCode == RESULT_CANCELED) {
            FileUtils.deleteFile(galleryImageFile);
            return;
        }

        // Gallery pick: the chosen document is copied to a local file first, and that copy is
        // handed to UCrop.
        if (requestCode == 102 && resultCode == RESULT_OK) {
            Uri originalImage = data.getData();
            Log.d(TAG, "ori source uri: " + originalImage);

            try {
                // Removes the copy from an earlier pick before a new one is made, so repeated
                // picks do not pile up files.
                FileUtils.deleteFile(galleryImageFile);
                // Decodes the picked document into a bitmap and saves it as a file, then swaps the
                // source for that file's URI. If any step throws, originalImage keeps the content
                // URI and the crop is still attempted with it.
                Bitmap temp = FileUtils.getBitmapFromUri(this, originalImage);
                galleryImageFile = FileUtils.saveBitmap(this, temp, null);
                originalImage = Uri.fromFile(galleryImageFile);
                Log.d(TAG, "source uri: " + originalImage);

            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }

            try {
                // The crop result goes to a new temp file in the app cache, separate from the
                // source, so the source copy can be deleted once the crop is done.
                File mFile = File.createTempFile("img", ".jpg", getApplicationContext().getCacheDir());
                Uri destinationImage = Uri.fromFile(mFile);
                UCrop.Options options = new UCrop.Options();
                options.setToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
                options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                // JPEG output at quality 100, so the crop step itself adds as little loss as
                // possible.
                options.setCompressionQuality(100);
                options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                options.setToolbarWidgetColor(getResources().getColor(R.color.colorWhite));
                UCrop uCrop = UCrop.of(originalImage, destinationImage);
                // Forces a square crop, and the saved result is at most 500 by 500 pixels.
                uCrop = uCrop.withAspectRatio(1, 1);
                uCrop = uCrop.withMaxResultSize(500, 500);
                uCrop = uCrop.withOptions(options);
                // The cropped image comes back to onActivityResult under UCrop.REQUEST_CROP.
                uCrop.start(this);
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
                // If the crop screen cannot be started, the user is told to try again and the
                // gallery copy is dropped.
                CommonUtilities.showToast(this, getResources().getString(R.string.txt_fail_try_again));
                FileUtils.deleteFile(galleryImageFile);
            }
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            try {
                Log.d(TAG, "source uri: " + cameraImageUri);
                File mFile = File.createTempFile("img_", ".jpg", getApplicationContext().getCacheDir());
                Uri destinationImage = Uri.fromFile(mFile);

                UCrop.Options options = new UCrop.Options();
                options.setToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
                options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                options.setCompressionQuality(100);
                options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                options.setToolbarWidgetColor(getResources().getColor(R.color.colorWhite));
                UCrop uCrop = UCrop.of(cameraImageUri, destinationImage);
                uCrop = uCrop.withAspectRatio(1, 1);
                uCrop = uCrop.withMaxResultSize(500, 500);
                uCrop = uCrop.withOptions(options);
                uCrop.start(this);

            } catch (Exception e) {
                Log.e(TAG, "exception", e);
                CommonUtilities.showToast(this, getResources().getString(R.string.txt_fail_try_again));
            }
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            final Uri resultUri = UCrop.getOutput(data);
            Log.i(TAG, "result uri: " + resultUri);
            try {
                imagePath = FileUtils.getPathFromUri(this, resultUri);
                ImageLoader.getInstance().displayImage(resultUri.toString(), profileImageView);

            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }
            // The gallery copy is no longer needed once the crop output exists, whether or not the
            // display step succeeded.
            FileUtils.deleteFile(galleryImageFile);
        } else if (resultCode == UCrop.RESULT_ERROR) {
            final Throwable cropError = UCrop.getError(data);
            if (cropError != null) {
                Log.e(TAG, "exception", cropError);
            }
            CommonUtilities.showToast(this, getResources().getString(R.string.txt_invalid_image_format));
            FileUtils.deleteFile(galleryImageFile);
        } else {
            CommonUtilities.showToast(this, getResources().getString(R.string.txt_fail_try_again));
            FileUtils.deleteFile(galleryImageFile);
        }
    }

    /**
     * Removes the gallery copy if the screen is destroyed while one still exists.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "on destroy");
        FileUtils.deleteFile(galleryImageFile);
    }

    /**
     * Closes the screen directly; the back button in the title bar routes here as well.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Request code 1 is the only one checkPermissions uses. Other codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "Permission callback called-------");
        switch (requestCode) {
            case 1: {
                // Every permission defaults to PackageManager.PERMISSION_GRANTED, so a permission
                // missing from this callback's arrays counts as granted in the check below.
                Map<String, Integer> perms = new HashMap<>();

                perms.put(android.Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // An empty result array, as when the request was interrupted, skips every check
                // and shows no dialog.
                if (grantResults.length > 0) {
                    // Each returned permission's result overwrites its default entry in the map.
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }

                    // Check for camera and storage permissions
                    if (perms.get(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                            || perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || perms.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "Some permissions are not granted, ask again ");
                        //permission is denied (this is the first time, when "never ask again" is not checked) so ask again explaining the usage of permission
                        // shouldShowRequestPermissionRationale will return true
                        //show the dialog or snackbar saying its necessary and try again otherwise proceed with setup.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            // With the rationale dialog, OK calls checkPermissions again, which
                            // requests only the permissions still missing. Cancel just closes the
                            // dialog.
                            showPermissionDialog(getResources().getString(R.string.permission_required),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    checkPermissions();
                                                    break;

                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    dialog.dismiss();
                                                    break;
                                            }
                                        }
                                    });
                        } else {
                            //permission is denied (and never ask again is  checked)
                            //shouldShowRequestPermissionRationale will return false
                            //proceed forward with disabled functionality or ask users to enable permissions from settings
                            showSettingsDialog(getResources().getString(R.string.permission_required_go_to_setting));
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Clears the flag set when the user was sent to the app settings, once the screen returns to
     * the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (goToSettings) {
            goToSettings = false;
        }
    }

    /**
     * The casts must match the view types in activity_register, or a ClassCastException is thrown.
     * This method also sets the title text and the back icon.
     */
    private void bindViews() {//match view id to object
        rootLayout = (LinearLayout) findViewById(R.id.ll_root);
        profileImageView = (CircleImageView) findViewById(R.id.iv_profile);
        userTypeGroup = (RadioGroup) findViewById(R.id.rg_representation);
        companyRadioButton = (RadioButton) findViewById(R.id.rb_company);
        individualRadioButton = (RadioButton) findViewById(R.id.rb_individual);

        countryLayout = (LinearLayout) findViewById(R.id.ll_country);
        designationLayout = (LinearLayout) findViewById(R.id.ll_designation);
        companyNameLayout = (LinearLayout) findViewById(R.id.ll_company_name);
        nameEditText = (EditText) findViewById(R.id.edt_full_name);
        designationEditText = (EditText) findViewById(R.id.edt_designation);
        companyNameEditText = (EditText) findViewById(R.id.edt_company_name);
        mobileEditText = (EditText) findViewById(R.id.edt_mobile_number);
        emailEditText = (EditText) findViewById(R.id.edt_email);
        passwordEditText = (EditText) findViewById(R.id.edt_password);
        confirmPasswordEditText = (EditText) findViewById(R.id.edt_confirm_pasword);
        registerButton = (Button) findViewById(R.id.btn_register);

        countryTextView = (TextView) findViewById(R.id.tv_country);
        agreementTextView = (TextView) findViewById(R.id.tv_agreement);
        titleTextView = (TextView) findViewById(R.id.tv_title);
        backButton = (ImageButton) findViewById(R.id.ib_left);
        countrySpinner = (SearchableSpinner) findViewById(R.id.spin_country);

        titleTextView.setText(getResources().getString(R.string.txt_merchant_registration));
        backButton.setBackgroundResource(R.drawable.ic_arrow_back);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing MainActivity. The just_register
     * extra is set to true, and finish removes this screen from the back stack.
     */
    private void navigateToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("just_register", true);
        startActivity(intent);
        finish();
    }

    /**
     * Replaces every listener on the bound views. Because onStart calls it each time, it always
     * works on the current view references.
     */
    private void setListeners() {
        CommonUtilities.setupHideKeyboardOnTouch(this, rootLayout);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        agreementTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap for which ClickUtils.isFastClick(1000) returns true is ignored, so quick
                // repeated taps open the terms screen only once.
                if (!ClickUtils.isFastClick(1000)) {
                    Intent intent = new Intent(RegisterActivity.this, TermsAndConditionsActivity.class);
                    startActivity(intent);
                    // Passing 0 for both animations shows the terms screen without a transition.
                    overridePendingTransition(0, 0);
                }
            }
        });

        profileImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When a permission is missing, checkPermissions starts the request and returns
                // false, so this tap shows nothing. The user taps again after granting.
                if (checkPermissions()) {
                    if (ClickUtils.isFastClick(1000)) //double click error protection
                        return;
                    showImageChooser();
                }
            }
        });

        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // To open spinner programmatically by touching underlying linear layout
                MotionEvent motionEvent = MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis() + 100,
                        MotionEvent.ACTION_UP,
                        0,
                        0,
                        0
                );
                // The synthetic ACTION_UP at (0, 0), with an event time 100 ms after its down
                // time, is sent to the spinner so that tapping anywhere on the row opens the same
                // picker.
                countrySpinner.dispatchTouchEvent(motionEvent);
            }
        });

        // Switching to Individual hides the designation and company name fields and clears them.
        // These fields are then sent as empty strings instead of stale text.
        userTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == RegisterActivity.this.companyRadioButton.getId()) {
                    userType = "Company";
                    designationLayout.setVisibility(View.VISIBLE);
                    companyNameLayout.setVisibility(View.VISIBLE);
                } else if (checkedId == RegisterActivity.this.individualRadioButton.getId()) {
                    userType = "Individual";
                    designationLayout.setVisibility(View.GONE);
                    companyNameLayout.setVisibility(View.GONE);
                    designationEditText.setText(null);
                    companyNameEditText.setText(null);
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears all old errors first, so only the first failing field shown below carries
                // an error.
                nameEditText.setError(null);
                designationEditText.setError(null);
                companyNameEditText.setError(null);
                mobileEditText.setError(null);
                emailEditText.setError(null);
                passwordEditText.setError(null);
                confirmPasswordEditText.setError(null);

                // Every value is trimmed, passwords included, so leading and trailing spaces are
                // dropped before validation and before they are sent and saved.
                String name = nameEditText.getText().toString().trim();
                String designation = designationEditText.getText().toString().trim();
                String companyName = companyNameEditText.getText().toString().trim();
                String mobile = mobileEditText.getText().toString().trim();
                String email = emailEditText.getText().toString().trim();
                String password = passwordEditText.getText().toString().trim();
                String confirmPass = confirmPasswordEditText.getText().toString().trim();

                // The checks stop at the first failure and move focus there. For example, a
                // Company with an empty designation and an empty mobile number shows only the
                // designation error.
                if (TextUtils.isEmpty(name)) {
                    nameEditText.setError(getResources().
                            getString(R.string.txt_please_enter_full_name));
                    nameEditText.requestFocus();
                } else if (userType.equalsIgnoreCase("Company") && TextUtils.isEmpty(designation)) {
                    designationEditText.setError(getResources().
                            getString(R.string.txt_please_enter_designation));
                    designationEditText.requestFocus();
                } else if (userType.equalsIgnoreCase("Company") && TextUtils.isEmpty(companyName)) {
                    companyNameEditText.setError(getResources().
                            getString(R.string.txt_please_enter_company_name));
                    companyNameEditText.requestFocus();
                } else if (TextUtils.isEmpty(mobile)) {
                    mobileEditText.setError(getResources().
                            getString(R.string.txt_please_enter_mobile_number));
                    mobileEditText.requestFocus();
                } else if (TextUtils.isEmpty(email)) {
                    emailEditText.setError(getResources().
                            getString(R.string.txt_please_enter_login_email));
                    emailEditText.requestFocus();
                } else if (!ValidationUtils.isValidEmail(email)) {
                    emailEditText.setError(getResources().
                            getString(R.string.txt_invalid_email));
                    emailEditText.requestFocus();
                } else if (TextUtils.isEmpty(password)) {
                    passwordEditText.setError(getResources().
                            getString(R.string.txt_please_enter_password));
                    passwordEditText.requestFocus();
                } else if (!ValidationUtils.isValidPassword(password)) {
                    passwordEditText.setError(getResources().
                            getString(R.string.txt_password_validation_message));
                    passwordEditText.requestFocus();
                } else if (TextUtils.isEmpty(confirmPass)) {
                    confirmPasswordEditText.setError(getResources().
                            getString(R.string.txt_please_confirm_password));
                    confirmPasswordEditText.requestFocus();
                } else if (!confirmPass.equals(password)) {
                    confirmPasswordEditText.setError(getResources().
                            getString(R.string.txt_password_confirmation_mismatch));
                    confirmPasswordEditText.requestFocus();
                } else {
                    if (NetworkUtils.isNetworkAvailable(RegisterActivity.this, true, false)) {
                        // selectedCountry is the untranslated name from countryList, not the
                        // translated text shown on screen.
                        new registerTask(userType, selectedCountry, name, designation, companyName, mobile, email, password).execute();
                    }
                }
            }
        });
    }

    /**
     * Fetches the country list in the background with a loading indicator. The JSON array is
     * stored in SettingsManager, and onPostExecute reads the list back from there, so the spinner
     * uses the stored form.
     */
    private class getCountryTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService(RegisterActivity.this);
        private final String action = countryAction;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoading(RegisterActivity.this);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Replaces the shared parameters, so nothing left from a register call is sent with
            // this request.
            RegisterActivity.this.requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam(action, "");

            response = webService.fetchEndpoint("/rest/user_register.php", requestParams);

            // Boolean.parseBoolean gives true only for the text "true", ignoring case. Any other
            // value counts as failure.
            RegisterActivity.this.countrySuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (countrySuccess) {
                try {
                    // If the data is not a JSON array, the exception is logged, nothing is stored
                    // and countrySuccess stays true. onPostExecute then falls back to the default
                    // country if the stored list is empty.
                    dataArray = new JSONArray(response.get("data").toString());
                    RegisterActivity.this.settingsManager.setCountries(dataArray.toString());
                } catch (JSONException je) {
                    Log.e(TAG, "exception", je);
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissLoading();
            // All three paths end in setupCountrySpinner. When no usable list exists, the fallback
            // list holds only defaultCountry.
            if (countrySuccess) {
                countryList = settingsManager.getCountries();
                if (countryList != null && !countryList.isEmpty()) {
                    setupCountrySpinner();
                } else {
                    countryList = new ArrayList<>();
                    countryList.add(defaultCountry);
                    setupCountrySpinner();
                }
            } else {
                countryList = new ArrayList<>();
                countryList.add(defaultCountry);
                setupCountrySpinner();
            }
        }
    }

    /**
     * Copies the form values in the constructor on the UI thread, so edits made while the request
     * runs do not change what is sent.
     */
    private class registerTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService(RegisterActivity.this);
        private final String action = registerAction;
        private User user;
        /**
         * Set only when the default user image is uploaded, and deleted in onPostExecute after the
         * request.
         */
        private File tempFile;
        private final String userType;
        private final String country;
        private final String name;
        private final String designation;
        private final String company;
        private final String mobile;
        private final String email;
        private final String password;

        registerTask(String userType, String country, String name, String designation, String company,
                     String mobile, String email, String password) {
            this.userType = userType;
            this.country = country;
            this.name = name;
            this.designation = designation;
            this.company = company;
            this.mobile = mobile;
            this.email = email;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoading(RegisterActivity.this);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A fresh parameter set, so the country request's parameters are never sent along.
            RegisterActivity.this.requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("userType", userType);
            requestParams.addParam("sCountry", country);
            requestParams.addParam("name", name);
            // The email is sent both as the username and as the email.
            requestParams.addParam("username", email);
            requestParams.addParam("designation", designation);
            requestParams.addParam("sCompany", company);
            requestParams.addParam("mobile", mobile);
            requestParams.addParam("email", email);
            requestParams.addParam("password", password);
            requestParams.addParam("sRequestType", "POST");
            requestParams.addParam("image", "10");

            try {
                // Without a cropped image, the default user image is attached under the name
                // user_profile.jpg. Otherwise the cropped file is attached.
                if (TextUtils.isEmpty(imagePath)) {
                    tempFile = new File(FileUtils.getDefaultUserImagePath(RegisterActivity.this));
                    requestParams.addFile("file", tempFile, "user_profile.jpg");
                } else {
                    requestParams.addFile("file", new File(imagePath));
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "exception", e);
            }

            response = webService.postEndpoint("/rest/user_register.php", requestParams);

            // The same parseBoolean rule applies: only "true", ignoring case, counts as success.
            RegisterActivity.this.registerSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (registerSuccess) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());
                    // Only the first object in the data array is used to build the User.
                    JSONObject userObject = dataArray.getJSONObject(0);
                    user = new User(userObject);
                } catch (JSONException je) {
                    Log.e(TAG, "exception", je);
                    Log.d(TAG, "Fail to catch json data. ");
                    // A parse failure counts as failure, so onPostExecute never reads a user that
                    // was not built.
                    registerSuccess = false;
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissLoading();
            // The default-image file is removed whether or not registration succeeded.
            if (tempFile != null && tempFile.delete()) {
                Log.d(TAG, "temp file deleted");
            }
            if (registerSuccess) {
                // The session is filled from the server's user object, not from the form values.
                sessionManager.saveSession(user.getUserId(), user.getName(), user.getUsername(),
                        user.getEmail(), user.getRole(), user.getDesignation(), user.getStoreId(),
                        user.getMobileNo(), user.getUserType(), user.getCountry(), user.getCompany(),
                        user.getStatus(), user.getImageUrl(), user.getSessionToken());
                // Saves the email and password as typed, after trimming.
                new LoginManager(RegisterActivity.this).saveCredentials(email, password);

                showSuccessDialog();
            } else {
                try {
                    // The server's error text is compared, ignoring case, with the txt_email_exist
                    // string, and a match shows the already-registered dialog. A missing "error"
                    // key makes get return null, and the resulting exception is caught below and
                    // shown as the retry toast.
                    if (response.get("error").toString().equalsIgnoreCase
                            (getResources().getString(R.string.txt_email_exist))) {
                        CommonUtilities.showErrorDialog(RegisterActivity.this, getResources().getString
                                (R.string.txt_email_registered), false);
                    } else
                        CommonUtilities.showToast(RegisterActivity.this, getResources().getString(R.string.txt_fail_try_again));
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                    CommonUtilities.showToast(RegisterActivity.this, getResources().getString(R.string.txt_fail_try_again));
                }
            }
        }
    }

    /**
     * Builds the spinner from countryList. It shows translated names but stores the untranslated
     * one.
     */
    private void setupCountrySpinner() {
        countrySpinner.setPrompt(getResources().getString(R.string.txt_country));//set prompt title for spinner
        countrySpinner.setTitle(getResources().getString(R.string.txt_country));
        // The listener is set before the adapter, so it also handles the first selection made when
        // the adapter is attached.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The view is checked for null before its font size is set; the index lookup below
                // does not need it.
                TextView tv_title = ((TextView) view);
                float fontSize = getResources().getDimension(R.dimen.common_font);//override text font size
                if (tv_title != null) {
                    // The dimension is already in pixels, so COMPLEX_UNIT_PX keeps it from being
                    // scaled a second time.
                    tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                }
                // The same index works in countryList because translatedCountries keeps its order
                // and length.
                RegisterActivity.this.selectedCountry = RegisterActivity.this.countryList.get(i);
                countryTextView.setText(TranslationUtils.translateCountry(RegisterActivity.this, selectedCountry));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // One translated entry per country, in the same order, so adapter positions equal
        // countryList indexes.
        List<String> translatedCountries = new ArrayList<>();
        if (countryList != null && !countryList.isEmpty()) {
            for (int i = 0; i < countryList.size(); i++) {
                translatedCountries.add(TranslationUtils.translateCountry(this, countryList.get(i)));
            }
        }

        // The drop-down row at position 0 is a zero-height hidden TextView, so the first country
        // is left out of the open list but can still be the closed spinner's selection.
        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, translatedCountries) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    // Passing null instead of convertView means a hidden position-0 view is never
                    // reused for a real row.
                    mView = super.getDropDownView(position, null, parent);
                }
                // Turns off the list's scroll bar each time a row is built.
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        // The first entry matching selectedCountry, ignoring case, is selected, so a country the
        // user picked survives the rebuild in onStart. If none matches, the adapter's default
        // selection stands.
        if (countryList != null && !countryList.isEmpty()) {
            for (int j = 0; j < countryList.size(); j++) {
                String country = countryList.get(j);
                if (country.equalsIgnoreCase(selectedCountry)) {
                    countrySpinner.setSelection(j);
                    break;
                }
            }
        }
    }

    /**
     * Shows a bottom sheet with take photo, choose photo and cancel. Each choice closes the sheet
     * before acting.
     */
    private void showImageChooser() {
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        View view = getLayoutInflater().inflate(R.layout.dialog_bottom_sheet_image_chooser, null);
        // On tablets the layout is inflated again, and the sheet's background is made transparent
        // so only the inflated layout's own background shows.
        if (isTablet) {    //tablet
            view = getLayoutInflater().inflate(R.layout.dialog_bottom_sheet_image_chooser, null);
            dialog.setContentView(view);
            try {
                ((View) dialog.getWindow().findViewById(R.id.design_bottom_sheet))
                        .setBackgroundResource(android.R.color.transparent);
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }
        } else {           //mobile
            dialog.setContentView(view);
        }
        // The options are found in the inflated view, which is the sheet's content in both
        // branches.
        TextView tv_take_photo = (TextView) view.findViewById(R.id.tv_take_photo);
        TextView tv_choose_photo = (TextView) view.findViewById(R.id.tv_choose_photo);
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);

        tv_take_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                launchCamera();
            }
        });
        tv_choose_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                openGallery();
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The positive button is this dialog's only way onward: it closes the dialog and moves to
     * MainActivity.
     */
    private void showSuccessDialog() {
        final SimpleAppDialog dialog = new SimpleAppDialog(this);
        dialog.setMessage(getResources().getString(R.string.txt_registration_success_message));
        dialog.setPositiveButton(getResources().getString(R.string.txt_create_store_now), view -> {
            dialog.dismiss();
            navigateToMain();
        });
        dialog.show();
    }

    /**
     * Creates the image file first. If FileUtils.createImageFile throws, file stays null and the
     * camera is not launched, without any message.
     */
    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = null;
        try {
            file = FileUtils.createImageFile(this);
        } catch (IOException e) {
            Log.e(TAG, "exception", e);
        }

        if (file != null) {
            // The authority is getAppPackageName plus ".provider". FileProvider.getUriForFile throws
            // IllegalArgumentException when no provider with that authority covers the file.
            cameraImageUri = FileProvider.getUriForFile(this,
                    CommonUtilities.getAppPackageName(this) + ".provider", file);
            // The camera saves the full image to this URI, and the result is handled in
            // onActivityResult under request code 101.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            // launch camera activity
            startActivityForResult(intent, 101);
        }
    }

    /**
     * Stored countries are used first, and the network is used only when none are stored. Once a
     * list is stored, this screen does not fetch it again.
     */
    private void loadCountries() {
        countryList = settingsManager.getCountries();
        if (countryList != null && !countryList.isEmpty()) {
            setupCountrySpinner();
        } else {
            // Offline with no stored list, the spinner is built from defaultCountry alone.
            if (NetworkUtils.isNetworkAvailable(RegisterActivity.this, true, false)) {
                new getCountryTask().execute();
            } else {
                countryList = new ArrayList<>();
                countryList.add(defaultCountry);
                setupCountrySpinner();
            }
        }
    }

    /**
     * Returns true only when the camera, write storage and read storage permissions are all
     * granted. Otherwise it requests just the missing ones with request code 1 and returns false,
     * and the answer arrives in onRequestPermissionsResult.
     */
    private boolean checkPermissions() {
        goToSettings = false;
        int cameraPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        int storagePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readStoragePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.CAMERA);
        }
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        // toArray fills an array sized to the list, so it holds exactly the missing permissions.
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray
                    (new String[listPermissionsNeeded.size()]), 1);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Opens the document picker for any image type. Its result comes back under request code 102,
     * where the picked image is copied to a local file before cropping.
     */
    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, 102);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button index. The dialog
     * cannot be cancelled, so the user must choose one.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.txt_ok), okListener);
        builder.setNegativeButton(getResources().getString(R.string.txt_cancel), okListener);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Opens this app's details page in the system settings, built from the package name, and sets
     * goToSettings. Cancel only closes the dialog, which cannot be cancelled otherwise.
     */
    private void showSettingsDialog(String desc) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(desc);
        builder.setPositiveButton(getResources().getString(R.string.txt_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                goToSettings = true;
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + CommonUtilities.getAppPackageName(RegisterActivity.this)));
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }
}
