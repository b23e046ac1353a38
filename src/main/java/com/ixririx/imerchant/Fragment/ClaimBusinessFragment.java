/*
 * Shows a form for claiming the store passed in the fragment arguments, collects the claimant's
 * details and one or two photos, and posts them as a claim request. The store's isVerified flag
 * picks one of two flows everywhere: verified stores show and require a selfie and send
 * reportClaim, and other stores hide it and send addClaim. Photos come either from the camera,
 * written straight into a file this fragment creates, or from the document picker, decoded and
 * re-saved as a temp copy. Either way the chosen photo ends up as licensePath or selfiePath, which
 * submitClaim validates and claimBusinessTask uploads. Request codes 101 to 104 link openCamera
 * and openGallery to onActivityResult, and code 1 links checkPermissions to
 * onRequestPermissionsResult.
 */
package com.ixririx.imerchant.Fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.ixririx.imerchant.Model.StoreDetails;
import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.ClickUtils;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.FileUtils;
import com.ixririx.imerchant.Utils.NetworkUtils;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SessionManager;
import com.ixririx.imerchant.Utils.ValidationUtils;
import com.ixririx.imerchant.Utils.WebServiceUtils.RequestParams;
import com.ixririx.imerchant.Utils.WebServiceUtils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClaimBusinessFragment extends Fragment {
    /**
     * Log tag for every message written by this fragment and its inner task.
     */
    public static final String TAG = ClaimBusinessFragment.class.getSimpleName();

    private ConstraintLayout rootLayout, licenseUploadLayout, selfieUploadLayout;
    private ScrollView contentScrollView;
    private ImageButton backButton;
    private TextView titleView, descriptionView;
    private ImageView statusImage, licenseImage, selfieImage, addLicenseImage, addSelfieImage;
    private LinearLayout uploadLicenseButtonLayout, uploadSelfieButtonLayout;
    private EditText fullNameEdit, emailEdit, phoneEdit, designationEdit, licenseNoEdit, licenseUploadEdit, selfieUploadEdit;
    private Button submitButton;


    private SessionManager sessionManager;

    /**
     * Tag of the screen that opened this one, read from the "fragment_from" argument; onDestroy
     * compares it with StoreDetailsFragment.TAG to decide whether to restore the dark status bar.
     */
    private String fragmentFrom;
    /**
     * Store being claimed, read from the "store" argument in onCreate; initViews, submitClaim,
     * showSuccessDialog and the task all call isVerified on it, so it has to be present before the
     * view is built.
     */
    private StoreDetails storeDetails;
    /**
     * Set to true just before the app settings screen is opened, and cleared again by onResume and
     * by every checkPermissions call.
     */
    private boolean returnedFromSettings = false;
    /**
     * Success dialog kept in a field so the close button's listener, created after the dialog, can
     * dismiss it.
     */
    private AlertDialog dialog;

    /**
     * Camera files are the empty targets handed to the camera app; temp files are the copies this
     * fragment makes of gallery picks and deletes when replaced, after a successful submit and in
     * onDestroy.
     */
    private File licenseCameraFile, selfieCameraFile, licenseTempFile, selfieTempFile;
    /**
     * FileProvider content URIs for the camera files, passed to the camera as its output and
     * reused to load the preview.
     */
    private Uri licenseCameraUri, selfieCameraUri;
    /**
     * Absolute paths of the photos to upload; null until a photo is picked, and submitClaim treats
     * an empty value as no photo yet.
     */
    private String licensePath, selfiePath;

    /**
     * Replaced by a fresh instance at the start of each doInBackground, so fields and files from
     * an earlier attempt are never sent again.
     */
    private RequestParams requestParams = new RequestParams();
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs the latter on the main
     * thread only after the former has returned.
     */
    private Boolean requestSuccess;
    private HashMap<String, Object> responseData;
    /**
     * Action names sent twice in each request, as both "sAction" and "action"; verified stores use
     * reportClaim and the rest addClaim.
     */
    private String addClaimAction = "addClaim";
    private String reportClaimAction = "reportClaim";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.getUser(false);

        // Arguments are read here, before onCreateView, because initViews already needs
        // storeDetails to choose titles and the selfie section.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("fragment_from");
            storeDetails = (StoreDetails) bundle.getSerializable("store");
            Log.d(TAG, "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_claim_business, container, false);

        // Views are looked up before listeners are attached, since setupListeners dereferences
        // every field that initViews fills.
        initViews(view);
        setupListeners();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "on destroy");
        // The dark status bar colour is put back only when this screen was opened from the store
        // details screen.
        if (fragmentFrom.equals(StoreDetailsFragment.TAG)) {
            CommonUtilities.setStatusBarColor(getActivity(), getResources().getColor(R.color.colorDarkStatusBar));
        }

        // Only the gallery copies are removed here; files written by the camera stay where
        // FileUtils.createImageFile placed them.
        FileUtils.deleteFile(licenseTempFile);
        FileUtils.deleteFile(selfieTempFile);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancel is checked before the switch because data can be null here, and every case below
        // reads from it or from the camera fields. The photos chosen before stay in use.
        if (resultCode == FragmentActivity.RESULT_CANCELED) { // When intent is canceled to open image
            return;
        }

        // Codes 101 and 103 come from openCamera and 102 and 104 from openGallery; within each
        // case any result other than OK, cancel having returned already, shows a retry toast.
        switch (requestCode) {
            case 102: // business license photo chosen from gallery
                if (resultCode == FragmentActivity.RESULT_OK) {
                    Uri sourceUri = data.getData();
                    Log.d(TAG, "ori source uri: " + sourceUri);

                    // The picked document is decoded and saved as a local temp file so the upload
                    // reads a file this fragment owns; if any step throws, the error is logged and
                    // sourceUri keeps the picker's URI.
                    try { // copy image file to temp
                        // Delete previous temp file
                        FileUtils.deleteFile(licenseTempFile);

                        Bitmap bitmap = FileUtils.getBitmapFromUri(getActivity(), sourceUri);
                        // Save bitmap to temp file
                        licenseTempFile = FileUtils.saveBitmap(getActivity(), bitmap, null);
                        // From here on the preview and the stored path both refer to the copy, for
                        // example a content URI from the picker becomes a file URI of the new temp
                        // file.
                        sourceUri = Uri.fromFile(licenseTempFile);
                        Log.d(TAG, "source uri: " + sourceUri);
                    } catch (Exception e) {
                        Log.e(TAG, "exception", e);
                    }

                    try {
                        // licensePath is the value submitClaim checks and the task uploads, so a
                        // failure here leaves the previous photo, if any, in place.
                        licensePath = FileUtils.getPathFromUri(getActivity(), sourceUri);
                        // The image loads asynchronously; the add icon is hidden only when loading
                        // completes, so a failed load keeps the placeholder visible.
                        ImageLoader.getInstance().displayImage(sourceUri.toString(), licenseImage, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                addLicenseImage.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                            }
                        });

                        // Only the file name is shown in the field, and clearing its error removes
                        // the message that submitClaim may have set.
                        licenseUploadEdit.setText(FileUtils.getFileName(licensePath));
                        licenseUploadEdit.setError(null);
                    } catch (Exception e) {
                        Log.e(TAG, "exception", e);
                    }
                } else {
                    CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                }
                break;
            // Same steps as the license pick, using the selfie temp file, selfie preview and
            // selfie field.
            case 104: // selfie photo chosen from gallery
                if (resultCode == FragmentActivity.RESULT_OK) {
                    Uri sourceUri = data.getData();
                    Log.d(TAG, "ori source uri: " + sourceUri);

                    try { // copy image file to temp
                        // Delete previous temp file
                        FileUtils.deleteFile(selfieTempFile);

                        Bitmap bitmap = FileUtils.getBitmapFromUri(getActivity(), sourceUri);
                        // Save bitmap to temp file
                        selfieTempFile = FileUtils.saveBitmap(getActivity(), bitmap, null);
                        sourceUri = Uri.fromFile(selfieTempFile);
                        Log.d(TAG, "source uri: " + sourceUri);
                    } catch (Exception e) {
                        Log.e(TAG, "exception", e);
                    }

                    try {
                        selfiePath = FileUtils.getPathFromUri(getActivity(), sourceUri);
                        ImageLoader.getInstance().displayImage(sourceUri.toString(), selfieImage, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                addSelfieImage.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                            }
                        });
                        selfieUploadEdit.setText(FileUtils.getFileName(selfiePath));
                        selfieUploadEdit.setError(null);
                    } catch (Exception e) {
                        Log.e(TAG, "exception", e);
                    }
                } else {
                    CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                }
                break;
            case 101: // business license photo taken with camera
                if (resultCode == FragmentActivity.RESULT_OK) {
                    try {
                        Log.d(TAG, "source uri: " + licenseCameraUri);

                        // The camera wrote into the file created in openCamera, so its path is
                        // used directly and no copy is made; this relies on licenseCameraFile and
                        // licenseCameraUri still holding the values set there.
                        licensePath = licenseCameraFile.getAbsolutePath();
                        ImageLoader.getInstance().displayImage(licenseCameraUri.toString(), licenseImage, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                addLicenseImage.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                            }
                        });

                        licenseUploadEdit.setText(FileUtils.getFileName(licensePath));
                        licenseUploadEdit.setError(null);
                    } catch (Exception e) {
                        Log.e(TAG, "exception", e);
                    }
                } else {
                    CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                }
                break;
            case 103: // selfie photo taken with camera
                if (resultCode == FragmentActivity.RESULT_OK) {
                    try {
                        // Same as the license camera case, using the selfie file and URI set in
                        // openCamera.
                        selfiePath = selfieCameraFile.getAbsolutePath();
                        ImageLoader.getInstance().displayImage(selfieCameraUri.toString(), selfieImage, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                addSelfieImage.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                            }
                        });
                        selfieUploadEdit.setText(FileUtils.getFileName(selfiePath));
                        selfieUploadEdit.setError(null);
                    } catch (Exception e) {
                        Log.e(TAG, "exception", e);
                    }
                } else {
                    CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                }
                break;
            // Any other request code is treated as a failed pick.
            default:
                CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "Permission callback called-------");
        // Only code 1, used by checkPermissions, is handled; other codes are ignored.
        switch (requestCode) {
            case 1: {
                // Every permission starts as granted so that those not part of this request,
                // already granted before, still pass the check below; the real results then
                // overwrite the requested ones. Example: only CAMERA was requested and denied, so
                // the map holds CAMERA denied and both storage entries granted, and the dialog
                // logic runs.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initialize the map with all permissions
                perms.put(android.Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // Fill with actual results from user
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    // When all three are granted nothing else happens here, so the user taps the
                    // upload control again to open the chooser.
                    if (perms.get(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                            || perms.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || perms.get(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "Some permissions are not granted, ask again ");
                        // Permission denied without "never ask again": explain the usage and ask again
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.CAMERA) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            showPermissionDialog(getResources().getString(R.string.permission_required), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case Dialog.BUTTON_POSITIVE:
                                            // Calling checkPermissions again requests only the
                                            // permissions that are still missing.
                                            checkPermissions();
                                            break;
                                        case Dialog.BUTTON_NEGATIVE:
                                            dialog.dismiss();
                                            break;
                                    }
                                }
                            });
                        }
                        // Permission denied with "never ask again": send the user to the app settings
                        else {
                            showPermissionSettingsDialog(getResources().getString(R.string.permission_required_go_to_setting));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Coming back from the settings screen only clears the flag; the next tap rechecks
        // permissions through checkPermissions.
        if (returnedFromSettings) { // Check when back from permission settings
            returnedFromSettings = false;
        }
    }

    private void setupListeners() {
        CommonUtilities.setupHideKeyboardOnTouch(getActivity(), rootLayout);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack(getActivity());
            }
        });

        // Touching the scroll area clears focus from both upload fields so that focusing one again
        // fires its focus listener and reopens the chooser; returning false lets the scroll view
        // still handle the touch.
        contentScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                clearEditFocus();
                return false;
            }
        });

        // The keyboard is hidden on every scroll step, not only when scrolling starts.
        contentScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                CommonUtilities.hideKeyboard(getActivity(), v);
            }
        });

        //  Upload Business License
        View.OnClickListener choosePhotoForBusinessLicenseListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkPermissions()) {
                    if (!ClickUtils.isFastClick(1000L)) {
                        // The license error is cleared before choosing, so a message from a failed
                        // submit disappears as soon as the user starts choosing.
                        licenseUploadEdit.setError(null);
                        showImageChooser("businessLicense");
                    }
                }
            }
        };
        uploadLicenseButtonLayout.setOnClickListener(choosePhotoForBusinessLicenseListener);
        licenseUploadLayout.setOnClickListener(choosePhotoForBusinessLicenseListener);
        // The upload field itself also opens the chooser, through focus rather than a click
        // listener.
        licenseUploadEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The chooser opens only when the field gains focus, not when it loses it, and,
                // as for a tap, only with the permissions granted.
                if (hasFocus && checkPermissions() && !ClickUtils.isFastClick(1000L)) {
                    showImageChooser("businessLicense");
                }
            }
        });

        // Add selfie
        View.OnClickListener choosePhotoForSelfieListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkPermissions()) {
                    if (!ClickUtils.isFastClick(1000L)) {
                        showImageChooser("selfie");
                    }
                }
            }
        };
        uploadSelfieButtonLayout.setOnClickListener(choosePhotoForSelfieListener);
        selfieUploadLayout.setOnClickListener(choosePhotoForSelfieListener);
        // Focus on the selfie field opens the chooser under the same conditions as the license
        // field.
        selfieUploadEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && checkPermissions() && !ClickUtils.isFastClick(1000L)) {
                    showImageChooser("selfie");
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitClaim();
            }
        });
    }

    /**
     * Builds a non-cancelable dialog whose close button also leaves this screen, so after a
     * successful claim the user always returns to the previous screen.
     */
    private void showSuccessDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout rootView = dialogView.findViewById(R.id.layout_root);
        Button okButton = dialogView.findViewById(R.id.btn_ok);
        TextView messageText = dialogView.findViewById(R.id.tv_msg);
        try {
            okButton.setText(getResources().getString(R.string.txt_close));

            // The message is picked by the store's verified flag, and its "[email]" placeholder is
            // replaced by a coloured HTML font tag that Html.fromHtml renders as styled text.
            if (storeDetails.isVerified()) {
                messageText.setText(Html.fromHtml(getResources().getString(
                        R.string.txt_claim_verified_business_success_message)
                                .replace("[email]",
                                        "<font color=\"#00baf2\">claim@company.example</font>")));
            } else {
                messageText.setText(Html.fromHtml(getResources().getString(
                        R.string.txt_claim_pending_business_success_message)
                                .replace("[email]",
                                        "<font color=\"#00baf2\">claim@company.example</font>")));
            }
        } catch (Exception e) {
            // A failure while setting texts is only logged; the dialog is still created and shown.
            Log.e(TAG, "" + e.getMessage());
        }

        dialog = builder.create();

        // A transparent window background leaves only the inflated layout's own background drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // The listener is attached after show, which still works because no click can be handled
        // before this method returns on the main thread.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                popBackStack(getActivity());
            }
        });
    }

    /**
     * Validates the form top to bottom and stops at the first failing field, setting its error and
     * focusing it; example: with an empty name and an empty email only the name gets an error. The
     * task starts only when every check passes and a network is available.
     */
    private void submitClaim() {
        // All errors are cleared first so at most one message, from the current check, is shown.
        fullNameEdit.setError(null);
        emailEdit.setError(null);
        phoneEdit.setError(null);
        designationEdit.setError(null);
        licenseNoEdit.setError(null);
        licenseUploadEdit.setError(null);
        selfieUploadEdit.setError(null);

        String fullName = fullNameEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString().trim();
        String designation = designationEdit.getText().toString().trim();
        String licenseNo = licenseNoEdit.getText().toString().trim();

        if (TextUtils.isEmpty(fullName)) {
            fullNameEdit.setError(getResources().getString(R.string.txt_please_enter_full_name));
            fullNameEdit.requestFocus();
        } else if (TextUtils.isEmpty(email)) {
            emailEdit.setError(getResources().getString(R.string.txt_please_enter_business_email));
            emailEdit.requestFocus();
        } else if (!ValidationUtils.isValidEmail(email)) {
            emailEdit.setError(getResources().getString(R.string.txt_invalid_email));
            emailEdit.requestFocus();
        } else if (TextUtils.isEmpty(phone)) {
            phoneEdit.setError(getResources().getString(R.string.txt_please_enter_contact_no));
            phoneEdit.requestFocus();
        } else if (TextUtils.isEmpty(designation)) {
            designationEdit.setError(getResources().getString(R.string.txt_please_enter_position_or_designation));
            designationEdit.requestFocus();
        } else if (TextUtils.isEmpty(licenseNo)) {
            licenseNoEdit.setError(getResources().getString(R.string.txt_please_enter_business_license_no));
            licenseNoEdit.requestFocus();
        } else if (TextUtils.isEmpty(licensePath)) {
            licenseUploadEdit.setError(getResources().getString(R.string.txt_please_upload_your_business_license));
            licenseUploadEdit.requestFocus();
        } else if (storeDetails.isVerified() && TextUtils.isEmpty(selfiePath)) {
            selfieUploadEdit.setError(getResources().getString(R.string.txt_please_take_a_selfie));
            selfieUploadEdit.requestFocus();
        } else {
            if (NetworkUtils.isNetworkAvailable(getActivity(), true, false)) {
                // Arguments follow the constructor's order, with designation before phone.
                new claimBusinessTask(fullName, email, designation, phone, licenseNo)
                        .execute();
            }
        }
    }

    /**
     * Sends the claim off the main thread: onPreExecute shows the loading indicator,
     * doInBackground builds and posts the multipart request, and onPostExecute hides the indicator
     * and shows a toast or the success dialog. As an inner class it reads licensePath, selfiePath,
     * storeDetails and the response fields of the fragment directly.
     */
    private class claimBusinessTask extends AsyncTask<Void, Void, Void> {
        private WebService webService = new WebService(getActivity());

        private final String requestAction;
        private final String name, email, phone, designation, license, storeId, storeName;

        /**
         * Runs on the main thread when the task is created, capturing the action, store id and
         * store name from storeDetails together with the trimmed form values.
         */
        claimBusinessTask(String name, String email, String designation, String phone, String license) {
            if (storeDetails.isVerified()) {
                this.requestAction = reportClaimAction;
            } else {
                this.requestAction = addClaimAction;
            }

            this.name = name;
            this.email = email;
            this.designation = designation;
            this.phone = phone;
            this.license = license;
            this.storeId = storeDetails.getStoreId();
            this.storeName = storeDetails.getName();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Build request params
            requestParams = new RequestParams();

            requestParams.addParam("sRequestType", "POST");
            requestParams.addParam("sAction", requestAction);
            requestParams.addParam("action", requestAction);
            requestParams.addParam("sName", name);
            requestParams.addParam("sEmail", email);
            requestParams.addParam("sDesignation", designation);
            requestParams.addParam("sPhone", phone);
            requestParams.addParam("sLicense", license);
            requestParams.addParam("iStoreId", storeId);
            requestParams.addParam("iStoreName", storeName);
            try {
                // The license photo goes under "file", named by FileUtils.withJpgExtension; a
                // FileNotFoundException is logged and the request is still sent without it.
                requestParams.addFile("file", new File(licensePath), FileUtils.withJpgExtension(licensePath));
            } catch (FileNotFoundException e) {
                Log.e(TAG, "exception", e);
            }
            // The selfie is attached only for verified stores, the only case where submitClaim
            // required one.
            if (storeDetails.isVerified()) {
                try {
                    requestParams.addFile("selfie", new File(selfiePath), FileUtils.withJpgExtension(selfiePath));
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "exception", e);
                }
            }

            // Make a request to url and get response
            responseData = webService.postEndpoint("/rest/manageClaims.php", requestParams);
            // The "success" value is turned into text and parsed with Boolean.parseBoolean, so
            // only "true" in any letter case counts as success; for example "1" or "false" both
            // give false.
            requestSuccess = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));
            if (!requestSuccess) {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading indicator appears before the background work begins and is removed in
            // onPostExecute.
            CommonUtilities.showLoading(getActivity());
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The indicator is dismissed even if the fragment is no longer attached, so it is
            // never left on screen.
            CommonUtilities.dismissLoading();

            if (isAdded()) { // Ensure the fragment has been attached to an activity
                // The uploaded copies are only needed for the request, so they are removed once it
                // succeeds; after a failure they stay for the retry.
                if (requestSuccess) {
                    FileUtils.deleteFile(licenseTempFile);
                    FileUtils.deleteFile(selfieTempFile);
                }

                // The toast and the dialog both use resources and the activity, which is why they
                // run only inside the isAdded check.
                try {
                    // Check if got any response returned
                    if (!requestSuccess) {
                        CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                    } else {
                        showSuccessDialog();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
            }
        }
    }

    /**
     * Returns true only when camera, write storage and read storage are all granted. Otherwise it
     * requests just the missing ones with code 1 and returns false, so the caller does not open
     * the chooser this time and the result arrives in onRequestPermissionsResult. Example: camera
     * granted and both storage permissions missing requests two permissions and returns false.
     */
    private boolean checkPermissions() {
        returnedFromSettings = false;

        int permissionCAMERA = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA);
        int permissionStorage = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionReadStorage = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionCAMERA != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.CAMERA);
        }
        if (permissionStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionReadStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only the two upload fields lose focus, which is what lets their focus listeners fire again
     * on the next tap.
     */
    private void clearEditFocus() {
        licenseUploadEdit.clearFocus();
        selfieUploadEdit.clearFocus();
    }

    /**
     * Offers camera, gallery or cancel in a bottom sheet; imageType must be "businessLicense" or
     * "selfie", since openCamera and openGallery switch on those exact strings and do nothing for
     * any other value.
     */
    private void showImageChooser(final String imageType) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        View bottomSheetView = getActivity().getLayoutInflater().inflate(R.layout.dialog_bottom_sheet_image_chooser, null);

        // On tablets the material sheet container's background is set to transparent; the lookup
        // is wrapped in a try because the container may not be found, in which case the default
        // background stays.
        if (isTablet) {
            bottomSheetView = getActivity().getLayoutInflater().inflate(R.layout.dialog_bottom_sheet_image_chooser, null);
            bottomSheetDialog.setContentView(bottomSheetView);

            try {
                View bottomSheet = bottomSheetDialog.getWindow().findViewById(R.id.design_bottom_sheet);
                bottomSheet.setBackgroundResource(android.R.color.transparent);
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }
        } else {
            bottomSheetDialog.setContentView(bottomSheetView);
        }

        TextView takePhotoButton = bottomSheetView.findViewById(R.id.tv_take_photo);
        TextView choosePhotoButton = bottomSheetView.findViewById(R.id.tv_choose_photo);
        TextView cancelButton = bottomSheetView.findViewById(R.id.tv_cancel);

        // Each button dismisses the sheet before starting its action, so the sheet is gone when
        // the camera or picker returns.
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                openCamera(imageType);
            }
        });

        choosePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                openGallery(imageType);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
            }
        });

        bottomSheetDialog.show();
    }

    /**
     * Looks up every view and sets the texts, status icon and selfie visibility for the two flows,
     * verified or pending.
     */
    private void initViews(View view) {
        rootLayout = view.findViewById(R.id.cl_root);
        licenseUploadLayout = view.findViewById(R.id.cl_business_license_photo);
        selfieUploadLayout = view.findViewById(R.id.cl_add_selfie);
        contentScrollView = view.findViewById(R.id.sv_content);
        backButton = view.findViewById(R.id.ib_left);
        titleView = view.findViewById(R.id.tv_title);
        descriptionView = view.findViewById(R.id.tv_description);
        statusImage = view.findViewById(R.id.iv_status);
        licenseImage = view.findViewById(R.id.iv_business_license);
        selfieImage = view.findViewById(R.id.iv_selfie);
        addLicenseImage = view.findViewById(R.id.iv_add_business_license);
        addSelfieImage = view.findViewById(R.id.iv_add_selfie);
        uploadLicenseButtonLayout = view.findViewById(R.id.ll_upload_business_license);
        uploadSelfieButtonLayout = view.findViewById(R.id.ll_upload_selfie);
        fullNameEdit = view.findViewById(R.id.edt_full_name);
        emailEdit = view.findViewById(R.id.edt_email);
        phoneEdit = view.findViewById(R.id.edt_phone_number);
        designationEdit = view.findViewById(R.id.edt_designation);
        licenseNoEdit = view.findViewById(R.id.edt_business_license);
        licenseUploadEdit = view.findViewById(R.id.edt_upload_business_license);
        selfieUploadEdit = view.findViewById(R.id.edt_upload_selfie);
        submitButton = view.findViewById(R.id.btn_submit);

        backButton.setBackgroundResource(R.drawable.ic_arrow_back);

        // Verified stores show the selfie button and area, which submitClaim and the task then
        // require and upload.
        if (storeDetails.isVerified()) { // for verified business
            titleView.setText(getResources().getString(R.string.txt_i_am_the_true_owner));
            uploadSelfieButtonLayout.setVisibility(View.VISIBLE);
            selfieUploadLayout.setVisibility(View.VISIBLE);

            statusImage.setImageResource(R.drawable.ic_store_claim);

            descriptionView.setText(getResources().getString(R.string.txt_claim_verified_store_description));
        } else { // for pending business
            titleView.setText(getResources().getString(R.string.txt_claim_my_business));
            uploadSelfieButtonLayout.setVisibility(View.GONE);
            selfieUploadLayout.setVisibility(View.GONE);

            statusImage.setImageResource(R.drawable.ic_store_pending);

            descriptionView.setText(getResources().getString(R.string.txt_claim_pending_store_description));
        }
    }

    /**
     * Offers to open the app's details page in system settings when the user has blocked the
     * permission prompts; the dialog cannot be dismissed by tapping outside it.
     */
    private void showPermissionSettingsDialog(String msg) {
        final AlertDialog.Builder builder = new AlertDialog
                .Builder(getActivity());
        builder
                .setMessage(msg)
                .setPositiveButton(
                        getResources().getString(R.string.txt_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The flag is set before leaving, so onResume knows the user is
                                // coming back from settings.
                                returnedFromSettings = true;
                                // The package URI makes the settings screen open on this app's own
                                // details page.
                                Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + CommonUtilities.getAppPackageName(getActivity())));
                                startActivity(myAppSettings);
                            }
                        })
                .setNegativeButton(
                        getResources().getString(R.string.txt_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Creates an empty image file, exposes it through FileProvider and asks the camera to write
     * the full image there with EXTRA_OUTPUT; the authority built from the package name plus
     * ".provider" has to match the provider declared for the app. The matching case in
     * onActivityResult then reads the same file and URI fields.
     */
    private void openCamera(String imageType) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        switch (imageType) {
            case "businessLicense":
                // The field is reset first so a failed file creation leaves null, not a file from
                // an earlier shot, and no camera is launched.
                licenseCameraFile = null;
                try {
                    licenseCameraFile = FileUtils.createImageFile(getActivity());
                } catch (IOException e) {
                    Log.e(TAG, "exception", e);
                }
                // Continue only if the File was successfully created
                if (licenseCameraFile != null) {
                    licenseCameraUri =
                            FileProvider.getUriForFile(getActivity(),
                                    CommonUtilities.getAppPackageName(getActivity()) + ".provider", licenseCameraFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, licenseCameraUri);

                    startActivityForResult(intent, 101);
                }
                break;
            case "selfie":
                selfieCameraFile = null;
                try {
                    selfieCameraFile = FileUtils.createImageFile(getActivity());
                } catch (IOException e) {
                    Log.e(TAG, "exception", e);
                }
                // Continue only if the File was successfully created
                if (selfieCameraFile != null) {
                    selfieCameraUri =
                            FileProvider.getUriForFile(getActivity(),
                                    CommonUtilities.getAppPackageName(getActivity()) + ".provider", selfieCameraFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, selfieCameraUri);

                    startActivityForResult(intent, 103);
                }
                break;
        }
    }

    /**
     * Opens the system document picker limited to openable images; the chosen URI comes back in
     * onActivityResult under code 102 or 104, where it is copied to a temp file.
     */
    private void openGallery(String imageType) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        switch (imageType) {
            // open gallery intent for user to choose photo
            case "businessLicense": // get business license photo from gallery
                startActivityForResult(intent, 102);
                break;
            case "selfie": // get selfie photo from gallery
                startActivityForResult(intent, 104);
                break;
        }
    }

    /**
     * Both buttons share the caller's listener, which tells them apart by the button constant it
     * receives.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setMessage(msg)
                .setPositiveButton(getResources().getString(R.string.txt_ok), listener)
                .setNegativeButton(getResources().getString(R.string.txt_cancel), listener);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Static so callers need only an activity; it pops the top entry of the activity's support
     * fragment manager, and the pop runs asynchronously rather than inside this call.
     */
    public static void popBackStack(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        fragmentManager.popBackStack();
    }
}
