/*
 * Shows one screen that either registers a new employee or shows an existing one passed in the
 * arguments under "employee". An existing employee's role, name and designation can be edited,
 * unless that employee's role is ADMIN; then every field is read-only and saving is hidden.
 * Tapping the profile image runs a permission check, a camera or document-picker intent, and a
 * square UCrop crop whose local result path is kept in photoPath. Saving validates the form and
 * starts an AsyncTask. Adding sends one request that carries the photo or a default image.
 * Updating sends one request and, when photoPath is set, a separate photo upload after it. The
 * tasks write the fragment's response, requestParams and result fields, and a success dialog
 * broadcasts a refresh and pops the back stack.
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
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SessionManager;
import com.ixririx.imerchant.Utils.ValidationUtils;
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

/**
 * Camera, picker, crop and permission results all come back to this fragment's own callbacks, told
 * apart by request code: 101 for the camera, 102 for the document picker, UCrop.REQUEST_CROP for
 * the crop and 1 for the permission request.
 */
public class EmployeeDetailsFragment extends Fragment {

    public static final String TAG = EmployeeDetailsFragment.class.getSimpleName();

    /**
     * Read from the SessionManager in onCreate; addEmployeeTask reads its role and user id in its
     * constructor and its background step, so it has to be non-null whenever an employee is added.
     */
    private User loggedInUser;
    /**
     * Taken from the fragment arguments in onCreate; null means add mode, non-null means the
     * details of an existing employee, and bindViews, populateFields, setListeners, the spinner
     * listener and submitForm all branch on it.
     */
    private User employee;

    private SessionManager sessionManager;

    /**
     * Counts onItemSelected callbacks; in add mode the first callback, which comes from the
     * spinner settling on the prompt item, is ignored so it cannot fill in a role the user never
     * chose.
     */
    private int selectionCount = 0;
    /**
     * Holds the fixed text Manager or Employee once a role is picked and is sent as the role
     * parameter; an empty value means no role yet, and submitForm rejects that before any other
     * check.
     */
    private String selectedRole = "";
    /**
     * Set by submitForm just before it moves focus to roleEdit, so the focus listener shows the
     * error instead of opening the spinner; the focus listener clears it again.
     */
    private boolean skipRoleClick = false;
    /**
     * Set in bindViews when the passed employee's role is ADMIN; setListeners and populateFields
     * read it, so bindViews has to run before both of them.
     */
    private boolean isAdminUser = false;

    private LinearLayout rootLayout, roleLayout, mobileLayout, passwordLayout, confirmPasswordLayout;
    private ImageButton backButton;
    private CircleImageView profileImage;
    private Button saveButton;
    private EditText roleEdit, fullNameEdit, emailEdit, designationEdit, mobileEdit, passwordEdit, confirmPasswordEdit;
    private TextView titleText, emailText, roleText, fullNameText, designationText;

    private Spinner roleSpinner;

    /**
     * The action name is sent as both action and sAction by addEmployeeTask; updateAction and
     * updatePhotoAction below are used the same way by the other two tasks.
     */
    private String addAction = "addEmployee";

    /**
     * Last server reply, written by whichever task ran most recently on its background thread;
     * addEmployeeTask reads it again in onPostExecute to get the error text.
     */
    private HashMap<String, Object> response;
    private String updateAction = "updateEmployee";
    private AlertDialog messageDialog;
    /**
     * Each task replaces this with a fresh instance at the start of doInBackground, so parameters
     * from an earlier request never carry over into the next one.
     */
    private RequestParams requestParams = new RequestParams();


    /**
     * Boxed results of the add, update and photo requests; each stays null until its own task has
     * parsed a reply in doInBackground.
     */
    private Boolean addSuccess, updateSuccess, photoUpdateSuccess;
    private String updatePhotoAction = "updateEmployeePhoto";
    /**
     * Error text from the last reply; the add task's onPostExecute reads the reply again into a
     * local variable instead of using this field.
     */
    private String errorMessage;

    /**
     * Set to true when the settings screen is opened from showSettingsDialog, and cleared by
     * checkPermissions and by onResume.
     */
    private boolean permissionSettingsPending = false;

    /**
     * Intermediate file copy of a picked gallery image. It is deleted before a new copy replaces
     * it, after a crop result or crop error, on any cancelled result and in onDestroy.
     */
    private File tempImageFile;

    /**
     * Local path of the cropped image. When it is non-empty, the add task uploads it instead of
     * the default image and the update flow chains updateEmployeePhotoTask.
     */
    private String photoPath;

    /**
     * FileProvider Uri the camera writes its picture into; it survives process death through
     * onSaveInstanceState and onCreate.
     */
    private Uri cameraImageUri;

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment after a
     * configuration change or process death.
     */
    public EmployeeDetailsFragment() {

    }

    /**
     * Routes activity results by request code. A cancelled camera, picker or crop result deletes
     * the gallery copy and stops there. A crop error shows the invalid-format toast, and any other
     * unmatched combination, such as an OK result with an unknown code, ends in the generic
     * failure toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_CANCELED) {
            FileUtils.deleteFile(tempImageFile);
            return;
        }

        // Gallery result: the picked document Uri is decoded and saved into a file first, so UCrop
        // receives a plain file Uri instead of a content Uri.
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            Log.d(TAG, "ori source uri: " + uri);

            try {
                // Drops any earlier copy first so only the newest gallery image is kept on disk.
                FileUtils.deleteFile(tempImageFile);
                Bitmap theBitmap = FileUtils.getBitmapFromUri(getActivity(), uri);

                tempImageFile = FileUtils.saveBitmap(getActivity(), theBitmap, null);

                // If decoding or saving throws, uri still holds the original document Uri, and the
                // crop below is attempted with that instead.
                uri = Uri.fromFile(tempImageFile);
                Log.d(TAG, "source uri: " + uri);
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }

            try {
                // The crop output goes into a new temp file in the app's cache directory, created
                // fresh for every crop.
                File tempCropImageFile = File.createTempFile("img", ".jpg", getActivity().getApplicationContext().getCacheDir());
                Uri destination_uri = Uri.fromFile(tempCropImageFile);

                //Crop the image
                UCrop.Options options = new UCrop.Options();

                options.setToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
                options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                // JPEG at quality 100, so the cropped result loses as little as JPEG allows before
                // it is uploaded.
                options.setCompressionQuality(100);
                options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                options.setToolbarWidgetColor(getResources().getColor(R.color.colorWhite));

                UCrop cropImage = UCrop.of(uri, destination_uri);
                // A 1:1 aspect and a 500 by 500 cap: a 2000 by 1500 pick becomes a square of at
                // most 500 pixels per side.
                cropImage.withAspectRatio(1, 1);
                cropImage.withMaxResultSize(500, 500);
                cropImage.withOptions(options);
                // Passing this fragment makes the crop result return to this same onActivityResult
                // under UCrop.REQUEST_CROP.
                cropImage.start(getActivity(), this);
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
                CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                // No crop follows after this failure, so the gallery copy is removed here.
                FileUtils.deleteFile(tempImageFile);
            }
        } else if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            // Camera result: the picture already sits in the file behind cameraImageUri, so it
            // goes straight to the crop with the same square, 500-pixel settings as the gallery
            // path.
            try {
                Log.d(TAG, "source uri: " + cameraImageUri);
                File tempCropImageFile = File.createTempFile("img_", ".jpg", getActivity().getApplicationContext().getCacheDir());
                Uri destination_uri =  Uri.fromFile(tempCropImageFile);

                //Crop the image
                UCrop.Options options = new UCrop.Options();

                options.setToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
                options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

                options.setCompressionQuality(100);

                options.setCompressionFormat(Bitmap.CompressFormat.JPEG);

                options.setToolbarWidgetColor(getResources().getColor(R.color.colorWhite));

                // The camera wrote into cameraImageUri through EXTRA_OUTPUT, so the result Intent
                // is not read here. launchCamera set the Uri, or onCreate took it back from the
                // saved state when the app was ended meanwhile.
                UCrop cropImage = UCrop.of(cameraImageUri, destination_uri);
                cropImage.withAspectRatio(1, 1);
                cropImage.withMaxResultSize(500, 500);
                cropImage.withOptions(options);
                cropImage.start(getActivity(), this);
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
                CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
            }
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            // Crop finished: the output Uri is turned into a local path for the upload and shown
            // in the avatar; if getPathFromUri throws, photoPath keeps its previous value.
            Uri resultUri = UCrop.getOutput(data);
            Log.i(TAG, "result uri: " + resultUri);
            try {
                photoPath = FileUtils.getPathFromUri(getActivity(), resultUri);
                ImageLoader.getInstance().displayImage(resultUri.toString(), profileImage);
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }

            //Delete the tempFile
            FileUtils.deleteFile(tempImageFile);
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // UCrop reports a failed crop with RESULT_ERROR and puts the cause in the intent;
            // every such failure is shown to the user as an invalid image format.
            Throwable cropError = UCrop.getError(data);

            if (cropError != null)
                Log.e(TAG, "exception", cropError);

            CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_invalid_image_format));

            //Delete the tempFile
            FileUtils.deleteFile(tempImageFile);

        } else {
            // Reached for non-OK results that are neither a cancel nor a crop error, and for OK
            // results with an unexpected request code.
            CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));

            //Delete the tempFile
            FileUtils.deleteFile(tempImageFile);
        }
    }

    /**
     * Runs before onCreateView, so employee and loggedInUser are already set when bindViews and
     * populateFields read them.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        loggedInUser = sessionManager.getUser(false);

        if (loggedInUser != null)
            loggedInUser.getRole();

        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.getString("fragment_from");
            // The caller passes the employee as a Serializable User under this key; a missing key
            // leaves employee null and the screen opens in add mode.
            employee = (User) bundle.getSerializable("employee");
            Log.d(TAG, "bundle: " + bundle);
        }

        // The camera may outlive this process; its output Uri comes back with the saved state.
        if (savedInstanceState != null) {
            cameraImageUri = savedInstanceState.getParcelable("camera_image_uri");
        }

        // Hides the host toolbar while this screen is shown; returnToPrevious sends the matching
        // show broadcast when leaving.
        CommonUtilities.sendHideToolbarBroadcast(getActivity());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the read in onCreate, so a camera result that arrives after process death can
        // still find its output file.
        outState.putParcelable("camera_image_uri", cameraImageUri);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_employee_details, container, false);

        // The order matters. bindViews sets isAdminUser and every view the later steps use.
        // populateFields selects a spinner position only after setupRoleSpinner has installed the
        // adapter and the listener that turns a selection into selectedRole.
        bindViews(view);
        setListeners();
        setupRoleSpinner();
        populateFields();

        return view;
    }

    /**
     * Deletes any leftover gallery copy when the fragment is destroyed in the middle of picking or
     * cropping.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "on destroy");

        //Delete the tempFile
        FileUtils.deleteFile(tempImageFile);
    }

    /**
     * Handles only request code 1 from checkPermissions. The map starts with all three permissions
     * marked granted and is then overwritten with the actual results, so a permission left out of
     * this request because it was already granted still counts as granted. When everything is
     * granted nothing happens here, and the user taps the image again to go on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "Permission callback called-------");

        switch (requestCode) {
            case 1:
                Map<String, Integer> perms = new HashMap<>();

                // Initialize the map with all permissions
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                // Fill with actual results from user
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);

                    // Check whether any of the permissions is denied
                    if (perms.get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                            || perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "Some permissions are not granted, ask again ");
                        //permission is denied (this is the first time, when "never ask again" is not checked) so ask again explaining the usage of permission
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            showOkCancelDialog(getResources().getString(R.string.permission_required), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Re-runs checkPermissions, which requests again only
                                            // the permissions still missing.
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
                            showSettingsDialog(getResources().getString(R.string.permission_required_go_to_setting));
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the flag on every resume, including the return from the settings screen.
        if (permissionSettingsPending)
            permissionSettingsPending = false;
    }

    /**
     * Switches field visibility by mode. For an existing employee, email, mobile and the password
     * fields are never editable. An admin employee gets text views instead of edit fields and no
     * save button. In add mode the email, mobile and password inputs are shown and the button
     * reads register.
     */
    private void populateFields() {
        if (employee != null) {
            //Patch the UI when open the admin information
            if (isAdminUser) {
                roleEdit.setVisibility(View.GONE);
                roleText.setVisibility(View.VISIBLE);

                fullNameEdit.setVisibility(View.GONE);
                fullNameText.setVisibility(View.VISIBLE);

                designationEdit.setVisibility(View.GONE);
                designationText.setVisibility(View.VISIBLE);

                saveButton.setVisibility(View.GONE);
            } else {
                roleText.setVisibility(View.GONE);
                roleEdit.setVisibility(View.VISIBLE);

                fullNameText.setVisibility(View.GONE);
                fullNameEdit.setVisibility(View.VISIBLE);

                designationText.setVisibility(View.GONE);
                designationEdit.setVisibility(View.VISIBLE);

                saveButton.setVisibility(View.VISIBLE);
            }

            emailEdit.setVisibility(View.GONE);
            emailText.setVisibility(View.VISIBLE);

            mobileLayout.setVisibility(View.GONE);
            passwordLayout.setVisibility(View.GONE);
            confirmPasswordLayout.setVisibility(View.GONE);

            //Update button text
            saveButton.setText(getResources().getString(R.string.txt_save));

            // A value equal to the text null, in any case, is treated like an empty value and left
            // out.
            if (!TextUtils.isEmpty(employee.getImageUrl()) && !employee.getImageUrl().equalsIgnoreCase("null")) {
                ImageLoader.getInstance().displayImage(employee.getImageUrl(), profileImage);
            }

            if (!TextUtils.isEmpty(employee.getRole()) && !employee.getRole().equalsIgnoreCase("null")) {
                if (isAdminUser)
                    roleText.setText(getResources().getString(R.string.txt_admin));
                else {
                    // Positions 1 and 2 match the adapter order built in setupRoleSpinner, with
                    // position 0 as the hidden prompt. Any other role leaves the spinner on the
                    // prompt. The selection fires onItemSelected, which fills roleEdit and
                    // selectedRole.
                    if (employee.getRole().equalsIgnoreCase("Manager"))
                        roleSpinner.setSelection(1);
                    else if (employee.getRole().equalsIgnoreCase("Employee"))
                        roleSpinner.setSelection(2);
                }

            }

            if (!TextUtils.isEmpty(employee.getName()) && !employee.getName().equalsIgnoreCase("null")) {
                fullNameText.setText(employee.getName());
                fullNameEdit.setText(employee.getName());
            }

            if (!TextUtils.isEmpty(employee.getEmail()) && !employee.getEmail().equalsIgnoreCase("null")) {
                emailText.setText(employee.getEmail());
            }

            if (!TextUtils.isEmpty(employee.getDesignation()) && !employee.getDesignation().equalsIgnoreCase("null")) {
                designationText.setText(employee.getDesignation());
                designationEdit.setText(employee.getDesignation());
            }

        } else {
            emailText.setVisibility(View.GONE);
            emailEdit.setVisibility(View.VISIBLE);

            mobileLayout.setVisibility(View.VISIBLE);
            passwordLayout.setVisibility(View.VISIBLE);
            confirmPasswordLayout.setVisibility(View.VISIBLE);

            saveButton.setText(getResources().getString(R.string.txt_register));
            saveButton.setVisibility(View.VISIBLE);
        }

    }

    private void setListeners() {
        //Hide the keyboard when touched
        CommonUtilities.setupHideKeyboardOnTouch(getActivity(), rootLayout);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToPrevious(getActivity());
            }
        });

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkPermissions returns false and starts a permission request when anything is
                // missing, so a first tap may only ask for permissions and not open the chooser.
                if (checkPermissions()) {
                    if (ClickUtils.isFastClick(1000L))
                        return;

                    // When edit the admin detail, no allowed image change
                    if (!(employee != null && isAdminUser))
                        showImageChooser();
                }
            }
        });

        // Clicking the role field opens the role spinner
        View.OnClickListener roleClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClickUtils.isFastClick(1000L))
                    return;

                roleEdit.setError(null);
                roleSpinner.performClick();
            }
        };

        // If is admin user, role related should not click
        if (!(employee != null && isAdminUser)) {
            roleLayout.setOnClickListener(roleClickListener);
            roleEdit.setOnClickListener(roleClickListener);
        }

        // Gaining focus also opens the spinner, so moving into roleEdit acts like a tap. Losing
        // focus, a fast repeat or a focus requested by submitForm resets skipRoleClick instead.
        roleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !ClickUtils.isFastClick(1000L) && !skipRoleClick) {
                    roleEdit.setError(null);
                    roleSpinner.performClick();
                } else {
                    skipRoleClick = false;
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });

    }

    /**
     * Installs the role listener before the adapter, so the spinner's first selection callback is
     * already counted.
     */
    private void setupRoleSpinner() {
        roleSpinner.setPrompt(getResources().getString(R.string.txt_admin_role));

        roleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                TextView textView = (TextView) selectedItemView;
                // getDimension returns pixels, which is why the size is applied below with the
                // COMPLEX_UNIT_PX unit.
                float selectedTextSize = getResources().getDimension(R.dimen.common_font);

                if (textView != null)
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedTextSize);

                selectionCount++;

                // In add mode only the second and later callbacks count. With an employee every
                // callback counts, because populateFields picks the selection itself.
                if (selectionCount > 1 || employee != null) {
                    // Matches on the displayed manager label, and every other item, the prompt
                    // included, maps to Employee. selectedRole keeps the fixed text sent to the
                    // server, while roleEdit shows the localized label.
                    if (parent.getItemAtPosition(position).toString().equalsIgnoreCase(getResources().getString(R.string.txt_manager)))
                        selectedRole = "Manager";
                    else
                        selectedRole = "Employee";

                    roleEdit.setText(parent.getItemAtPosition(position).toString());
                    Log.d(TAG, "selected role: " + selectedRole);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Set up the role spinner
        List<String> adminRoleList = new ArrayList<>();
        // The item order is fixed as prompt, manager, employee; populateFields relies on manager
        // at 1 and employee at 2.
        adminRoleList.add(getResources().getString(R.string.txt_admin_role));
        adminRoleList.add(getResources().getString(R.string.txt_manager));
        adminRoleList.add(getResources().getString(R.string.txt_employee));

        ArrayAdapter<String> roleFilterAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, adminRoleList) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;

                // The first item is the prompt, so it is hidden from the dropdown
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    // Passing null instead of convertView stops a recycled zero-height prompt view
                    // from being reused for a real item.
                    mView = super.getDropDownView(position, null, parent);
                }

                // Hide the scrollbar
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        roleFilterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        roleSpinner.setAdapter(roleFilterAdapter);
    }

    /**
     * Offers take photo, choose photo or cancel in a bottom sheet, and each choice dismisses the
     * sheet before acting.
     */
    private void showImageChooser() {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_bottom_sheet_image_chooser, null);

        // On tablets the sheet's outer container is made transparent. The lookup by the material
        // design_bottom_sheet id is wrapped, so a failure there only logs and the sheet still
        // shows.
        if (isTablet) {
            view = getActivity().getLayoutInflater().inflate(R.layout.dialog_bottom_sheet_image_chooser, null);
            bottomSheetDialog.setContentView(view);

            try {
                View bottomSheet = bottomSheetDialog.getWindow().findViewById(R.id.design_bottom_sheet);
                bottomSheet.setBackgroundResource(android.R.color.transparent);
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }
        } else {
            bottomSheetDialog.setContentView(view);
        }

        TextView takePhotoText = (TextView) view.findViewById(R.id.tv_take_photo);
        TextView choosePhotoText = (TextView) view.findViewById(R.id.tv_choose_photo);
        TextView cancelText = (TextView) view.findViewById(R.id.tv_cancel);

        takePhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                launchCamera();
            }
        });

        choosePhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                pickFromGallery();
            }
        });


        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
            }
        });

        bottomSheetDialog.show();
    }

    /**
     * Creates the target file first and passes its FileProvider Uri as EXTRA_OUTPUT, so the
     * picture is read later through cameraImageUri. If the file cannot be created, the camera is
     * not started and the user sees nothing.
     */
    private void launchCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Create the File where the photo should go
        File photoFile = null;
        try {
            photoFile = FileUtils.createImageFile(getActivity());
        } catch (IOException ex) {
            Log.e(TAG, "exception", ex);
        }

        // Continue only if the File was successfully created
        if (photoFile != null) {
            // The authority is the app package name plus .provider, which has to match the
            // FileProvider declared for the app, or getUriForFile throws.
            cameraImageUri = FileProvider.getUriForFile(getActivity(),
                    CommonUtilities.getAppPackageName(getActivity()) + ".provider",
                    photoFile);

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            startActivityForResult(takePictureIntent, 101);
        }
    }

    /**
     * Clears old errors, then runs the checks in a fixed order and stops at the first failure,
     * which gets the error text and the focus. Role, name and designation are always required. The
     * mobile, email, password and confirmation checks apply only when adding. A task starts only
     * when every check and the network check pass.
     */
    private void submitForm() {
        roleEdit.setError(null);
        fullNameEdit.setError(null);
        emailEdit.setError(null);
        designationEdit.setError(null);
        mobileEdit.setError(null);
        passwordEdit.setError(null);
        confirmPasswordEdit.setError(null);

        String fullName = fullNameEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();
        String designation = designationEdit.getText().toString().trim();
        String mobile = mobileEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        String confirmPassword = confirmPasswordEdit.getText().toString().trim();

        if (TextUtils.isEmpty(selectedRole)) {
            // Keeps the focus change below from popping the spinner open over the error message.
            skipRoleClick = true;
            roleEdit.setError(getResources().getString(R.string.txt_please_select_admin_role));
            roleEdit.requestFocus();
        } else if (TextUtils.isEmpty(fullName)) {
            fullNameEdit.setError(getResources().getString(R.string.txt_please_enter_full_name));
            fullNameEdit.requestFocus();
        }else if (TextUtils.isEmpty(designation)) {
            designationEdit.setError(getResources().getString(R.string.txt_please_enter_designation));
            designationEdit.requestFocus();
        } else if (employee == null && TextUtils.isEmpty(mobile)) {
            mobileEdit.setError(getResources().getString(R.string.txt_please_enter_mobile_number));
            mobileEdit.requestFocus();
        }  else if (employee == null && TextUtils.isEmpty(email)) {
            emailEdit.setError(getResources().getString(R.string.txt_please_enter_email_address));
            emailEdit.requestFocus();
        } else if (employee == null && !ValidationUtils.isValidEmail(email)) {
            emailEdit.setError(getResources().getString(R.string.txt_invalid_email));
            emailEdit.requestFocus();
        } else if (employee == null && TextUtils.isEmpty(password)) {
            passwordEdit.setError(getResources().getString(R.string.txt_please_enter_password));
            passwordEdit.requestFocus();
        } else if (employee == null && !ValidationUtils.isValidPassword(password)) {
            passwordEdit.setError(getResources().getString(R.string.txt_password_validation_message));
            passwordEdit.requestFocus();
        } else if (employee == null && TextUtils.isEmpty(confirmPassword)) {
            confirmPasswordEdit.setError(getResources().getString(R.string.txt_please_confirm_password));
            confirmPasswordEdit.requestFocus();
        }else if (employee == null && !confirmPassword.equals(password)) {
            confirmPasswordEdit.setError(getResources().getString(R.string.txt_password_confirmation_mismatch));
            confirmPasswordEdit.requestFocus();
        } else if (NetworkUtils.isNetworkAvailable(getActivity(), true, false)) {
            // Add mode sends every typed value, including mobile and password.
            if (employee == null)
                new addEmployeeTask(selectedRole, fullName, email, designation, mobile, password).execute();
            else
                new updateEmployeeTask(employee.getUserId(), selectedRole, fullName, employee.getEmail(), designation, employee.getMobileNo()).execute();
        }
    }

    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.setType("image/*");
        startActivityForResult(intent, 102);
    }

    /**
     * Sends the edited role, name and designation for an existing employee through fetchEndpoint,
     * unlike the add and photo tasks, which use postEndpoint. It then either chains the photo
     * upload or finishes the flow.
     */
    private class updateEmployeeTask extends AsyncTask<Void, Void, Void> {

        /**
         * Built when the task object is created, which happens on the UI thread inside submitForm.
         */
        WebService webService = new WebService(getActivity());
        private final String action = updateAction;
        private final String employeeId, role, name, email, designation, mobile;

        updateEmployeeTask(String employeeId, String role, String name, String email, String designation, String mobile) {
            this.employeeId = employeeId;
            this.role = role;
            this.name = name;
            this.email = email;
            this.designation = designation;
            this.mobile = mobile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoading(getActivity());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Writes the fragment-level requestParams and response fields from the background
            // thread; onPostExecute reads the results on the UI thread.
            requestParams = new RequestParams();
            requestParams.addParam("action", action);
            requestParams.addParam("sAction", action);
            requestParams.addParam("iEmployeeId", employeeId);
            requestParams.addParam("role", role);
            requestParams.addParam("name", name);
            requestParams.addParam("email", email);
            requestParams.addParam("designation", designation);
            requestParams.addParam("mobile", mobile);

            response = webService.fetchEndpoint("/rest/employee.php", requestParams);

            // parseBoolean is true only for the text true in any letter case, so replies such as 1
            // or yes count as failure.
            updateSuccess = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if (!updateSuccess) {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // When the fragment has been detached during the request, UI work is skipped but the
            // loading indicator is still closed.
            if (EmployeeDetailsFragment.this.isAdded()) {
                try {
                    if (updateSuccess) {
                        //Check whether need to update the profile photo
                        if (!TextUtils.isEmpty(photoPath)) {
                            new updateEmployeePhotoTask(employeeId).execute();
                        } else {
                            //No need update photo
                            CommonUtilities.dismissLoading();
                            showSuccessDialog(getResources().getString(R.string.txt_admin_successfully_updated));
                        }
                    } else {
                        CommonUtilities.dismissLoading();
                        CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                    }
                } catch(Exception e) {
                    Log.e(TAG, "exception", e);
                    CommonUtilities.dismissLoading();
                }
            } else {
                CommonUtilities.dismissLoading();
            }
        }
    }

    /**
     * Uploads the file at photoPath for one employee id through postEndpoint. It shows no loading
     * of its own, because it only runs chained after updateEmployeeTask, whose indicator is still
     * showing.
     */
    private class updateEmployeePhotoTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService(getActivity());
        private final String action = updatePhotoAction;
        private final String employeeId;

        updateEmployeePhotoTask(String employeeId) {
            this.employeeId = employeeId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new RequestParams();

            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);
            requestParams.addParam("iEmployeeId", employeeId);
            requestParams.addParam("sRequestType", "POST");

            try {
                //Pass the local file path
                requestParams.addFile("file", new File(photoPath));
            } catch (FileNotFoundException e) {
                Log.e(TAG, "exception", e);
            }

            response = webService.postEndpoint("/rest/employee.php", requestParams);

            photoUpdateSuccess = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if (!photoUpdateSuccess) {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismisses first, whether or not the fragment is still added, ending the indicator
            // that updateEmployeeTask started.
            CommonUtilities.dismissLoading();
            if (EmployeeDetailsFragment.this.isAdded()) {
                try {
                    if (photoUpdateSuccess)
                        showSuccessDialog(getResources().getString(R.string.txt_admin_successfully_updated));
                    else
                        CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. OK dismisses it, broadcasts the
     * manage_admin refresh action locally and returns to the previous screen, whether a new
     * employee was added or an existing one updated.
     */
    private void showSuccessDialog(String msg){

        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout ll_root = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button btn_ok = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView msg_tv = (TextView) dialogView.findViewById(R.id.tv_msg);

        try {
            msg_tv.setText(msg);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        messageDialog = dialogBuilder.create();
        // A transparent window background lets the inflated dialog_common layout draw its own
        // background, without the default dialog frame around it.
        messageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        messageDialog.show();

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
                // Notifies any receiver registered with LocalBroadcastManager for this action
                // before this fragment is popped.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.ixririx.imerchant.manage_admin.refresh"));
                returnToPrevious(getActivity());
            }
        });
    }

    /**
     * Registers a new employee in one postEndpoint call that carries the typed fields, the owner
     * and employee ids, and always an image file.
     */
    private class addEmployeeTask extends AsyncTask<Void, Void, Void> {

        /**
         * Default-image file sent when no photo was cropped; onPostExecute deletes it after the
         * request.
         */
        private File tempFile;
        WebService webService = new WebService(getActivity());
        private final String action = addAction;
        private final String role, name, email, password, employeeId, designation, mobile;

        addEmployeeTask(String role, String name, String email, String designation, String mobile, String password) {
            this.role = role;
            this.name = name;
            this.email = email;
            this.password = password;
            this.designation = designation;
            this.mobile = mobile;

            // When the logged-in user's role is MANAGER in any case, that user's id is sent as
            // iEmployeeId; any other role sends an empty string.
            if (loggedInUser.getRole().equalsIgnoreCase("MANAGER"))
                employeeId = loggedInUser.getUserId();
            else
                employeeId = "";
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);
            requestParams.addParam("role", role);
            requestParams.addParam("name", name);
            requestParams.addParam("designation", designation);
            requestParams.addParam("mobile", mobile);
            requestParams.addParam("email", email);
            requestParams.addParam("pass", password);

            requestParams.addParam("sRequestType", "POST");
            requestParams.addParam("image", "9");
            // iOwnerUserId is always the logged-in user's own id, whatever their role.
            requestParams.addParam("iOwnerUserId", loggedInUser.getUserId());
            requestParams.addParam("iEmployeeId", employeeId);

            try {
                // Every add request carries a file: the cropped photo when photoPath is set,
                // otherwise the default image renamed to user_profile.jpg.
                if (TextUtils.isEmpty(photoPath)) {
                    //Set an temp image file to the request param to handle image missing
                    tempFile = new File(FileUtils.getDefaultUserImagePath(getActivity()));

                    //Pass the local file path
                    requestParams.addFile("file", tempFile, "user_profile.jpg");
                } else {
                    //Pass the local file path
                    requestParams.addFile("file", new File(photoPath));
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "exception", e);
            }


            response = webService.postEndpoint("/rest/employee.php", requestParams);

            addSuccess = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if (!addSuccess) {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoading(getActivity());
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            //Dismiss the progress dialog
            CommonUtilities.dismissLoading();

            if (EmployeeDetailsFragment.this.isAdded()) {
                try {
                    //Remove the temp profile photo from local storage
                    if (tempFile != null && tempFile.delete()) {
                        Log.d(TAG, "temp file deleted");
                    }

                    if (addSuccess) {
                        showSuccessDialog(getResources().getString(R.string.txt_admin_successfully_added));
                    }
                    else {
                        try {
                            //Show error message to the user
                            String errorMessage = response.get("error").toString();
                            // The reply's error text is compared, ignoring case, with the
                            // localized email-exists string. A match shows the existing-employee
                            // dialog, and any other text shows the generic toast.
                            if (errorMessage.equalsIgnoreCase(getResources().getString(R.string.txt_email_exist)))
                                CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_admin_existing), false);
                            else
                                CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                        } catch (Exception e) {
                            CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                            Log.e(TAG, "exception", e);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
            }
        }
    }

    /**
     * Besides looking up every view, sets the title by mode and sets isAdminUser, which
     * setListeners and populateFields read afterwards. For an existing employee, getRole has to be
     * non-null here, since it is compared without a check.
     */
    private void bindViews(View view) {
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        roleLayout = (LinearLayout) view.findViewById(R.id.ll_role);
        mobileLayout = (LinearLayout) view.findViewById(R.id.ll_mobile_number);
        passwordLayout = (LinearLayout) view.findViewById(R.id.ll_password);
        confirmPasswordLayout = (LinearLayout) view.findViewById(R.id.ll_confirm_password);

        titleText = (TextView) view.findViewById(R.id.tv_title);
        emailText = (TextView) view.findViewById(R.id.tv_email);
        roleText = (TextView) view.findViewById(R.id.tv_role);
        fullNameText = (TextView) view.findViewById(R.id.tv_full_name);
        designationText = (TextView) view.findViewById(R.id.tv_designation);

        backButton = (ImageButton) view.findViewById(R.id.ib_left);
        profileImage = (CircleImageView) view.findViewById(R.id.iv_profile);

        roleEdit = (EditText) view.findViewById(R.id.edt_role);
        fullNameEdit = (EditText) view.findViewById(R.id.edt_full_name);
        emailEdit = (EditText) view.findViewById(R.id.edt_email);
        designationEdit = (EditText) view.findViewById(R.id.edt_designation);
        mobileEdit = (EditText) view.findViewById(R.id.edt_mobile_number);
        passwordEdit = (EditText) view.findViewById(R.id.edt_password);
        confirmPasswordEdit = (EditText) view.findViewById(R.id.edt_confirm_pasword);

        roleSpinner = (Spinner) view.findViewById(R.id.spin_role);

        saveButton = (Button) view.findViewById(R.id.btn_save);

        if (employee == null) {
            titleText.setText(getResources().getString(R.string.txt_add_admin));
        } else {
            titleText.setText(getResources().getString(R.string.txt_employee_information));

            if (employee.getRole().equalsIgnoreCase("ADMIN"))
                isAdminUser = true;
        }


        backButton.setBackgroundResource(R.drawable.ic_arrow_back);
    }

    /**
     * Returns true only when camera, write storage and read storage are all granted. Otherwise it
     * requests just the missing ones under code 1 and returns false, and
     * onRequestPermissionsResult carries on from there.
     */
    private boolean checkPermissions() {
        permissionSettingsPending = false;

        int camera = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        int writeExternalStorage = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readExternalStorage = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (camera != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.CAMERA);

        if (writeExternalStorage != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (readExternalStorage != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
            return false;
        }
        return true;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, as the
     * permission handler does.
     */
    private void showOkCancelDialog(String message, DialogInterface.OnClickListener onClickListener) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.txt_ok), onClickListener);
        builder.setNegativeButton(getResources().getString(R.string.txt_cancel), onClickListener);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Yes opens this app's details page in system settings, where permissions denied with "don't
     * ask again" can still be granted.
     */
    private void showSettingsDialog(String message) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.txt_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                permissionSettingsPending = true;

                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + CommonUtilities.getAppPackageName(getActivity())));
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
     * Static so it can be called with any FragmentActivity. It calls sendShowToolbarBroadcast,
     * while onCreate calls sendHideToolbarBroadcast.
     */
    public static void returnToPrevious(FragmentActivity activity) {
        // The pop is scheduled on the fragment manager, not run at once, so code after this call
        // still runs with the fragment attached.
        activity.getSupportFragmentManager().popBackStack();
        CommonUtilities.sendShowToolbarBroadcast(activity);
    }

}
