/*
 * Lets the signed-in user edit their profile: name, mobile and country, plus designation and
 * company name for "Company" users, and a square-cropped profile picture. When the view is
 * created, the widgets are bound and the country list is loaded, either from settings or through
 * getCountryTask, before the spinner is built and the fields are filled from the session user.
 * Tapping the picture goes through a permission check and a bottom sheet to the camera or document
 * picker, then a UCrop crop, whose output path lands in imagePath. Saving validates the fields and
 * runs editProfileTask, and only on success with a non-empty imagePath does it chain
 * uploadImageTask. The three tasks share the responseMap, requestParams, responseData and
 * success-flag fields, each task overwriting them.
 */
package com.ixririx.imerchant.Fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ixririx.imerchant.Model.User;
import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.ClickUtils;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.FileUtils;
import com.ixririx.imerchant.Utils.NetworkUtils;
import com.ixririx.imerchant.Utils.SearchableSpinner.SearchableSpinner;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SessionManager;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SettingsManager;
import com.ixririx.imerchant.Utils.TranslationUtils;
import com.ixririx.imerchant.Utils.WebServiceUtils.RequestParams;
import com.ixririx.imerchant.Utils.WebServiceUtils.WebService;
import com.nostra13.universalimageloader.core.ImageLoader;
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

public class EditUserProfileFragment extends Fragment{
    private static final String logTag = EditUserProfileFragment.class.getSimpleName();
    private SessionManager sessionManager;
    private User currentUser;
    private LinearLayout rootLayout, countryLayout, designationLayout, companyLayout;
    private CircleImageView profileImageView;
    private EditText fullNameEdit, designationEdit, companyNameEdit, mobileEdit;
    private TextView countryTextView, titleView, emailTextView;
    private Button registerButton;
    private ImageButton backButton;
    /**
     * Kept as a field because the OK listener is attached after create() and must dismiss this
     * same dialog instance.
     */
    private AlertDialog messageDialog;
    /**
     * Local file path of the last successful crop; a non-empty value makes editProfileTask chain
     * an image upload after the text fields are saved.
     */
    private String imagePath;
    private SearchableSpinner countrySpinner;
    /**
     * Written by whichever task last ran doInBackground; each task sets its own success flag there
     * and reads it back in onPostExecute on the main thread.
     */
    private HashMap<String, Object> responseMap;
    private Boolean countriesSuccess, profileUpdateSuccess, uploadSuccess;
    private SettingsManager settingsManager;
    private JSONArray responseData;
    /**
     * Each action name is sent as "sAction" to the same "/rest/user_register.php" endpoint, which
     * tells the server what the request is for.
     */
    private String actionGetCountries =  "getCountries", actionEditProfile =  "editUserProfile", actionEditImage =  "editUserImage";
    /**
     * Replaced with a fresh instance at the start of every task's doInBackground, so parameters
     * from an earlier request never carry over.
     */
    private RequestParams requestParams = new RequestParams();
    /**
     * Set true just before the app details settings screen is opened; cleared in onResume and at
     * the start of checkAndRequestPermissions.
     */
    private boolean resumeFromSettings = false;
    /**
     * Raw, untranslated country names in the same order as the spinner adapter's translated list,
     * so a spinner position indexes straight into this list.
     */
    private List<String> countries = new ArrayList<>();
    /**
     * FileProvider content Uri the camera writes into; it is reused as the crop source when
     * request 101 returns.
     */
    private Uri cameraImageUri;
    private String defaultCountry ="Malaysia";
    /**
     * Updated by the spinner listener and passed to editProfileTask; starting at the default means
     * a submit still carries a country if no selection event ever fired.
     */
    private String selectedCountry = defaultCountry; // Selected country.
    /**
     * Local copy of a gallery-picked image; it is deleted on cancel, after cropping, on crop
     * errors and in onDestroy, and replaced on every new pick.
     */
    private File tempImageFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // The session user is read once here and drives field prefill, validation rules and the
        // task parameters.
        currentUser = sessionManager.getUser(false);
        settingsManager = new SettingsManager(getActivity().getApplicationContext());
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.getString("fragment_from");
            Log.d(logTag, "bundle: " +  bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must run before initCountries, because initCountries can call
        // setupCountrySpinner and populateProfileFields synchronously and both touch the bound
        // views.
        View v = inflater.inflate(R.layout.fragment_edit_user_profile, container, false);
        bindViews(v);
        initCountries();
        setupClickListeners();

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "on destroy");
        // Removes any gallery copy still left when the fragment goes away.
        FileUtils.deleteFile(tempImageFile);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d(logTag, "Permission callback called-------");
        switch (requestCode) {
            case 1: {
                // Every permission starts as granted, so permissions left out of this request
                // (already granted) still pass the check below; the real results then overwrite
                // only the ones that were asked. Example: only CAMERA was requested and denied,
                // giving CAMERA=denied, WRITE=granted, READ=granted, so the denied branch runs.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                // Fill with results
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                      // All Permissions Granted
                    } else {
                        // Permission Denied
                        Log.d(logTag, "Some permissions are not granted, ask again ");
                        // When the system gives no rationale for any of the three permissions,
                        // asking again would not show a prompt, so the user is pointed to the app
                        // settings instead; otherwise a confirm dialog offers to ask again.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)
                                && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            showPermissionSettingsDialog(getResources().getString(R.string.permission_required_go_to_setting));

                        } else {
                            showConfirmDialog(getResources().getString(R.string.permission_required), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Re-requests only the permissions that are still
                                            // missing.
                                            checkAndRequestPermissions();
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            dialog.dismiss();
                                            break;
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is only reset here; nothing else runs on return from settings.
        if (resumeFromSettings) {
            resumeFromSettings = false;
        }
    }

    static String getLogTag() {
        return logTag;
    }

    /**
     * Uses the cached country list when it has entries. Otherwise it fetches the list when online,
     * and the task's onPostExecute builds the spinner. When offline it falls back to a one-item
     * list holding the default country. In every path the spinner is built before
     * populateProfileFields, so the user's saved country overrides the default selection.
     */
    private void initCountries(){
        countries = settingsManager.getCountries();
        if((countries == null) || countries.isEmpty()){
            if(NetworkUtils.isNetworkAvailable(getActivity(), true, false)){
                new getCountryTask().execute();
            } else{
                countries = new ArrayList<>();
                countries.add(defaultCountry);
                setupCountrySpinner();
                populateProfileFields();
            }
        } else {
            setupCountrySpinner();
            populateProfileFields();
        }
    }

    /**
     * ACTION_OPEN_DOCUMENT limited to openable images; the result returns to onActivityResult with
     * request code 102.
     */
    private void openGalleryPicker(){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, 102);
    }
    /**
     * Fills the form from the session user, skipping any value that is empty or the literal string
     * "null". The country is matched case-insensitively against the raw list, and with no match
     * the spinner keeps the selection setupCountrySpinner gave it.
     */
    private void populateProfileFields(){
        if (currentUser != null) {
            currentUser.loadImage(profileImageView);

            if (!TextUtils.isEmpty(currentUser.getCountry()) && !currentUser.getCountry().equalsIgnoreCase("null")) {
                for(int i =0; i < countries.size(); i++){
                    if( countries.get(i).equalsIgnoreCase(currentUser.getCountry())){
                        countrySpinner.setSelection(i);
                        break;
                    }
                }
            }
            if (!TextUtils.isEmpty(currentUser.getName()) && !currentUser.getName().equalsIgnoreCase("null"))
                fullNameEdit.setText(currentUser.getName());

            if (!TextUtils.isEmpty(currentUser.getEmail()) && !currentUser.getEmail().equalsIgnoreCase("null"))
                emailTextView.setText(currentUser.getEmail());

            if (!TextUtils.isEmpty(currentUser.getMobileNo()) && !currentUser.getMobileNo().equalsIgnoreCase("null"))
                mobileEdit.setText(currentUser.getMobileNo());

            // Designation and company rows are shown only for user type "Company" and hidden for
            // every other type.
            if (!TextUtils.isEmpty(currentUser.getUserType()) && currentUser.getUserType().equalsIgnoreCase("Company")) {
                if (!TextUtils.isEmpty(currentUser.getDesignation()) && !currentUser.getDesignation().equalsIgnoreCase("null"))
                    designationEdit.setText(currentUser.getDesignation());

                if (!TextUtils.isEmpty(currentUser.getCompany()) && !currentUser.getCompany().equalsIgnoreCase("null"))
                    companyNameEdit.setText(currentUser.getCompany());

                // Only admins and managers can edit the company name
                if (!TextUtils.isEmpty(currentUser.getRole()) && (currentUser.getRole().equalsIgnoreCase("ADMIN")
                        || currentUser.getRole().equalsIgnoreCase("MANAGER"))) {
                    companyNameEdit.setEnabled(true);
                    companyNameEdit.setFocusable(true);
                    companyNameEdit.setTextColor(getResources().getColor(R.color.colorTextBlack));
                } else{
                    companyNameEdit.setEnabled(false);
                    companyNameEdit.setFocusable(false);
                    companyNameEdit.setTextColor(getResources().getColor(R.color.colorTextGrey));
                }
                designationLayout.setVisibility(View.VISIBLE);
                companyLayout.setVisibility(View.VISIBLE);
            } else {
                designationLayout.setVisibility(View.GONE);
                companyLayout.setVisibility(View.GONE);
            }
        }
    }

    private void setupClickListeners(){

        CommonUtilities.setupHideKeyboardOnTouch(getActivity(), rootLayout);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack(getActivity());
            }
        });

        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser opens only when all three permissions are already held. Otherwise a
                // request goes out and this tap does nothing more.
                if(checkAndRequestPermissions()){
                    // Ignores a second tap within 1000 ms, so two bottom sheets cannot stack up.
                    if((!ClickUtils.isFastClick(1000L))){
                        showImageChooser();
                    }
                }
            }
        });

        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Touch the spinner when click the layout
                MotionEvent motionEvent = MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis() + 100,
                        MotionEvent.ACTION_UP,
                        0, 0, 0);
                countrySpinner.dispatchTouchEvent(motionEvent);
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errors are cleared first so that, after validation, only the first failing field
                // shows one.
                fullNameEdit.setError(null);
                designationEdit.setError(null);
                companyNameEdit.setError(null);
                mobileEdit.setError(null);

                String fullName = fullNameEdit.getText().toString().trim();
                String designation = designationEdit.getText().toString().trim();
                String companyName = companyNameEdit.getText().toString().trim();
                String mobile = mobileEdit.getText().toString().trim();

                // Checks run in order: name, designation (Company only), company name (Company and
                // not EMPLOYEE), then mobile, and the first failure stops the chain. Example: a
                // Company user with role EMPLOYEE and an empty company name passes that check and
                // goes on to mobile.
                if (TextUtils.isEmpty(fullName)) {
                    fullNameEdit.setError(getResources().getString(R.string.txt_please_enter_full_name));
                    fullNameEdit.requestFocus();
                } else if (currentUser.getUserType().equalsIgnoreCase("Company") && TextUtils.isEmpty(designation)) {
                    designationEdit.setError(getResources().getString(R.string.txt_please_enter_designation));
                    designationEdit.requestFocus();
                } else if (currentUser.getUserType().equalsIgnoreCase("Company")
                        && !currentUser.getRole().equalsIgnoreCase("EMPLOYEE") && TextUtils.isEmpty(companyName)) {
                    companyNameEdit.setError(getResources().getString(R.string.txt_please_enter_company_name));
                    companyNameEdit.requestFocus();
                } else if (TextUtils.isEmpty(mobile)) {
                    mobileEdit.setError(getResources().getString(R.string.txt_please_enter_mobile_number));
                    mobileEdit.requestFocus();
                } else{
                    // Edit/Update profile
                    if (NetworkUtils.isNetworkAvailable(getActivity(), true, false)) {
                        // The trimmed values are captured now, so later edits to the form do not
                        // change this request.
                        new editProfileTask(selectedCountry, fullName, designation, companyName, mobile).execute();
                    }
                }
            }
        });
    }

    /**
     * The listener resizes the selected view's text and records the raw country at that position.
     * Because countries and countryNames share an order, position 2 in the spinner maps to
     * countries.get(2).
     */
    private void setupCountrySpinner(){
        countrySpinner.setPrompt(getResources().getString(R.string.txt_country));
        countrySpinner.setTitle(getResources().getString(R.string.txt_country));
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                TextView selectedText = (TextView) view;
                // The selected view can be null, so the font change is guarded while the country
                // is still recorded.
                if (selectedText != null) {
                    float fontSize = getResources().getDimension(R.dimen.common_font);
                    selectedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                }
                selectedCountry = countries.get(position); // track select country
                countryTextView.setText(TranslationUtils.translateCountry(getActivity(), selectedCountry));
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Display names are translated one by one, in the same order as countries.
        List<String> countryNames = new ArrayList<>();
        if ((countries != null) && !countries.isEmpty()) {
            for (int i = 0; i < countries.size(); i++) {
                countryNames.add(TranslationUtils.translateCountry(getActivity(), countries.get(i)));
            }
        }

        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countryNames) {
            @Override
            public View getDropDownView(int i, View v, ViewGroup parent) {
                // To hide 1st item in the spinner list
                View view;
                // Position 0 is replaced by a zero-height, GONE TextView, so the first country
                // never appears in the dropdown even though it can still be the selected item.
                if (i == 0) {
                    TextView textView = new TextView(getContext());
                    view = textView;
                    textView.setHeight(0);
                    textView.setVisibility(View.GONE);
                } else {
                    // Passing null instead of the recycled view forces a fresh row, so the hidden
                    // position-0 TextView is never reused for a real item.
                    view = super.getDropDownView(i, null, parent);
                }
                // Scrollbars on the dropdown parent are switched off each time a row is built.
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);
        // Selects "Malaysia" by case-insensitive match. If it is absent, the spinner stays at
        // position 0, and populateProfileFields may change the selection afterwards.
        for(int i =0; i < countries.size(); i++){ // set malaysia as the default country
            if(countries.get(i).equalsIgnoreCase("Malaysia")){
                countrySpinner.setSelection(i);
                break;
            }
        }
    }
    /**
     * Both layouts inflate the same view. On tablets the sheet container, found by
     * R.id.design_bottom_sheet, is given a transparent background, and a failure there is only
     * logged. Each option dismisses the sheet before acting.
     */
    private void showImageChooser(){
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
        final boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        View bottomSheetView = getActivity().getLayoutInflater().inflate(R.layout.dialog_bottom_sheet_image_chooser, null);
        if(isTablet){
            bottomSheetView = getActivity().getLayoutInflater().inflate(R.layout.dialog_bottom_sheet_image_chooser, null);
            bottomSheetDialog.setContentView(bottomSheetView);

            try {
                View bottomSheet = bottomSheetDialog.getWindow().findViewById(R.id.design_bottom_sheet);
                bottomSheet.setBackgroundResource(android.R.color.transparent);
            } catch (Exception e) {
                Log.e(logTag, "exception", e);
            }
        } else{
            bottomSheetDialog.setContentView(bottomSheetView);
        }
        TextView takePhoto = (TextView) bottomSheetView.findViewById(R.id.tv_take_photo);
        TextView choosePhoto = (TextView) bottomSheetView.findViewById(R.id.tv_choose_photo);
        TextView cancelTv = (TextView) bottomSheetView.findViewById(R.id.tv_cancel);
        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                openCamera();
            }
        });
        choosePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                openGalleryPicker();
            }
        });

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * Creates an image file and exposes it through the FileProvider authority "<package>.provider"
     * so the camera app can write the full-size photo there. The result returns with request code
     * 101. If file creation throws, it is logged and no camera is launched.
     */
    private void openCamera(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = null;
        try{
            file = FileUtils.createImageFile(getActivity());
        } catch (IOException ex) {
            Log.e(logTag, "exception", ex);
        }
        if (file != null) {
            cameraImageUri = FileProvider.getUriForFile(getActivity(),
                    CommonUtilities.getAppPackageName(getActivity()) + ".provider",
                    file);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            startActivityForResult(takePictureIntent, 101);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED) {
            FileUtils.deleteFile(tempImageFile);
        } else if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            Uri imageUri = data.getData();
            Log.d(logTag, "ori source uri: " + imageUri);
            try{
                // The picked image is decoded and saved as a local file, and the crop then reads
                // that file. If this step throws, imageUri still holds the original document Uri
                // and the crop is tried on it.
                FileUtils.deleteFile(tempImageFile);
                Bitmap selectedImage = FileUtils.getBitmapFromUri(getActivity(), imageUri);
                tempImageFile = FileUtils.saveBitmap(getActivity(), selectedImage, null);
                imageUri = Uri.fromFile(tempImageFile);
                Log.d(logTag, "source uri: " + imageUri);
            } catch (Exception e){
                Log.e(logTag, "exception", e);
            }
            try {
                // Each crop writes to a new temp JPEG in the cache directory. The output is forced
                // to 1:1, capped at 500×500 and compressed at quality 100.
                Uri destinationUri = Uri.fromFile(File.createTempFile("img",".jpg",
                                getActivity().getApplicationContext().getCacheDir()));
                UCrop.Options options = new UCrop.Options();
                options.setToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
                options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                options.setCompressionQuality(100);
                options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                options.setToolbarWidgetColor(getResources().getColor(R.color.colorWhite));
                UCrop uCrop = UCrop.of(imageUri, destinationUri);
                uCrop.withAspectRatio(1.0f, 1.0f);
                uCrop.withMaxResultSize(500, 500);
                uCrop.withOptions(options);

                // Starting with this fragment sends the crop result back here under
                // UCrop.REQUEST_CROP.
                uCrop.start(getActivity(), this);
            } catch (Exception e) {
                Log.e(logTag, "exception", e);
                FileUtils.deleteFile(tempImageFile);
                CommonUtilities.showToast(getActivity(),getResources().getString(R.string.txt_fail_try_again));
            }

        } else if(requestCode == 101 && resultCode == Activity.RESULT_OK){
            try{
                Log.d(logTag, "source uri: " + cameraImageUri);
                // The camera photo is cropped straight from cameraImageUri, with the same options
                // as the gallery path.
                Uri destinationUri = Uri.fromFile(File.createTempFile("img_",".jpg",
                        getActivity().getApplicationContext().getCacheDir()));

                UCrop.Options options = new UCrop.Options();
                options.setToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
                options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                options.setCompressionQuality(100);
                options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                options.setToolbarWidgetColor(getResources().getColor(R.color.colorWhite));

                UCrop uCrop = UCrop.of(cameraImageUri, destinationUri);
                uCrop.withAspectRatio(1.0f, 1.0f);
                uCrop.withMaxResultSize(500, 500);
                uCrop.withOptions(options);
                uCrop.start(getActivity(), this);
            } catch (Exception e){
                Log.e(logTag, "exception", e);
                CommonUtilities.showToast(getActivity(),getResources().getString(R.string.txt_fail_try_again));
            }

        } else if(requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK){
            // Only the path and a preview are set here; the upload waits until the profile is
            // saved. The gallery copy is no longer needed once the crop output exists, so it is
            // deleted.
            final Uri resultUri = UCrop.getOutput(data);
            Log.i(logTag, "result uri: " + resultUri);
            try{
                imagePath = FileUtils.getPathFromUri(getActivity(), resultUri);
                ImageLoader.getInstance().displayImage(resultUri.toString(), profileImageView);
            } catch (Exception e){
                Log.e(logTag, "exception", e);
                CommonUtilities.showToast(getActivity(),getResources().getString(R.string.txt_fail_try_again));
            }
            FileUtils.deleteFile(tempImageFile);
        } else if (resultCode == UCrop.RESULT_ERROR) {
            final Throwable cropError = UCrop.getError(data);
            if(cropError != null){
                Log.e(logTag, "exception", cropError);
            }
            CommonUtilities.showToast(getActivity(),getResources().getString(R.string.txt_invalid_image_format));
            FileUtils.deleteFile(tempImageFile);
        } else {
            // Any other combination, such as RESULT_OK with an unknown request code, gets the
            // generic failure toast.
            CommonUtilities.showToast(getActivity(),getResources().getString(R.string.txt_fail_try_again));
            FileUtils.deleteFile(tempImageFile);
        }
    }

    /**
     * Collects the missing ones among camera, write-storage and read-storage and requests them
     * with code 1, returning false so callers act only on true. Example: camera granted and both
     * storage permissions missing means two are requested and the method returns false.
     */
    private boolean checkAndRequestPermissions() {
        resumeFromSettings = false;

        int cameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        int writePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
            return false;
        }
        return true;
    }

    /**
     * Non-cancelable message dialog whose OK both dismisses it and pops the back stack, so a
     * successful save closes the edit screen.
     */
    private void showMessageDialog(String message){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(view);

        alertDialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        final Button okBtn = (Button) view.findViewById(R.id.btn_ok);
        final TextView msgTv = (TextView) view.findViewById(R.id.tv_msg);

        try{
            msgTv.setText(message);
        }catch (Exception e){
            Log.e(logTag, "" + e.getMessage());
        }

        messageDialog = alertDialogBuilder.create();
        // A transparent window background lets the custom dialog_common layout supply its own
        // shape.
        messageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        messageDialog.show();
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageDialog.dismiss();
                popBackStack(getActivity());
            }
        });
    }

    private void bindViews(View v){
        rootLayout = (LinearLayout) v.findViewById(R.id.ll_root);
        profileImageView = (CircleImageView) v.findViewById(R.id.iv_profile);
        countryLayout = (LinearLayout) v.findViewById(R.id.ll_country);
        designationLayout = (LinearLayout) v.findViewById(R.id.ll_designation);
        companyLayout = (LinearLayout) v.findViewById(R.id.ll_company_name);
        fullNameEdit = (EditText) v.findViewById(R.id.edt_full_name);
        designationEdit = (EditText) v.findViewById(R.id.edt_designation);
        companyNameEdit = (EditText) v.findViewById(R.id.edt_company_name);
        mobileEdit = (EditText) v.findViewById(R.id.edt_mobile_number);
        registerButton = (Button) v.findViewById(R.id.btn_register);
        countryTextView = (TextView) v.findViewById(R.id.tv_country);
        titleView = (TextView) v.findViewById(R.id.tv_title);
        emailTextView = (TextView) v.findViewById(R.id.tv_email);
        backButton = (ImageButton) v.findViewById(R.id.ib_left);
        countrySpinner = (SearchableSpinner) v.findViewById(R.id.spin_country);


        // Beyond binding, the shared header is set up with the edit-profile title and a back
        // arrow.
        titleView.setText(getResources().getString(R.string.txt_edit_profile));
        backButton.setBackgroundResource(R.drawable.ic_arrow_back);
    }
    /**
     * The same listener serves both buttons, and the caller switches on which to tell them apart.
     * Non-cancelable, so the user must pick one.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener){
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setMessage(msg);
        builder.setPositiveButton(getResources().getString(R.string.txt_ok), listener);
        builder.setNegativeButton(getResources().getString(R.string.txt_cancel), listener);
        builder.setCancelable(false);
        builder.show();
    }

    private void showPermissionSettingsDialog(String msg){
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setMessage(msg);
        builder.setPositiveButton(getResources().getString(R.string.txt_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens this app's details screen in system settings, where the denied permissions
                // can be granted by hand.
                resumeFromSettings = true;
                // Opens the application information screen. in the settings screen, the user can grant some special permission.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + CommonUtilities.getAppPackageName(getActivity())));
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Pops the top entry from the activity's support fragment manager; both the back button and
     * the success dialog use it.
     */
    public static void popBackStack(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack();
    }

    /**
     * Runs only from editProfileTask's success path. The loading indicator that task showed stays
     * up until this task's onPostExecute dismisses it. The user ID is captured when the task is
     * created on the main thread.
     */
    private class uploadImageTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService(getActivity());
        private final String actionName = actionEditImage;
        private final String userId = currentUser.getUserId();
        private String fileName;

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new RequestParams();
            requestParams.addParam("sAction", actionName);
            requestParams.addParam("userid", userId);
            requestParams.addParam("editImage", "true");
            try {
                // If the file is missing, the error is logged and the request is still posted,
                // without the file part.
                requestParams.addFile("file", new File(imagePath));
            } catch ( FileNotFoundException e) {
                Log.e(getLogTag(), "exception", e);
            }
            responseMap = webService.postEndpoint("/rest/user_register.php", requestParams);
            uploadSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (uploadSuccess) {
                try {
                    // On success, the server's "data" array is expected to hold an object whose
                    // "filename" becomes the session's profile image.
                    responseData = new JSONArray(responseMap.get("data").toString());
                    fileName = responseData.getJSONObject(0).getString("filename");
                } catch (JSONException e) {
                    Log.e(getLogTag(), "exception", e);
                    Log.d(getLogTag(), "Fail to catch json data. ");
                }
            } else {
                Log.e(getLogTag(), "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void responses) {
            super.onPostExecute(responses);
            CommonUtilities.dismissLoading();

            if (uploadSuccess) {
                sessionManager.setProfileImage(fileName);
                // The same three local refresh broadcasts as the text-only path, so other screens
                // reload the menu, admin list and profile view.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction("com.ixririx.imerchant.main_activity.refresh_menu"));
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction("com.ixririx.imerchant.manage_admin.refresh"));
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction("com.ixririx.imerchant.view_profile.refresh"));
                showMessageDialog(getResources().getString(R.string.txt_profile_updated_successfully));
            } else {
                CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_profile_update_fail), false);
            }

        }
    }
    /**
     * Saves the text fields. The constructor takes the validated form values and adds the session
     * user's email, and the user ID and type are read from the session user when the task is
     * created.
     */
    private class editProfileTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService(getActivity());
        private final String actionName = actionEditProfile;
        private final String userId = currentUser.getUserId();
        private final String userType = currentUser.getUserType();
        private final String country, fullName, designation, companyName, mobile, email;

        editProfileTask(String country, String fullName, String designation, String companyName, String mobile){
            this.country = country;
            this.fullName = fullName;
            this.designation = designation;
            this.companyName = companyName;
            this.mobile = mobile;
            this.email = currentUser.getEmail();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new RequestParams();
            // The action name is sent under both "action" and "sAction".
            requestParams.addParam("action", actionName);
            requestParams.addParam("sAction", actionName);
            requestParams.addParam("userId", userId);
            requestParams.addParam("name", fullName);
            requestParams.addParam("email", email);
            requestParams.addParam("designation", designation);
            requestParams.addParam("sCompany", companyName);
            requestParams.addParam("sCountry", country);
            requestParams.addParam("mobile", mobile);
            requestParams.addParam("userType", userType);
            responseMap = webService.fetchEndpoint("/rest/user_register.php", requestParams);
            profileUpdateSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (!profileUpdateSuccess) {
                Log.e(getLogTag(), "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading indicator shown here is dismissed either below or, when an image
            // follows, by uploadImageTask.
            CommonUtilities.showLoading(getActivity());
        }

        @Override
        protected void onPostExecute(Void responses) {
            super.onPostExecute(responses);
            if (profileUpdateSuccess) {
                // Session fields are updated before any image upload, so the saved text stays
                // stored locally even if the upload then fails.
                sessionManager.setCountry(country);
                sessionManager.setName(fullName);
                sessionManager.setCompany(companyName);
                sessionManager.setDesignation(designation);
                sessionManager.setMobileNo(mobile);
                Log.d(getLogTag(), "image path: " + imagePath);
                if(!TextUtils.isEmpty(imagePath)){
                    new uploadImageTask().execute();
                } else{
                    CommonUtilities.dismissLoading();
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction("com.ixririx.imerchant.main_activity.refresh_menu"));
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction("com.ixririx.imerchant.manage_admin.refresh"));
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent().setAction("com.ixririx.imerchant.view_profile.refresh"));
                    showMessageDialog(getResources().getString(R.string.txt_profile_updated_successfully));
                }
            } else {
                CommonUtilities.dismissLoading();
                CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_profile_update_fail), false);
            }
        }
    }
    /**
     * Fetches the country list, stores the raw "data" JSON in settings, and then rebuilds the
     * spinner and fills the form on the main thread.
     */
    private class getCountryTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService(getActivity());
        private final String actionName = actionGetCountries;
        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new RequestParams();
            requestParams.addParam("sAction", actionName);
            requestParams.addParam(actionName, "");
            responseMap = webService.fetchEndpoint("/rest/user_register.php", requestParams);
            countriesSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (countriesSuccess) {
                try {
                    responseData = new JSONArray(responseMap.get("data").toString());
                    // Only the JSON string is stored here; onPostExecute reads it back through
                    // settingsManager.getCountries, so this path ends with the same list form as
                    // the cached path.
                    settingsManager.setCountries(responseData.toString());
                } catch (JSONException e) {
                    Log.e(getLogTag(), "exception", e);
                    Log.d(getLogTag(), "Fail to catch json data. ");
                }
            } else {
                Log.e(getLogTag(), "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoading(getActivity());
        }

        @Override
        protected void onPostExecute(Void responses) {
            super.onPostExecute(responses);
            CommonUtilities.dismissLoading();
            // A failed request or an empty stored list both fall back to a single default country.
            // In every branch the spinner is built before populateProfileFields runs, which the
            // selection logic relies on.
            if (countriesSuccess) {
                countries = settingsManager.getCountries();
                if ((countries != null) && !countries.isEmpty()) {
                    setupCountrySpinner();
                } else {
                    countries = new ArrayList<>();
                    countries.add(defaultCountry);
                    setupCountrySpinner();
                }
            } else {
                countries = new ArrayList<>();
                countries.add(defaultCountry);
                setupCountrySpinner();
            }
            populateProfileFields();
        }
    }
}
