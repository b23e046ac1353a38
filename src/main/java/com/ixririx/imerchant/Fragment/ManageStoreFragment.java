/*
 * Runs the merchant's store profile form. It loads categories, malls and the saved store from the
 * storeInfo endpoint. The user can edit text fields, up to three categories, a mall or map
 * location, the logo, the cover photo and business-hour rows. The result goes back as an add,
 * edit, publish or unpublish request. Startup is a chain of background tasks, each started from
 * the previous task's onPostExecute; the last one fills the form or falls back to a single default
 * hour row. Images go from gallery or camera through a UCrop crop and end as local file paths,
 * which the next save uploads. The UI callbacks and the tasks share state through fields:
 * storeInfo, businessHours, the two category lists, the mall id and name, the selected location,
 * and the shared requestParams and response.
 */
package com.ixririx.imerchant.Fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ixririx.imerchant.Activity.MainActivity;
import com.ixririx.imerchant.Model.BusinessHour;
import com.ixririx.imerchant.Model.EditStoreCategory;
import com.ixririx.imerchant.Model.StoreInformation;
import com.ixririx.imerchant.Model.User;
import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.ClickUtils;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.DateUtils;
import com.ixririx.imerchant.Utils.FileUtils;
import com.ixririx.imerchant.Utils.NetworkUtils;
import com.ixririx.imerchant.Utils.SearchableSpinner.SearchableSpinner;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SessionManager;
import com.ixririx.imerchant.Utils.TranslationUtils;
import com.ixririx.imerchant.Utils.ValidationUtils;
import com.ixririx.imerchant.Utils.WebServiceUtils.RequestParams;
import com.ixririx.imerchant.Utils.WebServiceUtils.WebService;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding the whole form. It implements OnMapReadyCallback so that the SupportMapFragment
 * added by getCategoryTask hands its GoogleMap back through onMapReady.
 */
public class ManageStoreFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Log tag. It is also passed as "fragment_from" and used as the back-stack name when this
     * fragment opens StoreDetailsFragment or AddMoreCoverPhotosFragment.
     */
    public static final String TAG = ManageStoreFragment.class.getSimpleName();
    /**
     * These two are static because the static returnToHome reads them without an instance.
     * onCreate writes them from the arguments, so they hold the values of the most recently
     * created instance.
     */
    private static String fragmentFrom;
    private static boolean justRegister;

    /**
     * Fallback point for the map marker and for the latitude and longitude that updateStoreTask
     * sends when no location has been chosen.
     */
    private static final LatLng DEFAULT_LOCATION = new LatLng(3.053396, 101.638271);
    private SessionManager sessionManager;
    /**
     * Action names for the storeInfo endpoint. Each task sends its name under both the "sAction"
     * and "action" keys.
     */
    private String getStoreAction = "getStore";
    private String getMallAction = "getMall";
    private String getCategoryAction = "getCategory";
    private String suggestMallAction = "suggestMall";

    /**
     * Shared by all tasks. Each task replaces it with a fresh RequestParams at the start of
     * doInBackground, so parameters never carry over between requests.
     */
    private RequestParams requestParams = new RequestParams();
    /**
     * Raw result of the most recent request made by updateStoreTask, publishStoreTask,
     * getMyStoreTask, suggestMallTask or getMallTask. Each task reads it right after its own
     * fetch, in the same doInBackground.
     */
    private HashMap<String, Object> response;
    /**
     * Boxed flags that stay null until their task's doInBackground sets them. onPostExecute reads
     * them afterwards, when they have been set.
     */
    private Boolean getMyStoreSuccess, getMallSuccess, getCategorySuccess, updateStoreSuccess, publishSuccess;
    /**
     * Scratch array for the "data" field. getMallTask and getCategoryTask both overwrite it.
     */
    private JSONArray jsonArray;
    private ArrayList<StoreInformation> malls;
    private ArrayList<EditStoreCategory> categories;
    private CategoryAdapter categoryAdapter;
    private AlertDialog categoryDialog, suggestMallDialog, businessHourDialog;
    /**
     * selectedCategories is the committed choice that saveStore sends. tempSelectedCategories is
     * the working copy edited while the category dialog is open; only OK copies it back.
     */
    private ArrayList<EditStoreCategory> selectedCategories, tempSelectedCategories;
    private User user;
    /**
     * logoPath and coverPath are file paths of cropped images, waiting to be uploaded by the next
     * save; they stay null until a crop succeeds. mallId and mallName come from fillForm or from a
     * spinner pick.
     */
    private String logoPath, coverPath,
            categoryText, mallId, mallName;
    /**
     * FileProvider URIs handed to the camera as EXTRA_OUTPUT. They are kept here because results
     * 104 and 105 read them back instead of reading the intent data.
     */
    private Uri logoUri, coverUri;
    /**
     * Decoded copy of an image picked from the gallery. It is deleted after the crop finishes, on
     * any cancelled result and in onDestroy.
     */
    private File tempFile;
    /**
     * Tell the crop result whether the cropped image is the logo or the cover. Every branch that
     * ends an image flow clears them.
     */
    private boolean logoPending = false, coverPending = false;
    /**
     * Number of categories in the working copy. The adapter checks it against the limit of 3.
     */
    private int selectedCategoryCount = 0;
    private ArrayList<BusinessHour> businessHours;
    private boolean isInsideMall = false;
    private StoreInformation storeInfo;
    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;
    private LatLng selectedLocation;
    /**
     * mallSelectionCount counts spinner callbacks so that the first one can be skipped.
     * businessHourCount counts the visible hour rows, including the fixed first row, and starts at
     * 1.
     */
    private int mallSelectionCount = 0, businessHourCount = 1;
    private ImageLoader imageLoader;
    /**
     * Rebuilt by each updateStoreTask constructor from businessHours to form the parallel days,
     * fromHours and toHours arrays.
     */
    private List<List<String>> daysList = new ArrayList<>();
    private List<String> fromHoursList = new ArrayList<>(), toHoursList = new ArrayList<>();
    private LinearLayout rootLayout, categoryLayout, mallLayout, unitNoLayout, locationLayout,
            businessHourLayout, selectDaysLayout;
    private ScrollView contentScrollView;

    private TextView titleView, mallNotListedText, locationText, addHourText;
    private ImageView coverPhotoView, storeLogoView, addPhotoView, editCoverView, editLogoView;

    private CheckBox insideMallCheckBox, ownerCheckBox;
    private SearchableSpinner mallSpinner;
    private Button addMoreCoverPhotosButton, saveButton, publishButton, unpublishButton;
    private EditText searchEdit, categoryEdit, mallEdit, selectDaysEdit, fromHourEdit, toHourEdit,
            companyNameEdit, emailEdit, phoneEdit, websiteEdit, descriptionEdit, unitNoEdit, addressEdit;
    private ImageButton rightButton;
    /**
     * isVerified mirrors the owner checkbox and is sent as "isVerified" "1" or "0".
     * returnedFromSettings is set when the app settings page is opened.
     */
    private boolean isVerified = false, returnedFromSettings = false;

    /**
     * Receives every result this fragment started. 101 and 102 are gallery picks for the logo and
     * the cover (openGallery), 104 and 105 are camera shots (openCamera), 103 is the Places
     * autocomplete screen, and UCrop.REQUEST_CROP is the crop that each image branch starts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any cancelled result, including a cancelled crop, ends here after deleting the temporary
        // copy. Both flags are cleared, so a later crop is not taken for the cancelled image.
        if (resultCode == Activity.RESULT_CANCELED) {
            FileUtils.deleteFile(tempFile);
            logoPending = false;
            coverPending = false;
            return;
        }

        // Gallery logo: the picked image is decoded and rewritten into tempFile so that the crop
        // gets a file: URI. If that step throws, uri still holds the picked content URI and the
        // crop is tried on it anyway.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                // Set before the crop starts, so that the later REQUEST_CROP result is stored as
                // the logo.
                logoPending = true;
                Uri uri = data.getData();
                Log.d(TAG, "ori source uri: " + uri);
                try {
                    Bitmap bitmap = FileUtils.getBitmapFromUri(getActivity(), uri);
                    tempFile = FileUtils.saveBitmap(getActivity(), bitmap, null);
                    uri = Uri.fromFile(tempFile);
                    Log.d(TAG, "source uri: " + uri);
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }

                try {
                    // The crop writes to a new img_*.jpg file in the cache directory. After a
                    // successful crop its path becomes logoPath.
                    Uri destinationUri = Uri.fromFile(File.createTempFile("img_", ".jpg",
                            getActivity().getApplicationContext().getCacheDir()));

                    UCrop.Options options = new UCrop.Options();
                    options.setToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
                    options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                    // JPEG at quality 100, which matches the .jpg destination file.
                    options.setCompressionQuality(100);
                    options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                    options.setToolbarWidgetColor(getResources().getColor(R.color.colorWhite));

                    UCrop yalantisCrop = UCrop.of(uri, destinationUri);
                    // Square crop, capped at 500 by 500 pixels. For example, a 1200 by 900 photo
                    // is cut to a square and then scaled to fit 500 by 500.
                    yalantisCrop.withAspectRatio(1, 1).withMaxResultSize(500, 500);
                    yalantisCrop.withOptions(options);
                    // Starting the crop with this fragment makes the crop's result arrive in this
                    // onActivityResult as UCrop.REQUEST_CROP, not in the activity.
                    yalantisCrop.start(getActivity(), ManageStoreFragment.this);
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                    // If the crop could not be launched, the pending flag is dropped so that no
                    // later crop result is taken for the logo, and the decoded copy is removed.
                    logoPending = false;
                    CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_fail_try_again), false);
                    FileUtils.deleteFile(tempFile);
                }
            } else {
                CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_fail_try_again), false);
                FileUtils.deleteFile(tempFile);
                logoPending = false;
            }
        } else if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK) {
                coverPending = true;
                Uri uri = data.getData();
                Log.d(TAG, "ori source uri: " + uri);
                try {
                    // Removes the previous copy before the reference is overwritten by the new
                    // one.
                    FileUtils.deleteFile(tempFile);
                    Bitmap bitmap = FileUtils.getBitmapFromUri(getActivity(), uri);
                    tempFile = FileUtils.saveBitmap(getActivity(), bitmap, null);
                    uri = Uri.fromFile(tempFile);
                    Log.d(TAG, "source uri: " + uri);
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }

                try {
                    Uri destinationUri = Uri.fromFile(File.createTempFile("img_", ".jpg",
                            getActivity().getApplicationContext().getCacheDir()));

                    UCrop.Options options = new UCrop.Options();
                    options.setToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
                    options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                    options.setCompressionQuality(100);
                    options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                    options.setToolbarWidgetColor(getResources().getColor(R.color.colorWhite));

                    UCrop yalantisCrop = UCrop.of(uri, destinationUri);
                    // An 8:5 frame capped at 800 by 500. 800 / 8 * 5 = 500, so a full-size result
                    // fills both limits exactly.
                    yalantisCrop.withAspectRatio(8, 5).withMaxResultSize(800, 500);
                    yalantisCrop.withOptions(options);
                    yalantisCrop.start(getActivity(), ManageStoreFragment.this);
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                    coverPending = false;
                }
            } else {
                CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_fail_try_again), false);
                coverPending = false;
            }
        } else if (requestCode == 104) {
            if (resultCode == Activity.RESULT_OK) {
                logoPending = true;
                try {
                    Uri uri = logoUri;
                    Log.d(TAG, "source uri: " + uri);
                    Uri destinationUri = Uri.fromFile(File.createTempFile("img_", ".jpg",
                            getActivity().getApplicationContext().getCacheDir()));

                    UCrop.Options options = new UCrop.Options();
                    options.setToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
                    options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                    options.setCompressionQuality(100);
                    options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                    options.setToolbarWidgetColor(getResources().getColor(R.color.colorWhite));

                    UCrop yalantisCrop = UCrop.of(uri, destinationUri);
                    yalantisCrop.withAspectRatio(1, 1).withMaxResultSize(500, 500);
                    yalantisCrop.withOptions(options);
                    yalantisCrop.start(getActivity(), ManageStoreFragment.this);
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                    CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_fail_try_again), false);
                    FileUtils.deleteFile(tempFile);
                    logoPending = false;
                }
            } else {
                CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_fail_try_again), false);
                FileUtils.deleteFile(tempFile);
                logoPending = false;
            }
        } else if (requestCode == 105) {
            if (resultCode == Activity.RESULT_OK) {
                coverPending = true;
                try {
                    Uri uri = coverUri;
                    Log.d(TAG, "source uri: " + uri);
                    Uri destinationUri = Uri.fromFile(File.createTempFile("img_", ".jpg",
                            getActivity().getApplicationContext().getCacheDir()));

                    UCrop.Options options = new UCrop.Options();
                    options.setToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
                    options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                    options.setCompressionQuality(100);
                    options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                    options.setToolbarWidgetColor(getResources().getColor(R.color.colorWhite));

                    UCrop yalantisCrop = UCrop.of(uri, destinationUri);
                    yalantisCrop.withAspectRatio(8, 5).withMaxResultSize(800, 500);
                    yalantisCrop.withOptions(options);
                    yalantisCrop.start(getActivity(), ManageStoreFragment.this);
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                    CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_fail_try_again), false);
                    coverPending = false;
                }
            } else {
                CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_fail_try_again), false);
                coverPending = false;
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // The logo flag is tested first, so if both flags were set,
            // the result would be taken as the logo.
            if (resultCode == Activity.RESULT_OK) {
                final Uri resultUri = UCrop.getOutput(data);
                Log.i(TAG, "result uri: " + resultUri);
                if (logoPending) {
                    logoPending = false;
                    try {
                        // Only logoPath is used for the upload. The preview is loaded straight
                        // from the crop's output URI.
                        logoPath = FileUtils.getPathFromUri(getActivity(), resultUri);
                        loadStoreLogo(resultUri.toString());
                    } catch (Exception e) {
                        Log.e(TAG, "exception", e);
                    }
                } else if (coverPending) {
                    coverPending = false;
                    try {
                        // The cover's file path is kept for the next save's "file" part, and the
                        // preview replaces the placeholder.
                        coverPath = FileUtils.getPathFromUri(getActivity(), resultUri);
                        loadCoverPhoto(resultUri.toString());
                    } catch (Exception e) {
                        Log.e(TAG, "exception", e);
                    }
                }
            } else if (resultCode == UCrop.RESULT_ERROR) {
                logoPending = false;
                coverPending = false;
                final Throwable cropError = UCrop.getError(data);
                if (cropError != null)
                    Log.e(TAG, "exception", cropError);
                CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_invalid_image_format), false);
            } else {
                logoPending = false;
                coverPending = false;
                CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_fail_try_again), false);
            }
            // The decoded gallery copy is no longer needed once a crop has ended, whatever the
            // outcome.
            FileUtils.deleteFile(tempFile);
        } else if (requestCode == 103) {
            if (resultCode == Activity.RESULT_OK) {
                // Get the user's selected place from the Intent.
                Place place = Autocomplete.getPlaceFromIntent(data);
                onPlaceSelected(place);
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(data);
                onPlaceSelectionFailed(status);
            }
        }
    }

    /**
     * Reads the session user once and the optional arguments before any view exists. The saved
     * store id in user later decides between add and edit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        user = sessionManager.getUser(false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Written to the static fields read by returnToHome; "just_register" defaults to false
            // when it is absent.
            fragmentFrom = bundle.getString("fragment_from");
            justRegister = bundle.getBoolean("just_register", false);
            Log.d(TAG, "bundle: " + bundle);
        }
        // Shared image loader used by loadStoreLogo and loadCoverPhoto.
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "create view");
        // Inflated without attaching; the fragment manager attaches the returned view.
        View rootView = inflater.inflate(R.layout.fragment_manage_store, container, false);

        // Closes any soft keyboard still open when the form is shown.
        CommonUtilities.hideKeyboard(getActivity());

        // Must run first: setupHeader and setupListeners use the view fields that bindViews
        // assigns.
        bindViews(rootView);
        setupHeader();
        setupListeners();

        // Startup chain: getCategoryTask runs first. When it completes, it adds the map and starts
        // getMallTask. When that completes, it starts getMyStoreTask, which fills the form. The
        // progress dialog opened by getCategoryTask stays up until getMyStoreTask dismisses it.
        // With no network here, none of them runs and the form gets only its default hour row.
        if (NetworkUtils.isNetworkAvailable(getActivity(), true, false))
            new getCategoryTask().execute();
        else
            setDefaultBusinessHours();
        return rootView;
    }

    /**
     * Removes a gallery copy left behind when the fragment is destroyed in the middle of a pick or
     * crop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "on destroy");
        FileUtils.deleteFile(tempFile);
    }

    /**
     * Result of the request made by checkCameraPermissions with request code 1. When all three
     * permissions are granted nothing else happens here, so the tap that asked has to be repeated
     * to open the image chooser.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "Permission callback called-------");
        switch (requestCode) {
            case 1: {
                // Every entry starts as PackageManager.PERMISSION_GRANTED. A
                // permission that was not part of this request, because checkCameraPermissions
                // found it already granted, therefore counts as granted.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // An empty result, such as an interrupted request, changes nothing and shows no
                // dialog.
                if (grantResults.length > 0) {
                    // permissions and grantResults are parallel arrays, so index i of one matches
                    // index i of the other.
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    if (perms.get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                            || perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "Some permissions are not granted, ask again ");
                        // No rationale for any of the three means the system will not show its
                        // prompt again, so the user is sent to the app settings page instead.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)
                                && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            showSettingsDialog(getResources().getString(R.string.permission_required_go_to_setting));
                        } else {
                            // A rationale can still be shown, so OK asks again.
                            // checkCameraPermissions then requests only the permissions that are
                            // still missing.
                            showConfirmDialog(getResources().getString(R.string.permission_required),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    checkCameraPermissions();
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

    /**
     * Clears the flag set when showSettingsDialog opened the app settings page.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (returnedFromSettings) {
            returnedFromSettings = false;
        }
    }

    /**
     * Changes the host activity's shared toolbar views, not this fragment's layout: it sets the
     * title, hides the search field and shows the right button, which opens the store page.
     */
    private void setupHeader() {
        titleView.setText(getResources().getString(R.string.txt_store_information));
        searchEdit.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);

        rightButton.setBackgroundResource(R.drawable.ic_view_store);
        rightButton.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a non-cancelable category dialog backed by CategoryAdapter. The caller must have
     * filled tempSelectedCategories and selectedCategoryCount first; the dialog edits only those
     * until OK commits them.
     */
    private void showCategoryDialog() {
        categoryEdit.setError(null);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_select_category, null);

        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setView(view);

        LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.layout_root);
        ConstraintLayout layoutParent = (ConstraintLayout) view.findViewById(R.id.cl_parent);

        ListView listviewCategory = (ListView) view.findViewById(R.id.lv_category);
        Button cancelButton = view.findViewById(R.id.btn_cancel);
        Button okButton = view.findViewById(R.id.btn_ok);

        try {
            // With more than ten categories the list is given 60% of the screen height, for
            // example 1200 pixels on a 2000-pixel screen, and the rest scrolls.
            if (categories.size() > 10) {
                listviewCategory.requestLayout();
                int width = listviewCategory.getWidth();
                int screenHeight = CommonUtilities.getScreenHeight(getActivity());
                int height = (int) (screenHeight * 0.6);
                listviewCategory.setLayoutParams(new ConstraintLayout.LayoutParams(width, height));
            }
            activity = getActivity();
            // A new adapter over the shared categories list. The selected flags on those
            // EditStoreCategory objects are what the adapter shows and changes.
            categoryAdapter = new CategoryAdapter(activity, categories);
            listviewCategory.setAdapter(categoryAdapter);
            categoryAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }

        categoryDialog = builder.create();
        // A transparent window background leaves the inflated layout as the only visible
        // background of the dialog.
        categoryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        categoryDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new list, so that later edits to the working copy do not change the committed
                // selection.
                selectedCategories = new ArrayList<>();
                selectedCategories.addAll(tempSelectedCategories);
                updateCategoryText();
                categoryDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tempSelectedCategories != null) {
                    // Cancel drops the working copy and clears the selected flag on every
                    // category, so the next opening starts from selectedCategories alone.
                    tempSelectedCategories.clear();
                }
                for (int i = 0; i < categories.size(); i++) {
                    categories.get(i).setSelected(false);
                }
                selectedCategoryCount = 0;
                categoryDialog.dismiss();
            }
        });
    }

    /**
     * Asks for a mall name that is not in the spinner and sends it with suggestMallTask. The
     * form's own mall fields are not changed.
     */
    private void showSuggestMallDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_common_prompt_two_buttons, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setView(view);

        LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.layout_root);

        TextView titleView = view.findViewById(R.id.tv_title);
        TextView promptView = view.findViewById(R.id.tv_prompt);
        final EditText inputEdit = view.findViewById(R.id.edt_input);
        Button cancelButton = view.findViewById(R.id.btn_cancel);
        Button okButton = view.findViewById(R.id.btn_ok);

        try {
            titleView.setText(getResources().getString(R.string.app_name));
            promptView.setText(getResources().getString(R.string.txt_enter_mall_name_we_will_add_it_for_you));
            inputEdit.setHint(getResources().getString(R.string.txt_mall_name));
            okButton.setText(getResources().getString(R.string.txt_submit));
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }

        suggestMallDialog = builder.create();
        suggestMallDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        suggestMallDialog.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                suggestMallDialog.cancel();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputEdit.setError(null);
                String inputText = inputEdit.getText().toString();
                // An empty name keeps the dialog open with an error on the input.
                if (TextUtils.isEmpty(inputText)) {
                    inputEdit.setError(getResources().getString(R.string.txt_please_enter_mall_name));
                    inputEdit.requestFocus();
                } else {
                    // The dialog is dismissed only when a request is actually sent. Without a
                    // network it stays open and the typed name is kept.
                    if (NetworkUtils.isNetworkAvailable(getActivity(), true, false)) {
                        new suggestMallTask(inputText).execute();
                        suggestMallDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Shows one marker at the chosen location, or at DEFAULT_LOCATION, at zoom level 15. Before
     * onMapReady it does nothing, and onMapReady calls it once the map exists, so a location set
     * earlier still appears.
     */
    private void updateMapLocation() {
        if (googleMap == null)
            return;
        // Clearing first keeps a single marker on the map instead of one per update.
        googleMap.clear();
        if (selectedLocation != null) {
            googleMap.addMarker(new MarkerOptions().position(selectedLocation));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLocation, 15));
        } else {
            googleMap.addMarker(new MarkerOptions().position(DEFAULT_LOCATION));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LOCATION, 15));
        }
    }

    /**
     * Makes exactly one of publish and unpublish visible. No store or an inactive store shows
     * publish; an active store shows unpublish.
     */
    private void updatePublishButtons() {
        if (storeInfo == null) {
            unpublishButton.setVisibility(View.GONE);
            publishButton.setVisibility(View.VISIBLE);
        } else {
            if (!storeInfo.isInactive()) {
                publishButton.setVisibility(View.GONE);
                unpublishButton.setVisibility(View.VISIBLE);
            } else {
                unpublishButton.setVisibility(View.GONE);
                publishButton.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Creates an empty image file and shares it through the FileProvider authority
     * "<package>.provider". The camera writes its full-size photo there, and the result comes back
     * as 104 for the logo or 105 for the cover.
     */
    private void openCamera(String type) {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = null;
        switch (type) {
            case "storeLogo":
                try {
                    file = FileUtils.createImageFile(getActivity());
                } catch (IOException e) {
                    Log.e(TAG, "exception", e);
                }
                // If the file cannot be created, nothing is launched and only a log entry is
                // written.
                if (file != null) {
                    logoUri = FileProvider.getUriForFile(getActivity(),
                            CommonUtilities.getAppPackageName(getActivity()) + ".provider",
                            file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, logoUri);
                    startActivityForResult(intent, 104);
                }
                break;
            case "coverPhoto":
                try {
                    file = FileUtils.createImageFile(getActivity());
                } catch (IOException e) {
                    Log.e(TAG, "exception", e);
                }
                if (file != null) {
                    coverUri = FileProvider.getUriForFile(getActivity(),
                            CommonUtilities.getAppPackageName(getActivity()) + ".provider",
                            file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, coverUri);
                    startActivityForResult(intent, 105);
                }
                break;
        }
    }

    private void setupListeners() {
        CommonUtilities.setupHideKeyboardOnTouch(getActivity(), rootLayout);

        // Opens the store's public page for the loaded store, using fixed values for branch,
        // distance and rating.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a loaded store (a user who has none yet) there is no store page to show.
                if (storeInfo != null && !ClickUtils.isFastClick(1000)) {
                    StoreDetailsFragment storeDetailsFragment = new StoreDetailsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("fragment_from", TAG);
                    bundle.putString("store_id", storeInfo.getStoreId());
                    bundle.putString("branch_id", "0");
                    bundle.putString("distance", "0.00");
                    bundle.putString("rating", "0");
                    storeDetailsFragment.setArguments(bundle);
                    // add plus hide, not replace, keeps this fragment and its unsaved edits alive;
                    // pressing back pops the transaction and shows it again.
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.frame_container, storeDetailsFragment);
                    fragmentTransaction.hide(ManageStoreFragment.this);
                    fragmentTransaction.addToBackStack(TAG);
                    fragmentTransaction.commit();
                }
            }
        });

        coverPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkCameraPermissions returns false while it is requesting, so the first tap
                // only asks for permission and the chooser opens on a later tap.
                if (checkCameraPermissions())
                    if (!ClickUtils.isFastClick(1000))
                        showImageChooser("coverPhoto");
            }
        });

        storeLogoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkCameraPermissions())
                    if (!ClickUtils.isFastClick(1000))
                        showImageChooser("storeLogo");
            }
        });

        addMoreCoverPhotosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastClick(1000)) {
                    // Extra cover photos need a main cover first. After a save with a new cover,
                    // the thumbnail holds "new", which passes this check. Without a loaded store there
                    // is no main cover either.
                    if (storeInfo == null || TextUtils.isEmpty(storeInfo.getThumbnailUrl())) {
                        CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_please_add_main_cover_photo_first), false);
                    } else {
                        AddMoreCoverPhotosFragment addMoreCoverPhotosFragment = new AddMoreCoverPhotosFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("fragment_from", TAG);
                        addMoreCoverPhotosFragment.setArguments(bundle);
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.frame_container, addMoreCoverPhotosFragment);
                        fragmentTransaction.hide(ManageStoreFragment.this);
                        fragmentTransaction.addToBackStack(TAG);
                        fragmentTransaction.commit();
                    }
                }
            }
        });

        // Copies the committed categories into a new working copy and sets the counter from it
        // before the dialog opens. For example, with two committed, one more can be added before
        // the limit of three.
        View.OnClickListener categoryClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (categories != null && !categories.isEmpty()) {
                    if (!ClickUtils.isFastClick(1000)) {
                        tempSelectedCategories = new ArrayList<>();
                        if (selectedCategories != null && !selectedCategories.isEmpty()) {
                            tempSelectedCategories.addAll(selectedCategories);
                            selectedCategoryCount = selectedCategories.size();
                        }
                        showCategoryDialog();
                    }
                }
            }
        };

        categoryLayout.setOnClickListener(categoryClick);

        categoryEdit.setOnClickListener(categoryClick);

        // Click and focus both open the dialog, so a tap that only moves focus still opens it. A
        // click that ClickUtils.isFastClick(1000) reports as fast is ignored, so the pair does not
        // open it twice.
        categoryEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && categories != null && !categories.isEmpty()) {
                    if (!ClickUtils.isFastClick(1000)) {
                        tempSelectedCategories = new ArrayList<>();
                        if (selectedCategories != null && !selectedCategories.isEmpty()) {
                            tempSelectedCategories.addAll(selectedCategories);
                            selectedCategoryCount = selectedCategories.size();
                        }
                        showCategoryDialog();
                    }
                }
            }
        });

        // The visible mall field is a text field. It sends a made-up ACTION_UP event at (0, 0) to
        // the hidden searchable spinner so that the spinner reacts as if it had been tapped.
        View.OnClickListener mallClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastClick(1000)) {
                    mallEdit.setError(null);
                    MotionEvent openEvent = MotionEvent.obtain(
                            SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP,
                            0, 0, 0);
                    mallSpinner.dispatchTouchEvent(openEvent);
                }
            }
        };

        mallLayout.setOnClickListener(mallClick);

        mallEdit.setOnClickListener(mallClick);

        mallEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!ClickUtils.isFastClick(1000)) {
                        mallEdit.setError(null);
                        MotionEvent openEvent = MotionEvent.obtain(
                                SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP,
                                0, 0, 0);
                        mallSpinner.dispatchTouchEvent(openEvent);
                    }
                }
            }
        });

        // Opens the full-screen Places autocomplete. The Places SDK is initialized once, with the
        // key kept in resources, before the first search.
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastClick(1000)) {
                    try {
                        if (!Places.isInitialized()) {
                            Log.d(TAG, "initialized places api");
                            Places.initialize(getActivity().getApplicationContext(), getResources().getString(R.string.places_access));
                        }

                        // Only the fields that onPlaceSelected uses (name, address, coordinates)
                        // and the ID are requested.
                        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS,
                                Place.Field.LAT_LNG);
                        Intent intent = new Autocomplete.IntentBuilder(
                                AutocompleteActivityMode.FULLSCREEN, fields)
                                .build(getActivity());
                        // The result arrives in onActivityResult as request 103.
                        startActivityForResult(intent, 103);
                    } catch (Exception e) {
                        Log.e(TAG, "exception", e);
                    }
                }
            }
        });

        View.OnClickListener hourClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fixed first row is always businessHours.get(0). That list exists once
                // getMyStoreTask has finished, whether it succeeded or failed, or at once offline.
                if (!ClickUtils.isFastClick(1000))
                    showBusinessHourDialog(businessHours.get(0), selectDaysEdit);
            }
        };

        selectDaysLayout.setOnClickListener(hourClick);

        selectDaysEdit.setOnClickListener(hourClick);

        selectDaysEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The dialog opens only when the field gains focus without an error. Gaining focus
                // with an error (set by saveStore or the add-hour check) keeps the error shown;
                // losing focus clears it.
                if (hasFocus && selectDaysEdit.getError() == null) {
                    if (!ClickUtils.isFastClick(1000)) {
                        showBusinessHourDialog(businessHours.get(0), selectDaysEdit);
                    }
                } else if (!hasFocus) {
                    selectDaysEdit.setError(null);
                }
            }
        });

        // Switches between mall mode (mall, not-listed link and unit number) and free location
        // mode (place search). isInsideMall decides which values saveStore sends.
        insideMallCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mallLayout.setVisibility(View.VISIBLE);
                    mallNotListedText.setVisibility(View.VISIBLE);
                    unitNoLayout.setVisibility(View.VISIBLE);
                    locationLayout.setVisibility(View.GONE);
                    isInsideMall = true;

                } else {
                    mallLayout.setVisibility(View.GONE);
                    mallNotListedText.setVisibility(View.GONE);
                    unitNoLayout.setVisibility(View.GONE);
                    locationLayout.setVisibility(View.VISIBLE);
                    isInsideMall = false;
                }
            }
        });

        mallNotListedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSuggestMallDialog();
            }
        });

        // Opens a 12-hour time picker for the first row's opening time, starting at the stored
        // value or at 9:00.
        fromHourEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastClick(1000)) {
                    int hour = 9;
                    int minute = 0;
                    Calendar calendar = Calendar.getInstance();
                    if (!TextUtils.isEmpty(businessHours.get(0).getFromHours())) {
                        // The stored time uses the HH:mm:ss form, so parsing it back gives the
                        // picker's starting hour and minute.
                        calendar.setTime(DateUtils.parseDate("HH:mm:ss", businessHours.get(0).getFromHours()));
                        hour = calendar.get(Calendar.HOUR_OF_DAY);
                        minute = calendar.get(Calendar.MINUTE);
                    }

                    TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    String sMinute, time;
                                    // The stored string pads only the minutes: 9:05 becomes
                                    // "9:05:00", 14:30 becomes "14:30:00" and 9:00 becomes
                                    // "9:00:00".
                                    if (minute == 0) {
                                        time = hourOfDay + ":00:00";
                                    } else {
                                        if (minute < 10) {
                                            sMinute = "0" + minute;
                                            time = hourOfDay + ":" + sMinute + ":00";
                                        } else {
                                            time = hourOfDay + ":" + minute + ":00";
                                        }
                                    }
                                    businessHours.get(0).setFromHours(time);
                                    // Shown in the hh:mm a pattern, so a stored "14:30:00" is
                                    // displayed as 02:30 PM.
                                    fromHourEdit.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHours.get(0).getFromHours()));
                                }
                            }, hour, minute, false);
                    timePickerDialog.setTitle(getResources().getString(R.string.txt_select_time));
                    timePickerDialog.show();
                }
            }
        });

        // Focus opens the same picker as a click, with the same starting value and the same output
        // format.
        fromHourEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (!ClickUtils.isFastClick(1000)) {
                        int hour = 9;
                        int minute = 0;
                        Calendar calendar = Calendar.getInstance();
                        if (!TextUtils.isEmpty(businessHours.get(0).getFromHours())) {
                            calendar.setTime(DateUtils.parseDate("HH:mm:ss", businessHours.get(0).getFromHours()));
                            hour = calendar.get(Calendar.HOUR_OF_DAY);
                            minute = calendar.get(Calendar.MINUTE);
                        }

                        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        String sMinute, time;
                                        if (minute == 0) {
                                            time = hourOfDay + ":00:00";
                                        } else {
                                            if (minute < 10) {
                                                sMinute = "0" + minute;
                                                time = hourOfDay + ":" + sMinute + ":00";
                                            } else {
                                                time = hourOfDay + ":" + minute + ":00";
                                            }
                                        }
                                        businessHours.get(0).setFromHours(time);
                                        fromHourEdit.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHours.get(0).getFromHours()));
                                    }
                                }, hour, minute, false);
                        timePickerDialog.setTitle(getResources().getString(R.string.txt_select_time));
                        timePickerDialog.show();
                    }
                }
            }
        });

        // Closing time of the first row. The picker starts at the stored value or at 22:00, and
        // the result is written in the same unpadded-hour form.
        toHourEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastClick(1000)) {
                    int hour = 22;
                    int minute = 0;
                    Calendar calendar = Calendar.getInstance();
                    if (!TextUtils.isEmpty(businessHours.get(0).getToHours())) {
                        calendar.setTime(DateUtils.parseDate("HH:mm:ss", businessHours.get(0).getToHours()));
                        hour = calendar.get(Calendar.HOUR_OF_DAY);
                        minute = calendar.get(Calendar.MINUTE);
                    }

                    TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    String sMinute, time;
                                    if (minute == 0) {
                                        time = hourOfDay + ":00:00";
                                    } else {
                                        if (minute < 10) {
                                            sMinute = "0" + minute;
                                            time = hourOfDay + ":" + sMinute + ":00";
                                        } else {
                                            time = hourOfDay + ":" + minute + ":00";
                                        }
                                    }
                                    businessHours.get(0).setToHours(time);
                                    toHourEdit.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHours.get(0).getToHours()));
                                }
                            }, hour, minute, false);
                    timePickerDialog.setTitle(getResources().getString(R.string.txt_select_time));
                    timePickerDialog.show();
                }
            }
        });

        // Focus version of the closing-time picker, identical to the click handler above.
        toHourEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (!ClickUtils.isFastClick(1000)) {
                        int hour = 22;
                        int minute = 0;
                        Calendar calendar = Calendar.getInstance();
                        if (!TextUtils.isEmpty(businessHours.get(0).getToHours())) {
                            calendar.setTime(DateUtils.parseDate("HH:mm:ss", businessHours.get(0).getToHours()));
                            hour = calendar.get(Calendar.HOUR_OF_DAY);
                            minute = calendar.get(Calendar.MINUTE);
                        }

                        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        String sMinute, time;
                                        if (minute == 0) {
                                            time = hourOfDay + ":00:00";
                                        } else {
                                            if (minute < 10) {
                                                sMinute = "0" + minute;
                                                time = hourOfDay + ":" + sMinute + ":00";
                                            } else {
                                                time = hourOfDay + ":" + minute + ":00";
                                            }
                                        }
                                        businessHours.get(0).setToHours(time);
                                        toHourEdit.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHours.get(0).getToHours()));
                                    }
                                }, hour, minute, false);
                        timePickerDialog.setTitle(getResources().getString(R.string.txt_select_time));
                        timePickerDialog.show();
                    }
                }
            }
        });

        // Adds a new empty hour row. The fixed row counts as one and the limit is five rows. The
        // first row must have days before any row is added; the days of the added rows are checked
        // later by saveStore.
        addHourText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (businessHourCount >= 5) {
                    CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_maximum_hour_added), false);
                } else {
                    if (TextUtils.isEmpty(businessHours.get(0).getDays())) {
                        selectDaysEdit.setError(getResources().getString(R.string.txt_please_select_days));
                        selectDaysEdit.requestFocus();
                    } else {
                        BusinessHour businessHour = new BusinessHour();
                        // The model is put into businessHours before its view is built, so the
                        // row's delete link can find and remove it, and saveStore sends it.
                        businessHours.add(businessHour);
                        addBusinessHourView(businessHour);

                    }
                }
            }
        });

        // Only changes isVerified, which the next updateStoreTask sends. The checkbox is shown
        // only to admins by fillForm.
        ownerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    isVerified = true;
                } else {
                    isVerified = false;
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastClick(1000)) {
                    // A store id of "0" means the user has no store yet, so the request adds one;
                    // any other id edits that store.
                    if (user.getStoreId().equalsIgnoreCase("0")) {
                        saveStore("addStore");
                    } else {
                        saveStore("editStore");
                    }
                }
            }
        });

        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastClick(1000)) {
                    try {
                        // Publishing needs both a logo and a cover. Each can be already on the
                        // server (storeInfo) or cropped and waiting to upload (logoPath,
                        // coverPath). Without a loaded store only the cropped ones count.
                        if ((storeInfo == null || TextUtils.isEmpty(storeInfo.getStoreLogoUrl())) && TextUtils.isEmpty(logoPath)) {
                            CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_you_have_not_uploaded_store_logo), false);
                        } else if ((storeInfo == null || TextUtils.isEmpty(storeInfo.getThumbnailUrl())) && TextUtils.isEmpty(coverPath)) {
                            CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_you_have_not_uploaded_cover_photo), false);
                        } else
                            saveStore("publishStoreIOS");
                    } catch (Exception e) {
                        Log.e(TAG, "exception", e);
                        // If the checks themselves throw, publishing is still attempted through a
                        // normal save.
                        saveStore("publishStoreIOS");
                    }
                }
            }
        });

        // Unpublishing skips the save step and calls the unpublish action directly, with a
        // progress dialog.
        unpublishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastClick(1000)) {
                    if (NetworkUtils.isNetworkAvailable(getActivity(), true, false))
                        new publishStoreTask("unpublishStoreAndroid", true).execute();
                }
            }
        });

    }

    /**
     * Joins the translated names of the committed categories with ", ", for example two categories
     * give "Food, Fashion". A null selection leaves the field empty.
     */
    private void updateCategoryText() {
        categoryText = "";
        if (selectedCategories != null) {
            for (int i = 0; i <= selectedCategories.size() - 1; i++) {
                if (i == selectedCategories.size() - 1) {
                    categoryText = categoryText + TranslationUtils.translateCategory(getActivity(), selectedCategories.get(i).getCategoryName());
                } else {
                    categoryText = categoryText + TranslationUtils.translateCategory(getActivity(), selectedCategories.get(i).getCategoryName()) + ", ";
                }
            }
        }
        categoryEdit.setText(categoryText);
    }

    /**
     * Takes either a server URL or the crop's file URI. The edit icon appears only after the image
     * has loaded, so a failed load leaves it hidden.
     */
    private void loadStoreLogo(String logoLink) {
        imageLoader.displayImage(logoLink, storeLogoView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                editLogoView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Validates the form from top to bottom and stops at the first problem, setting an error and
     * focus on that field. When everything passes and a network is available it starts
     * updateStoreTask; the action passes through unchanged, and updateStoreTask rewrites
     * publishStoreIOS as editStore.
     */
    private void saveStore(String action) {
        // Clears the errors of the previous attempt so that at most the current problem is marked.
        companyNameEdit.setError(null);
        emailEdit.setError(null);
        phoneEdit.setError(null);
        websiteEdit.setError(null);
        categoryEdit.setError(null);
        descriptionEdit.setError(null);
        mallEdit.setError(null);
        unitNoEdit.setError(null);
        addressEdit.setError(null);
        // Each BusinessHour must have its three fields bound, which setDefaultBusinessHours,
        // fillForm and addBusinessHourView do.
        for (int i = 0; i < businessHours.size(); i++) {
            BusinessHour businessHour = businessHours.get(i);
            businessHour.getDaysField().setError(null);
            businessHour.getFromHoursField().setError(null);
            businessHour.getToHoursField().setError(null);
        }

        // Values are trimmed, so text made only of spaces counts as empty.
        String storeName = companyNameEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString().trim();
        String website = websiteEdit.getText().toString().trim();
        String description = descriptionEdit.getText().toString().trim();
        String unitNo = unitNoEdit.getText().toString().trim();
        String address = addressEdit.getText().toString().trim();

        // Outside a mall the mall id is forced to "0" and the unit number is dropped. Because
        // mallId is a field, the form itself keeps "0" afterwards.
        if (!isInsideMall) {
            mallId = "0";
            unitNo = "";
        }

        if (TextUtils.isEmpty(storeName)) {
            companyNameEdit.setError(getResources().getString(R.string.txt_please_enter_store_name));
            companyNameEdit.requestFocus();
        } else if (TextUtils.isEmpty(email)) {
            emailEdit.setError(getResources().getString(R.string.txt_please_enter_email_address));
            emailEdit.requestFocus();
        } else if (!ValidationUtils.isValidEmail(email)) {
            emailEdit.setError(getResources().getString(R.string.txt_invalid_email));
            emailEdit.requestFocus();
        } else if (TextUtils.isEmpty(phone)) {
            phoneEdit.setError(getResources().getString(R.string.txt_please_enter_phone_number));
            phoneEdit.requestFocus();
        } else if (TextUtils.isEmpty(website)) {
            websiteEdit.setError(getResources().getString(R.string.txt_please_enter_website));
            websiteEdit.requestFocus();
        } else if (selectedCategories == null || selectedCategories.isEmpty()) {
            categoryEdit.setError(getResources().getString(R.string.txt_please_select_category));
            categoryEdit.requestFocus();
        } else if (TextUtils.isEmpty(description)) {
            descriptionEdit.setError(getResources().getString(R.string.txt_please_enter_description));
            descriptionEdit.requestFocus();
        } else if (isInsideMall && (TextUtils.isEmpty(mallName) || TextUtils.isEmpty(mallId))) {
            mallEdit.setError(getResources().getString(R.string.txt_please_select_mall));
            mallEdit.requestFocus();
        } else if (isInsideMall && TextUtils.isEmpty(unitNo)) {
            unitNoEdit.setError(getResources().getString(R.string.txt_please_enter_unit_no));
            unitNoEdit.requestFocus();
        } else if (TextUtils.isEmpty(address)) {
            addressEdit.setError(getResources().getString(R.string.txt_please_enter_address));
            addressEdit.requestFocus();
        } else {
            if (businessHours != null && !businessHours.isEmpty()) {
                boolean canSave = true;
                // Each row needs days, an opening time and a closing time. The first row that
                // fails gets the error and focus, and nothing is sent.
                for (int i = 0; i < businessHours.size(); i++) {
                    BusinessHour businessHour = businessHours.get(i);
                    if (businessHour.getDayList() == null || businessHour.getDayList().isEmpty()) {
                        canSave = false;
                        businessHour.getDaysField().setError(getResources().getString(R.string.txt_please_select_days));
                        businessHour.getDaysField().requestFocus();
                        break;
                    } else if (TextUtils.isEmpty(businessHour.getFromHours())) {
                        canSave = false;
                        businessHour.getFromHoursField().setError(getResources().getString(R.string.txt_please_select_time));
                        businessHour.getFromHoursField().requestFocus();
                        break;
                    } else if (TextUtils.isEmpty(businessHour.getToHours())) {
                        canSave = false;
                        businessHour.getToHoursField().setError(getResources().getString(R.string.txt_please_select_time));
                        businessHour.getToHoursField().requestFocus();
                        break;
                    }
                }
                if (canSave) {
                    if (NetworkUtils.isNetworkAvailable(getActivity(), true, false))
                        new updateStoreTask(action, storeName, email, phone, website, description, mallId,
                                unitNo, address).execute();
                }
            } else {
                // With no hour rows at all the request is sent without any hour checks.
                if (NetworkUtils.isNetworkAvailable(getActivity(), true, false))
                    new updateStoreTask(action, storeName, email, phone, website, description, mallId,
                            unitNo, address).execute();
            }
        }
    }

    /**
     * After the cover loads, the add-photo placeholder is hidden and the edit icon shown; a failed
     * load leaves both unchanged.
     */
    private void loadCoverPhoto(final String photoLink) {
        imageLoader.displayImage(photoLink, coverPhotoView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                addPhotoView.setVisibility(View.GONE);
                editCoverView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Returns true only when camera, write and read storage are all granted already. Otherwise it
     * requests just the missing ones with code 1 and returns false; the answer arrives in
     * onRequestPermissionsResult.
     */
    private boolean checkCameraPermissions() {
        returnedFromSettings = false;
        int camera = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        int writePermissions = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readExternalPermissions = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

        List<String> permissions = new ArrayList<>();
        if (camera != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }

        if (writePermissions != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (readExternalPermissions != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (!permissions.isEmpty()) {
            requestPermissions(permissions.toArray(new String[permissions.size()]), 1);
            return false;
        }
        return true;
    }

    /**
     * Form views come from this fragment's layout. rightButton, titleView and searchEdit come from
     * the host activity's layout, so they exist only while the fragment is attached.
     */
    private void bindViews(View rootView) {
        rootLayout = (LinearLayout) rootView.findViewById(R.id.ll_root);
        categoryLayout = (LinearLayout) rootView.findViewById(R.id.ll_category);
        mallLayout = rootView.findViewById(R.id.ll_mall);
        unitNoLayout = rootView.findViewById(R.id.ll_unit_no);
        locationLayout = (LinearLayout) rootView.findViewById(R.id.ll_location);
        businessHourLayout = (LinearLayout) rootView.findViewById(R.id.ll_business_hour);
        selectDaysLayout = rootView.findViewById(R.id.ll_select_days);
        contentScrollView = (ScrollView) rootView.findViewById(R.id.sv_content);

        rightButton = (ImageButton) getActivity().findViewById(R.id.ib_right);
        titleView = (TextView) getActivity().findViewById(R.id.tv_title);
        mallNotListedText = (TextView) rootView.findViewById(R.id.tv_mall_not_in_the_list);
        locationText = rootView.findViewById(R.id.tv_location);
        addHourText = (TextView) rootView.findViewById(R.id.tv_add_hour);

        coverPhotoView = (ImageView) rootView.findViewById(R.id.iv_cover_photo);
        storeLogoView = (ImageView) rootView.findViewById(R.id.iv_store_logo);
        addPhotoView = (ImageView) rootView.findViewById(R.id.iv_add_photo);
        editCoverView = (ImageView) rootView.findViewById(R.id.iv_edit_cover_photo);
        editLogoView = (ImageView) rootView.findViewById(R.id.iv_edit_store_logo);
        companyNameEdit = (EditText) rootView.findViewById(R.id.edt_company_name);
        emailEdit = (EditText) rootView.findViewById(R.id.edt_email);
        phoneEdit = (EditText) rootView.findViewById(R.id.edt_phone_number);
        websiteEdit = (EditText) rootView.findViewById(R.id.edt_website);
        descriptionEdit = (EditText) rootView.findViewById(R.id.edt_descriptions);
        unitNoEdit = (EditText) rootView.findViewById(R.id.edt_unit_no);
        addressEdit = (EditText) rootView.findViewById(R.id.edt_address);
        searchEdit = (EditText) getActivity().findViewById(R.id.edt_search);
        categoryEdit = rootView.findViewById(R.id.edt_category);
        mallEdit = rootView.findViewById(R.id.edt_mall);
        selectDaysEdit = rootView.findViewById(R.id.edt_select_days);
        fromHourEdit = rootView.findViewById(R.id.edt_from_hour);
        toHourEdit = rootView.findViewById(R.id.edt_to_hour);
        insideMallCheckBox = rootView.findViewById(R.id.cb_inside_mall);
        ownerCheckBox = rootView.findViewById(R.id.cb_owner);
        mallSpinner = rootView.findViewById(R.id.spin_mall);
        addMoreCoverPhotosButton = rootView.findViewById(R.id.btn_add_more_cover_photos);
        saveButton = rootView.findViewById(R.id.btn_save);
        publishButton = rootView.findViewById(R.id.btn_publish);
        unpublishButton = rootView.findViewById(R.id.btn_unpublish);

    }

    /**
     * Non-cancelable prompt. Yes opens this app's system details page, where permissions can be
     * turned on; Cancel only closes the prompt.
     */
    private void showSettingsDialog(String message) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.txt_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                returnedFromSettings = true;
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
     * Called by getMallTask only when malls is non-empty. The name list is built in the same order
     * as malls, so a spinner position is also an index into malls.
     */
    private void setupMallSpinner() {
        mallSpinner.setPrompt(getResources().getString(R.string.txt_select_mall));
        mallSpinner.setTitle(getResources().getString(R.string.txt_select_mall));
        mallSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The view can be null, so the text size is set only when there is one.
                TextView selectedText = (TextView) view;
                float height = getResources().getDimension(R.dimen.common_font);
                if (selectedText != null)
                    selectedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, height);
                // The first callback is skipped and only later ones change the form, so a
                // selection the user never made does not fill in a mall. From then on, a pick
                // copies the mall's name and id and, when present, its address and coordinates.
                mallSelectionCount++;
                if (mallSelectionCount > 1) {
                    StoreInformation storeInformation = malls.get(position);
                    mallName = storeInformation.getStoreName();
                    mallEdit.setText(mallName);
                    mallId = storeInformation.getStoreId();
                    // The address field is overwritten only when the mall has a real address, not
                    // an empty value or the text "null".
                    if (!TextUtils.isEmpty(storeInformation.getStoreAddress()) && !storeInformation.getStoreAddress().equalsIgnoreCase("null")) {
                        addressEdit.setText(storeInformation.getStoreAddress());
                    }
                    if (!TextUtils.isEmpty(storeInformation.getLatitude()) && !storeInformation.getLatitude().equalsIgnoreCase("null") &&
                            !TextUtils.isEmpty(storeInformation.getLongitude()) && !storeInformation.getLongitude().equalsIgnoreCase("null")) {
                        // Both coordinates must be present. They are parsed as doubles, and the
                        // map moves to the mall.
                        selectedLocation = new LatLng(Double.parseDouble(storeInformation.getLatitude()),
                                Double.parseDouble(storeInformation.getLongitude()));
                        updateMapLocation();
                    }
                    Log.d(TAG, "selected mall: " + mallId + ", " + mallName);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        List<String> list = new ArrayList<>();
        for (int i = 0; i < malls.size(); i++) {
            list.add(malls.get(i).getStoreName());
        }

        ArrayAdapter<String> mallAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View mView;

                // The first entry is hidden in the drop-down list
                if (position == 0) {
                    // A zero-height view marked GONE, so the first entry takes no room in the
                    // drop-down.
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };
        mallAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mallSpinner.setAdapter(mallAdapter);
        mallSpinner.setSelection(-1);
    }

    /**
     * Bottom sheet offering camera, gallery or cancel. type ("storeLogo" or "coverPhoto") is
     * passed on to openCamera or openGallery, which choose the matching request code.
     */
    private void showImageChooser(final String type) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
        View sheetView;
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        sheetView = getActivity().getLayoutInflater().inflate(R.layout.dialog_bottom_sheet_image_chooser, null);

        if (isTablet) {
            sheetView = getActivity().getLayoutInflater().inflate(R.layout.dialog_bottom_sheet_image_chooser, null);
            bottomSheetDialog.setContentView(sheetView);
            try {
                // On tablets the material sheet container is made transparent so that the inflated
                // layout's own background shows. If the container cannot be found, the exception
                // is only logged.
                bottomSheetDialog.getWindow().findViewById(R.id.design_bottom_sheet)
                        .setBackgroundResource(android.R.color.transparent);
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }
        } else {
            bottomSheetDialog.setContentView(sheetView);
        }

        TextView takePhotoText = (TextView) sheetView.findViewById(R.id.tv_take_photo);
        TextView choosePhotoText = (TextView) sheetView.findViewById(R.id.tv_choose_photo);
        TextView cancelText = (TextView) sheetView.findViewById(R.id.tv_cancel);

        takePhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                openCamera(type);
            }
        });
        choosePhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                openGallery(type);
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
     * Copies the loaded storeInfo into the form. It runs only after a successful getMyStoreTask,
     * and skips empty values and the text "null". Any exception is caught at the end, so the
     * fields after the failing one stay unfilled.
     */
    private void fillForm(boolean showSuccess) {
        try {
            if (!TextUtils.isEmpty(storeInfo.getStoreLogoUrl())) {
                loadStoreLogo(storeInfo.getStoreLogoUrl());
            }
            if (!TextUtils.isEmpty(storeInfo.getThumbnailUrl())) {
                loadCoverPhoto(storeInfo.getThumbnailUrl());
            }

            if (!TextUtils.isEmpty(storeInfo.getStoreName()) && !storeInfo.getStoreName().equalsIgnoreCase("null")) {
                companyNameEdit.setText(storeInfo.getStoreName());
            }
            if (!TextUtils.isEmpty(storeInfo.getEmail()) && !storeInfo.getEmail().equalsIgnoreCase("null")) {
                emailEdit.setText(storeInfo.getEmail());
            }
            if (!TextUtils.isEmpty(storeInfo.getPhone()) && !storeInfo.getPhone().equalsIgnoreCase("null")) {
                phoneEdit.setText(storeInfo.getPhone());
            }
            if (!TextUtils.isEmpty(storeInfo.getWebsite()) && !storeInfo.getWebsite().equalsIgnoreCase("null")) {
                websiteEdit.setText(storeInfo.getWebsite());
            }
            if (storeInfo.getCategories() != null && !storeInfo.getCategories().isEmpty()) {
                // selectedCategories becomes storeInfo's own list, so later commits replace the
                // reference rather than editing the store object.
                selectedCategories = storeInfo.getCategories();
                updateCategoryText();
            }
            if (!TextUtils.isEmpty(storeInfo.getStoreDescription()) && !storeInfo.getStoreDescription().equalsIgnoreCase("null")) {
                descriptionEdit.setText(storeInfo.getStoreDescription());
            }
            // An empty mall id, or one that parses to 0, means the store is not inside a mall.
            // setChecked also fires the checkbox listener, which switches the visible mall and
            // location fields. The text "null" counts as no mall; another non-numeric id throws,
            // and the outer catch skips every field after this one.
            if (!TextUtils.isEmpty(storeInfo.getMallId()) && !storeInfo.getMallId().equalsIgnoreCase("null")
                    && Integer.parseInt(storeInfo.getMallId()) != 0) {
                insideMallCheckBox.setChecked(true);
            } else {
                insideMallCheckBox.setChecked(false);
            }
            // The mall name and id are copied only when a name is present; without one, mallId
            // stays as it was.
            if (!TextUtils.isEmpty(storeInfo.getMallName()) && !storeInfo.getMallName().equalsIgnoreCase("null")) {
                mallName = storeInfo.getMallName();
                mallId = storeInfo.getMallId();
                mallEdit.setText(mallName);
            }
            if (!TextUtils.isEmpty(storeInfo.getStoreUnit()) && !storeInfo.getStoreUnit().equalsIgnoreCase("null")) {
                unitNoEdit.setText(storeInfo.getStoreUnit());
            }
            if (!TextUtils.isEmpty(storeInfo.getStoreAddress()) && !storeInfo.getStoreAddress().equalsIgnoreCase("null")) {
                addressEdit.setText(storeInfo.getStoreAddress());
            }

            if (!TextUtils.isEmpty(storeInfo.getLatitude()) && !storeInfo.getLatitude().equalsIgnoreCase("null") &&
                    !TextUtils.isEmpty(storeInfo.getLongitude()) && !storeInfo.getLongitude().equalsIgnoreCase("null")) {
                selectedLocation = new LatLng(Double.parseDouble(storeInfo.getLatitude()),
                        Double.parseDouble(storeInfo.getLongitude()));
                updateMapLocation();
            }

            if (storeInfo.getBusinessHours() != null && !storeInfo.getBusinessHours().isEmpty()) {
                // businessHours becomes storeInfo's own list, so later row edits and deletions
                // change the loaded store's data.
                businessHours = storeInfo.getBusinessHours();
                BusinessHour businessHour = businessHours.get(0);
                // The first saved row is bound to the fixed first-row fields; the rows after it
                // get views built by addBusinessHourView.
                businessHour.setDaysField(selectDaysEdit);
                businessHour.setFromHoursField(fromHourEdit);
                businessHour.setToHoursField(toHourEdit);
                if (!TextUtils.isEmpty(businessHour.getDays()) && !businessHour.getDays().equalsIgnoreCase("null")) {
                    selectDaysEdit.setText(businessHour.formatDays(getActivity(), false));
                }
                if (!TextUtils.isEmpty(businessHour.getFromHours()) && !businessHour.getFromHours().equalsIgnoreCase("null")) {
                    fromHourEdit.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHour.getFromHours()));
                }
                if (!TextUtils.isEmpty(businessHour.getToHours()) && !businessHour.getToHours().equalsIgnoreCase("null")) {
                    toHourEdit.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHour.getToHours()));
                }

                // The reload after adding a store first drops the rows added before it; the first
                // row's two fixed layouts stay.
                businessHourLayout.removeViews(2, businessHourLayout.getChildCount() - 2);
                // The count restarts at the fixed row, and each addBusinessHourView call adds one;
                // for example, three saved rows leave it at 3.
                businessHourCount = 1;
                for (int i = 1; i < businessHours.size(); i++) {
                    addBusinessHourView(businessHours.get(i));
                }


            } else {
                setDefaultBusinessHours();
            }

            if (user != null) {
                // Only an admin sees the owner checkbox. setChecked fires its listener, so
                // isVerified follows the saved store.
                if (user.getRole().equalsIgnoreCase("ADMIN")) {
                    ownerCheckBox.setVisibility(View.VISIBLE);
                    if (storeInfo.isVerified()) {
                        ownerCheckBox.setChecked(true);
                    } else {
                        ownerCheckBox.setChecked(false);
                    }
                } else {
                    ownerCheckBox.setVisibility(View.GONE);
                }
            } else {
                ownerCheckBox.setVisibility(View.GONE);
            }

            updatePublishButtons();

            // True only on the reload after addStore, which is how that flow shows its success
            // message.
            if (showSuccess) {
                CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_store_successfully_updated), false);
            }
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }

    /**
     * The single row of a form without saved hours: 9:00 AM–10:00 PM with no days, on the fixed
     * first row's fields. "9:00:00" uses the same unpadded form the time pickers write.
     */
    private void setDefaultBusinessHours() {
        businessHours = new ArrayList<>();
        BusinessHour businessHour = new BusinessHour();
        fromHourEdit.setText("09:00 AM");
        toHourEdit.setText("10:00 PM");
        businessHour.setFromHours("9:00:00");
        businessHour.setToHours("22:00:00");
        // Binding the fixed fields lets saveStore clear and set errors on the first row like on
        // any other row.
        businessHour.setDaysField(selectDaysEdit);
        businessHour.setFromHoursField(fromHourEdit);
        businessHour.setToHoursField(toHourEdit);
        businessHours.add(businessHour);
    }

    /**
     * Opens the system document picker for openable images. The result comes back as 101 for the
     * logo or 102 for the cover.
     */
    private void openGallery(String type) {

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        switch (type) {
            case "storeLogo":
                startActivityForResult(intent, 101);
                break;
            case "coverPhoto":
                startActivityForResult(intent, 102);
                break;
        }
    }

    /**
     * Builds one removable hour row, fills it from the model, binds the model to its fields, wires
     * the pickers and the delete link, then appends it to businessHourLayout and increases
     * businessHourCount.
     */
    @SuppressLint("InflateParams")
    private void addBusinessHourView(@Nullable final BusinessHour businessHourInfo) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View businessHourItemView = inflater.inflate(R.layout.single_business_hour, null);
        LinearLayout selectDaysLayout = businessHourItemView.findViewById(R.id.ll_select_days);
        EditText daysEdit = (EditText) businessHourItemView.findViewById(R.id.edt_select_days);
        EditText fromHoursEdit = (EditText) businessHourItemView.findViewById(R.id.edt_from_hour);

        EditText toHoursEdit = (EditText) businessHourItemView.findViewById(R.id.edt_to_hour);
        TextView deleteText = (TextView) businessHourItemView.findViewById(R.id.tv_delete);

        if (businessHourInfo != null) {

            // Days are shown through formatDays only when the model has real days.
            if (!TextUtils.isEmpty(businessHourInfo.getDays()) && !businessHourInfo.getDays().equalsIgnoreCase("null")) {
                daysEdit.setText(businessHourInfo.formatDays(getActivity(), false));
            }
            if (!TextUtils.isEmpty(businessHourInfo.getFromHours()) && !businessHourInfo.getFromHours().equalsIgnoreCase("null")) {
                fromHoursEdit.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHourInfo.getFromHours()));
            } else {
                // A row with no opening time gets 9:00 on screen and in the model, and the closing
                // time below gets 22:00, so a new row reads 09:00 AM to 10:00 PM and passes
                // saveStore's time checks.
                fromHoursEdit.setText("09:00 AM");
                businessHourInfo.setFromHours("9:00:00");
            }

            if (!TextUtils.isEmpty(businessHourInfo.getToHours()) && !businessHourInfo.getToHours().equalsIgnoreCase("null")) {
                toHoursEdit.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHourInfo.getToHours()));
            } else {
                toHoursEdit.setText("10:00 PM");
                businessHourInfo.setToHours("22:00:00");
            }

            // Binding these fields lets saveStore mark errors on this row and move focus to it.
            businessHourInfo.setDaysField(daysEdit);
            businessHourInfo.setFromHoursField(fromHoursEdit);
            businessHourInfo.setToHoursField(toHoursEdit);
        }

        // The days dialog edits this row's model and writes the result into this row's own days
        // field.
        View.OnClickListener dayClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastClick(1000)) {
                    showBusinessHourDialog(businessHourInfo, daysEdit);
                }
            }
        };

        selectDaysLayout.setOnClickListener(dayClick);

        daysEdit.setOnClickListener(dayClick);

        daysEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!ClickUtils.isFastClick(1000)) {
                        showBusinessHourDialog(businessHourInfo, daysEdit);
                    }
                }
            }
        });

        // Opening-time picker for this row. It starts at the stored value, or at 10:00 when the
        // model has none, and stores the time in the same unpadded-hour form as the first row.
        fromHoursEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastClick(1000)) {
                    int hour = 10;
                    int minute = 0;
                    Calendar calendar = Calendar.getInstance();
                    if (!TextUtils.isEmpty(businessHourInfo.getFromHours())) {
                        calendar.setTime(DateUtils.parseDate("HH:mm:ss", businessHourInfo.getFromHours()));
                        hour = calendar.get(Calendar.HOUR_OF_DAY);
                        minute = calendar.get(Calendar.MINUTE);
                    }

                    TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    String sMinute, time;
                                    if (minute == 0) {
                                        time = hourOfDay + ":00:00";
                                    } else {
                                        if (minute < 10) {
                                            sMinute = "0" + minute;
                                            time = hourOfDay + ":" + sMinute + ":00";
                                        } else {
                                            time = hourOfDay + ":" + minute + ":00";
                                        }
                                    }
                                    businessHourInfo.setFromHours(time);
                                    fromHoursEdit.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHourInfo.getFromHours()));
                                }
                            }, hour, minute, false);
                    timePickerDialog.setTitle(getResources().getString(R.string.txt_select_time));
                    timePickerDialog.show();
                }
            }
        });

        // Focus version of this row's opening-time picker, identical to the click handler above.
        fromHoursEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (!ClickUtils.isFastClick(1000)) {
                        int hour = 10;
                        int minute = 0;
                        Calendar calendar = Calendar.getInstance();
                        if (!TextUtils.isEmpty(businessHourInfo.getFromHours())) {
                            calendar.setTime(DateUtils.parseDate("HH:mm:ss", businessHourInfo.getFromHours()));
                            hour = calendar.get(Calendar.HOUR_OF_DAY);
                            minute = calendar.get(Calendar.MINUTE);
                        }

                        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        String sMinute, time;
                                        if (minute == 0) {
                                            time = hourOfDay + ":00:00";
                                        } else {
                                            if (minute < 10) {
                                                sMinute = "0" + minute;
                                                time = hourOfDay + ":" + sMinute + ":00";
                                            } else {
                                                time = hourOfDay + ":" + minute + ":00";
                                            }
                                        }
                                        businessHourInfo.setFromHours(time);
                                        fromHoursEdit.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHourInfo.getFromHours()));
                                    }
                                }, hour, minute, false);
                        timePickerDialog.setTitle(getResources().getString(R.string.txt_select_time));
                        timePickerDialog.show();
                    }
                }
            }
        });

        // Closing-time picker for this row, starting at the stored value or at 22:00.
        toHoursEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastClick(1000)) {
                    int hour = 22;
                    int minute = 0;
                    Calendar calendar = Calendar.getInstance();
                    if (!TextUtils.isEmpty(businessHourInfo.getToHours())) {
                        calendar.setTime(DateUtils.parseDate("HH:mm:ss", businessHourInfo.getToHours()));
                        hour = calendar.get(Calendar.HOUR_OF_DAY);
                        minute = calendar.get(Calendar.MINUTE);
                    }

                    TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    String sMinute, time;
                                    if (minute == 0) {
                                        time = hourOfDay + ":00:00";
                                    } else {
                                        if (minute < 10) {
                                            sMinute = "0" + minute;
                                            time = hourOfDay + ":" + sMinute + ":00";
                                        } else {
                                            time = hourOfDay + ":" + minute + ":00";
                                        }
                                    }
                                    businessHourInfo.setToHours(time);
                                    toHoursEdit.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHourInfo.getToHours()));
                                }
                            }, hour, minute, false);
                    timePickerDialog.setTitle(getResources().getString(R.string.txt_select_time));
                    timePickerDialog.show();
                }
            }
        });

        // Focus version of this row's closing-time picker.
        toHoursEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (!ClickUtils.isFastClick(1000)) {
                        int hour = 22;
                        int minute = 0;
                        Calendar calendar = Calendar.getInstance();
                        if (!TextUtils.isEmpty(businessHourInfo.getToHours())) {
                            calendar.setTime(DateUtils.parseDate("HH:mm:ss", businessHourInfo.getToHours()));
                            hour = calendar.get(Calendar.HOUR_OF_DAY);
                            minute = calendar.get(Calendar.MINUTE);
                        }

                        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        String sMinute, time;
                                        if (minute == 0) {
                                            time = hourOfDay + ":00:00";
                                        } else {
                                            if (minute < 10) {
                                                sMinute = "0" + minute;
                                                time = hourOfDay + ":" + sMinute + ":00";
                                            } else {
                                                time = hourOfDay + ":" + minute + ":00";
                                            }
                                        }
                                        businessHourInfo.setToHours(time);
                                        toHoursEdit.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHourInfo.getToHours()));
                                    }
                                }, hour, minute, false);
                        timePickerDialog.setTitle(getResources().getString(R.string.txt_select_time));
                        timePickerDialog.show();
                    }
                }
            }
        });

        // Removes the row's view and its model, so the row is no longer sent, and shows the add
        // link again because the count is now below the limit.
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                businessHourLayout.removeView(businessHourItemView);
                businessHourCount -= 1;
                addHourText.setVisibility(View.VISIBLE);
                if (businessHourInfo != null) {
                    businessHours.remove(businessHourInfo);
                }
            }
        });

        // Added rows always show their delete link; the fixed first row is never built here.
        deleteText.setVisibility(View.VISIBLE);
        businessHourLayout.addView(businessHourItemView);
        businessHourCount += 1;

        // For example, the fixed row plus four added rows make 5 and the add link is hidden;
        // deleting one makes 4 and shows it again.
        if (businessHourCount >= 5) {
            addHourText.setVisibility(View.GONE);
        }

    }

    /**
     * Dialog with "every day", "select days" and seven day checkboxes. It edits the given row's
     * days and writes the formatted text into daysEdit only when OK is pressed; Cancel leaves the
     * row unchanged.
     */
    private void showBusinessHourDialog(final BusinessHour businessHour, final EditText daysEdit) {
        // Filled only by the checkbox listeners, in the order the days get checked, and read by
        // OK.
        final List<String> days = new ArrayList<>();

        daysEdit.setError(null);

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_select_business_hour, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(true);

        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        Button okButton = dialogView.findViewById(R.id.btn_ok);
        Button cancelButton = dialogView.findViewById(R.id.btn_cancel);

        final RadioButton everydayRadioButton = dialogView.findViewById(R.id.rb_everyday);
        final RadioButton selectDaysRadioButton = dialogView.findViewById(R.id.rb_select_days);

        final CheckBox mondayCheckBox = dialogView.findViewById(R.id.cb_monday);
        final CheckBox tuesdayCheckBox = dialogView.findViewById(R.id.cb_tuesday);
        final CheckBox wednesdayCheckBox = dialogView.findViewById(R.id.cb_wednesday);
        final CheckBox thursdayCheckBox = dialogView.findViewById(R.id.cb_thursday);
        final CheckBox fridayCheckBox = dialogView.findViewById(R.id.cb_friday);
        final CheckBox saturdayCheckBox = dialogView.findViewById(R.id.cb_saturday);
        final CheckBox sundayCheckBox = dialogView.findViewById(R.id.cb_sunday);

        businessHourDialog = builder.create();
        businessHourDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        businessHourDialog.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                businessHourDialog.dismiss();
                Log.d(TAG, "business hour list: " + businessHours);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Joins the checked days with commas, for example Monday then Friday gives
                // "Monday,Friday". Nothing checked stores an empty string.
                String dayList = "";
                for (int i = 0; i <= days.size() - 1; i++) {
                    if (i == days.size() - 1) {
                        dayList = dayList + days.get(i);
                    } else {
                        dayList = dayList + days.get(i) + ",";
                    }

                }
                businessHour.setDays(dayList);
                daysEdit.setText(businessHour.formatDays(getActivity(), false));
                businessHourDialog.dismiss();
                Log.d(TAG, "business hour list: " + businessHours);
            }
        });

        // Checking a day selects "every day" when the other six are already checked, and "select
        // days" otherwise. Unchecking a day selects "select days", and clears it again when no day
        // is left.
        mondayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (tuesdayCheckBox.isChecked() && wednesdayCheckBox.isChecked() && thursdayCheckBox.isChecked()
                            && fridayCheckBox.isChecked() && saturdayCheckBox.isChecked() && sundayCheckBox.isChecked()) {
                        everydayRadioButton.setChecked(true);
                    } else {
                        selectDaysRadioButton.setChecked(true);
                    }
                    days.add("Monday");
                } else {
                    selectDaysRadioButton.setChecked(true);
                    // The loop removes the first "Monday" entry, which has the same effect as the
                    // remove(Object) calls used for the other days.
                    for (int i = 0; i < days.size(); i++) {
                        if (days.get(i).equals("Monday")) {
                            days.remove(i);
                            break;
                        }
                    }
                    if (days.isEmpty()) {
                        selectDaysRadioButton.setChecked(false);
                    }
                }
            }
        });

        // Same rules as Monday, applied to Tuesday; the six-day check lists every day except
        // Tuesday.
        tuesdayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (mondayCheckBox.isChecked() && wednesdayCheckBox.isChecked() && thursdayCheckBox.isChecked()
                            && fridayCheckBox.isChecked() && saturdayCheckBox.isChecked() && sundayCheckBox.isChecked()) {
                        everydayRadioButton.setChecked(true);
                    } else {
                        selectDaysRadioButton.setChecked(true);
                    }
                    days.add("Tuesday");
                } else {
                    selectDaysRadioButton.setChecked(true);
                    days.remove("Tuesday");
                    if (days.isEmpty()) {
                        selectDaysRadioButton.setChecked(false);
                    }
                }
            }
        });

        // Same rules for Wednesday.
        wednesdayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (mondayCheckBox.isChecked() && tuesdayCheckBox.isChecked() && thursdayCheckBox.isChecked()
                            && fridayCheckBox.isChecked() && saturdayCheckBox.isChecked() && sundayCheckBox.isChecked()) {
                        everydayRadioButton.setChecked(true);
                    } else {
                        selectDaysRadioButton.setChecked(true);
                    }
                    days.add("Wednesday");
                } else {
                    selectDaysRadioButton.setChecked(true);
                    days.remove("Wednesday");
                    if (days.isEmpty()) {
                        selectDaysRadioButton.setChecked(false);
                    }
                }
            }
        });

        // Same rules for Thursday.
        thursdayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (mondayCheckBox.isChecked() && tuesdayCheckBox.isChecked() && wednesdayCheckBox.isChecked()
                            && fridayCheckBox.isChecked() && saturdayCheckBox.isChecked() && sundayCheckBox.isChecked()) {
                        everydayRadioButton.setChecked(true);
                    } else {
                        selectDaysRadioButton.setChecked(true);
                    }
                    days.add("Thursday");
                } else {
                    selectDaysRadioButton.setChecked(true);
                    days.remove("Thursday");
                    if (days.isEmpty()) {
                        selectDaysRadioButton.setChecked(false);
                    }
                }
            }
        });

        // Same rules for Friday.
        fridayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (mondayCheckBox.isChecked() && tuesdayCheckBox.isChecked() && wednesdayCheckBox.isChecked()
                            && thursdayCheckBox.isChecked() && saturdayCheckBox.isChecked() && sundayCheckBox.isChecked()) {
                        everydayRadioButton.setChecked(true);
                    } else {
                        selectDaysRadioButton.setChecked(true);
                    }
                    days.add("Friday");
                } else {
                    selectDaysRadioButton.setChecked(true);
                    days.remove("Friday");
                    if (days.isEmpty()) {
                        selectDaysRadioButton.setChecked(false);
                    }
                }
            }
        });

        // Same rules for Saturday.
        saturdayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (mondayCheckBox.isChecked() && tuesdayCheckBox.isChecked() && wednesdayCheckBox.isChecked()
                            && thursdayCheckBox.isChecked() && fridayCheckBox.isChecked() && sundayCheckBox.isChecked()) {
                        everydayRadioButton.setChecked(true);
                    } else {
                        selectDaysRadioButton.setChecked(true);
                    }
                    days.add("Saturday");
                } else {
                    selectDaysRadioButton.setChecked(true);
                    days.remove("Saturday");
                    if (days.isEmpty()) {
                        selectDaysRadioButton.setChecked(false);
                    }
                }
            }
        });

        // Same rules for Sunday.
        sundayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (mondayCheckBox.isChecked() && tuesdayCheckBox.isChecked() && wednesdayCheckBox.isChecked()
                            && thursdayCheckBox.isChecked() && fridayCheckBox.isChecked() && saturdayCheckBox.isChecked()) {
                        everydayRadioButton.setChecked(true);
                    } else {
                        selectDaysRadioButton.setChecked(true);
                    }
                    days.add("Sunday");
                } else {
                    selectDaysRadioButton.setChecked(true);
                    days.remove("Sunday");
                    if (days.isEmpty()) {
                        selectDaysRadioButton.setChecked(false);
                    }
                }
            }
        });

        // Checking "every day" checks each unchecked day. Each setChecked fires that day's
        // listener, which adds the day to days, so days ends up holding all seven. Unchecking
        // "every day" changes no day.
        everydayRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!mondayCheckBox.isChecked()) {
                        mondayCheckBox.setChecked(true);
                    }

                    if (!tuesdayCheckBox.isChecked()) {
                        tuesdayCheckBox.setChecked(true);
                    }
                    if (!wednesdayCheckBox.isChecked()) {
                        wednesdayCheckBox.setChecked(true);
                    }
                    if (!thursdayCheckBox.isChecked()) {
                        thursdayCheckBox.setChecked(true);
                    }
                    if (!fridayCheckBox.isChecked()) {
                        fridayCheckBox.setChecked(true);
                    }
                    if (!saturdayCheckBox.isChecked()) {
                        saturdayCheckBox.setChecked(true);
                    }
                    if (!sundayCheckBox.isChecked()) {
                        sundayCheckBox.setChecked(true);
                    }
                    // The day listeners keep selecting "select days" while the week is incomplete,
                    // so it is cleared once every day is checked.
                    selectDaysRadioButton.setChecked(false);
                }
            }
        });

        // Keeps the two options exclusive: choosing "select days" clears "every day" but leaves
        // the checked days as they are.
        selectDaysRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    everydayRadioButton.setChecked(false);
                }
            }
        });

        // Presets the boxes after the listeners are attached, so each setChecked also records its
        // day in days. OK without changes then writes back the same days; presetting before the
        // listeners were attached would leave days empty.
        try {
            for (int i = 0; i < businessHour.getDayList().size(); i++) {
                String day = businessHour.getDayList().get(i);
                if (day.contains("Monday")) {
                    mondayCheckBox.setChecked(true);
                }
                if (day.contains("Tuesday")) {
                    tuesdayCheckBox.setChecked(true);
                }
                if (day.contains("Wednesday")) {
                    wednesdayCheckBox.setChecked(true);
                }
                if (day.contains("Thursday")) {
                    thursdayCheckBox.setChecked(true);
                }
                if (day.contains("Friday")) {
                    fridayCheckBox.setChecked(true);
                }
                if (day.contains("Saturday")) {
                    saturdayCheckBox.setChecked(true);
                }
                if (day.contains("Sunday")) {
                    sundayCheckBox.setChecked(true);
                }
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "exception", e);
        }
    }

    /**
     * Called once the map created in getCategoryTask is ready. It stores the map and then draws
     * the marker for any location set while the map was loading.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.googleMap = map;

        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    Log.d(TAG, "The user gestured on the map.");
                    // Stops the surrounding ScrollView from taking over touch events while the
                    // user drags the map.
                    contentScrollView.requestDisallowInterceptTouchEvent(true);
                } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
                    Log.d(TAG, "The user tapped something on the map.");
                } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
                    Log.d(TAG, "The app moved the camera.");
                }
            }
        });

        updateMapLocation();
    }

    /**
     * Shows the place name and replaces the address field with the place's address. The
     * coordinates become selectedLocation, which updateStoreTask sends.
     */
    public void onPlaceSelected(Place place) {
        locationText.setText(place.getName());
        addressEdit.setText(place.getAddress());
        selectedLocation = place.getLatLng();
        updateMapLocation();
    }

    public void onPlaceSelectionFailed(Status status) {
        Log.d(TAG, "failed to select place: " + status.getStatusMessage());
        CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_place_selection_failed), false);
    }

    /**
     * Both buttons get the same listener, so the caller tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.txt_ok), onClickListener);
        builder.setNegativeButton(getResources().getString(R.string.txt_cancel), onClickListener);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Leaves the screen by popping the back stack. After a fresh registration it asks the main
     * activity to load home; when opened from MainActivity it asks home to set its toolbar. Both
     * use local broadcasts.
     */
    public static void returnToHome(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack();
        if (justRegister) {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.ixririx.imerchant.main_activity.load_home"));
        } else if (!TextUtils.isEmpty(fragmentFrom)) {
            if (fragmentFrom.equals(MainActivity.TAG)) {
                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.ixririx.imerchant.home.set_toolbar"));
            }
        }
    }

    /**
     * Sends the whole form to the storeInfo endpoint. The constructor runs on the UI thread and
     * takes a copy of the categories, hours and location at that moment, so edits made while the
     * request runs are not included.
     */
    private class updateStoreTask extends AsyncTask<Void, Void, Void> {
        /**
         * Created when the task is constructed, with the activity the fragment has at that time.
         */
        WebService webService = new WebService(getActivity());
        private String storeData;
        private final String action, name, email, phone, description, unitNo, address, url, mallIdValue,
                categoryIdsJson, daysJson, fromHoursJson,
                toHoursJson, businessHoursJson, latitude, longitude;

        updateStoreTask(String action, String name, String email, String phone, String website, String description,
                        String mallIdValue, String unitNo, String address) {
            this.action = action;
            this.name = name;
            this.email = email;
            this.phone = phone;
            if (!website.startsWith("http")) {
                this.url = "http://" + website;
            } else {
                this.url = website;
            }
            this.description = description;
            // An empty mall id is sent as "0", the same value used for stores outside a mall.
            if (TextUtils.isEmpty(mallIdValue)) {
                this.mallIdValue = "0";
            } else {
                this.mallIdValue = mallIdValue;
            }
            this.unitNo = unitNo;
            this.address = address;

            // Category ids go out as a JSON array of strings, for example ids 3 and 7 become
            // ["3","7"].
            List<String> categoryIds = new ArrayList<>();
            for (int i = 0; i < selectedCategories.size(); i++) {
                categoryIds.add(selectedCategories.get(i).getCategoryId());
            }
            JSONArray jsonArray = new JSONArray(categoryIds);

            categoryIdsJson = jsonArray.toString();
            // Rebuilds the fragment's parallel lists from the current rows, so index i of days,
            // fromHours and toHours all describe row i.
            daysList = new ArrayList<>();
            fromHoursList = new ArrayList<>();
            toHoursList = new ArrayList<>();
            for (int i = 0; i < businessHours.size(); i++) {
                daysList.add(businessHours.get(i).getDayList());
                fromHoursList.add(businessHours.get(i).getFromHours());
                toHoursList.add(businessHours.get(i).getToHours());
            }
            // The day lists nest, so "days" becomes an array of arrays, for example
            // [["Monday","Friday"],["Sunday"]] for two rows.
            daysJson = new JSONArray(daysList).toString();
            fromHoursJson = new JSONArray(fromHoursList).toString();
            toHoursJson = new JSONArray(toHoursList).toString();

            // The same rows are also sent as "arrBisHours", an array of objects such as
            // {"days":"Monday,Friday","hours_from":"9:00:00","hours_to":"22:00:00"}.
            JSONArray businessHourJsonArray = new JSONArray();
            for (int i = 0; i < businessHours.size(); i++) {
                JSONObject businessHourObject = new JSONObject();
                try {
                    businessHourObject.put("days", businessHours.get(i).getDays());
                    businessHourObject.put("hours_from", businessHours.get(i).getFromHours());
                    businessHourObject.put("hours_to", businessHours.get(i).getToHours());
                    businessHourJsonArray.put(businessHourObject);
                } catch (JSONException e) {
                    Log.e(TAG, "exception", e);
                }
            }
            businessHoursJson = businessHourJsonArray.toString();

            // Without a chosen location the default coordinates are sent.
            if (selectedLocation == null) {
                latitude = String.valueOf(DEFAULT_LOCATION.latitude);
                longitude = String.valueOf(DEFAULT_LOCATION.longitude);
            } else {
                latitude = String.valueOf(selectedLocation.latitude);
                longitude = String.valueOf(selectedLocation.longitude);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // For addStore and publishStoreIOS this progress dialog stays up until the follow-up
            // task dismisses it.
            CommonUtilities.showLoading(getActivity());
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams = new RequestParams();
            requestParams.addParam("sRequestType", "POST");
            // Publishing first saves the form as a normal edit; onPostExecute then sends the
            // publish request itself.
            if (action.equals("publishStoreIOS")) {
                requestParams.addParam("sAction", "editStore");
                requestParams.addParam("action", "editStore");
            } else {
                requestParams.addParam("sAction", action);
                requestParams.addParam("action", action);
            }
            requestParams.addParam("iUserId", user.getUserId());
            // The store id comes from the session user: "0" for a new store, otherwise the store
            // being edited.
            requestParams.addParam("iStoreId", user.getStoreId());
            requestParams.addParam("iMallId", mallIdValue);
            requestParams.addParam("sName", name);
            requestParams.addParam("sEmail", email);
            requestParams.addParam("sUnitNo", unitNo);
            requestParams.addParam("sAddress", address);
            requestParams.addParam("sDescription", description);
            requestParams.addParam("sURL", url);
            requestParams.addParam("arrCatId", categoryIdsJson);
            requestParams.addParam("dLatitude", latitude);
            requestParams.addParam("dLongitude", longitude);
            requestParams.addParam("sPhone", phone);

            requestParams.addParam("arrBisHours", businessHoursJson);
            requestParams.addParam("days", daysJson);
            requestParams.addParam("fromHours", fromHoursJson);
            requestParams.addParam("toHours", toHoursJson);

            if (isVerified) {
                requestParams.addParam("isVerified", "1");
            } else {
                requestParams.addParam("isVerified", "0");
            }

            try {
                // A file part is added only for an image cropped since the form was loaded. A
                // missing file is logged and the request goes ahead without it.
                if (!TextUtils.isEmpty(logoPath))
                    requestParams.addFile("logo_file", new File(logoPath));
            } catch (FileNotFoundException e) {
                Log.e(TAG, "exception", e);
            }

            try {
                if (!TextUtils.isEmpty(coverPath))
                    requestParams.addFile("file", new File(coverPath));
            } catch (FileNotFoundException e) {
                Log.e(TAG, "exception", e);
            }

            response = webService.postEndpoint("/rest/storeInfo.php", requestParams);
            // Boolean.parseBoolean is true only for the text "true", ignoring case; any other
            // value counts as failure.
            updateStoreSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            // For a new store the response "data" is used to build storeInfo, and the same text
            // becomes the stored store id in onPostExecute.
            if (updateStoreSuccess && action.equals("addStore")) {
                try {
                    storeData = response.get("data").toString();
                    storeInfo = new StoreInformation(storeData);
                    if (!TextUtils.isEmpty(coverPath)) {
                        // A placeholder thumbnail marks that a cover exists, which the
                        // add-more-cover-photos check and the publish check rely on until the next
                        // reload.
                        storeInfo.setThumbnail("new");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
            } else if (updateStoreSuccess && !TextUtils.isEmpty(coverPath) && storeInfo != null) {
                storeInfo.setThumbnail("new");
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // editStore finishes here. addStore reloads the store with a success message, and
            // publishStoreIOS goes on to publishStoreTask, which closes the progress dialog that
            // is still open.
            if (updateStoreSuccess) {
                switch (action) {
                    case "editStore":
                        CommonUtilities.dismissLoading();
                        CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_store_successfully_updated), false);
                        break;
                    case "addStore":
                        new getMyStoreTask(true).execute();
                        break;
                    case "publishStoreIOS":
                        new publishStoreTask("publishStoreIOS", false).execute();
                        break;
                }

                // Every successful save also stores the entered name as the company name in the
                // session.
                sessionManager.setCompany(name);
                if (action.equals("addStore")) {
                    // A new store's id comes from the response data. The user is read again so
                    // later saves and publishing use it, and the menu is refreshed by broadcast so
                    // it can reflect the new store.
                    sessionManager.setStoreId(storeData);
                    user = sessionManager.getUser(false);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.ixririx.imerchant.main_activity.refresh_menu"));
                }
            } else {
                CommonUtilities.dismissLoading();
                CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_fail_try_again), false);
            }
        }
    }

    /**
     * Sends only the action and the store id. On success it sets storeInfo's inactive flag and
     * swaps the publish buttons. showProgress is false after a save, because that save's progress
     * dialog is still up.
     */
    private class publishStoreTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService(getActivity());
        private final String action;
        private final boolean showProgress;

        publishStoreTask(String action, boolean showProgress) {
            this.action = action;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgress)
                CommonUtilities.showLoading(getActivity());
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams = new RequestParams();
            requestParams.addParam("sRequestType", "POST");
            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);
            requestParams.addParam("iStoreId", user.getStoreId());

            response = webService.postEndpoint("/rest/storeInfo.php", requestParams);
            publishSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (!publishSuccess) {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed in every case, which also closes a dialog opened by updateStoreTask.
            CommonUtilities.dismissLoading();
            // When the fragment is no longer attached, nothing is shown or changed.
            if (isAdded()) {
                // Any exception in the updates below, such as from a null storeInfo, is logged
                // instead of thrown.
                try {
                    if (publishSuccess) {
                        switch (action) {
                            case "publishStoreIOS":
                                CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_store_successfully_published), false);
                                storeInfo.setInactive(false);
                                updatePublishButtons();
                                break;
                            case "unpublishStoreAndroid":
                                CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_store_successfully_unpublished), false);
                                storeInfo.setInactive(true);
                                updatePublishButtons();
                                break;
                        }
                    } else {
                        CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_fail_try_again), false);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
            }
        }
    }

    /**
     * Loads the user's store and its business hours into storeInfo. showProgress is passed to
     * fillForm as its success-message flag: true only on the reload after adding a store.
     */
    private class getMyStoreTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService(getActivity());
        private final String action = getStoreAction;
        private final boolean showProgress;

        getMyStoreTask(boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);
            requestParams.addParam("userId", user.getUserId());
            // The store is looked up by user id and by the store id saved in the session.
            requestParams.addParam("iEmployeeStoreId", user.getStoreId());
            response = webService.fetchEndpoint("/rest/storeInfo.php", requestParams);
            getMyStoreSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (getMyStoreSuccess) {
                try {
                    // Store fields come from "data" and the hour rows from "businessHour"; both
                    // must parse for the load to count as successful.
                    JSONObject storeInfoObject = new JSONObject(response.get("data").toString());
                    JSONArray businessHoursArray = new JSONArray(response.get("businessHour").toString());
                    storeInfo = new StoreInformation(storeInfoObject);
                    storeInfo.setBusinessHours(businessHoursArray);

                } catch (JSONException e) {
                    Log.e(TAG, "exception", e);
                    Log.d(TAG, "Fail to catch json data. ");
                    // Data that cannot be read counts as a failed load.
                    getMyStoreSuccess = false;
                }
            } else {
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
            // Closes the progress dialog opened by getCategoryTask at startup, or by
            // updateStoreTask after adding a store.
            CommonUtilities.dismissLoading();

            if (getMyStoreSuccess) {
                fillForm(showProgress);
            } else {
                // On failure storeInfo keeps its previous value, and only the hour rows are reset
                // to the single default row.
                setDefaultBusinessHours();
            }
        }
    }

    /**
     * List adapter for the category dialog. Each row is a checkbox that toggles a category in
     * tempSelectedCategories, allowing at most three.
     */
    private class CategoryAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<EditStoreCategory> categories = new ArrayList<>();
        private LayoutInflater inflater = null;

        CategoryAdapter(Context context, ArrayList<EditStoreCategory> storeCategories) {
            this.context = context;
            // Holds the same list the fragment uses, not a copy, so setSelected here changes the
            // fragment's categories.
            categories = storeCategories;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public EditStoreCategory getItem(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({"InflateParams", "ViewHolder"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.single_category, null);
                    holder = new ViewHolder();

                    holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_category);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                EditStoreCategory storeCategory = getItem(position);

                holder.checkBox.setText(TranslationUtils.translateCategory(getActivity(), storeCategory.getCategoryName()));
                if (tempSelectedCategories != null) {
                    for (int i = 0; i < tempSelectedCategories.size(); i++) {
                        EditStoreCategory selectedStoreCategory = tempSelectedCategories.get(i);
                        if (storeCategory.getCategoryId().equals(selectedStoreCategory.getCategoryId())) {
                            storeCategory.setSelected(true);
                        }
                    }
                }
                if (storeCategory.isSelected()) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }

                final ViewHolder holderRef = holder;
                // By the time onClick runs, the checkbox has already toggled itself, so each
                // branch sets the checked state again from the model. The model's selected flag,
                // not the box, decides which branch runs.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (storeCategory.isSelected()) {
                            storeCategory.setSelected(false);
                            holderRef.checkBox.setChecked(false);
                            for (int i = 0; i < tempSelectedCategories.size(); i++) {
                                EditStoreCategory tempStoreCategory = tempSelectedCategories.get(i);
                                if (storeCategory.getCategoryId().equals(tempStoreCategory.getCategoryId())) {
                                    tempSelectedCategories.remove(i);
                                    selectedCategoryCount -= 1;
                                    break;
                                }
                            }
                            Log.d(TAG, "after remove: " + tempSelectedCategories);
                        } else {
                            // With three already chosen, a fourth tap shows the limit message and
                            // undoes the checkbox's own toggle.
                            if (selectedCategoryCount >= 3) {
                                CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_maximum_category_added), false);
                                holderRef.checkBox.setChecked(false);
                            } else {
                                storeCategory.setSelected(true);
                                holderRef.checkBox.setChecked(true);
                                // Creates the working list if it is missing, so the first pick
                                // always has a list to go into.
                                if (tempSelectedCategories == null) {
                                    tempSelectedCategories = new ArrayList<>();
                                    tempSelectedCategories.add(storeCategory);
                                } else {
                                    tempSelectedCategories.add(storeCategory);
                                }
                                selectedCategoryCount += 1;
                            }
                            Log.d(TAG, "after add: " + tempSelectedCategories);
                        }
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }
            return convertView;
        }

        /**
         * Caches the row's checkbox so a recycled view needs no new lookup.
         */
        private class ViewHolder {
            CheckBox checkBox;
        }
    }

    /**
     * Sends a suggested mall name under "sMallName". The response is stored but not read, and the
     * progress dialog closes whatever the result.
     */
    private class suggestMallTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService(getActivity());
        private final String action = suggestMallAction, mallName;

        suggestMallTask(String mallName) {
            this.mallName = mallName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoading(getActivity());
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);
            requestParams.addParam("sMallName", mallName);

            response = webService.fetchEndpoint("/rest/storeInfo.php", requestParams);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissLoading();
        }
    }

    /**
     * Loads the malls for the spinner and then always starts getMyStoreTask, so the startup chain
     * continues even when this request fails.
     */
    private class getMallTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService(getActivity());
        private final String action = getMallAction;

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);

            response = webService.fetchEndpoint("/rest/storeInfo.php", requestParams);
            getMallSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (getMallSuccess) {
                try {
                    jsonArray = new JSONArray(response.get("data").toString());
                    malls = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        StoreInformation storeInfo = new StoreInformation(jsonObject);
                        // Entries with an empty name or the text "null" are left out, so spinner
                        // positions match only named malls.
                        if (!TextUtils.isEmpty(storeInfo.getStoreName()) && !storeInfo.getStoreName().equalsIgnoreCase("null")) {
                            malls.add(storeInfo);
                        }
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "exception", e);
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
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
            if (getMallSuccess) {
                // With no usable malls the inside-mall option is hidden, so the form can only use
                // a map location.
                if (malls == null || malls.isEmpty()) {
                    insideMallCheckBox.setVisibility(View.GONE);
                    getMallSuccess = false;
                } else {
                    setupMallSpinner();
                }
            } else {
                insideMallCheckBox.setVisibility(View.GONE);
            }
            new getMyStoreTask(false).execute();
        }
    }

    /**
     * First step of the startup chain. It loads the selectable categories, then adds the map
     * fragment and starts getMallTask, whether or not the categories loaded.
     */
    private class getCategoryTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService(getActivity());
        private final String action = getCategoryAction;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This progress dialog stays up through getMallTask and is closed by getMyStoreTask.
            CommonUtilities.showLoading(getActivity());
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);

            // Uses its own categoryResponse instead of the shared response field.
            HashMap<String, Object> categoryResponse = webService.fetchEndpoint("/rest/storeInfo.php", requestParams);
            getCategorySuccess = Boolean.parseBoolean(categoryResponse.get("success").toString());
            Log.d("RESPONSE2", String.valueOf(categoryResponse));

            if (getCategorySuccess) {
                try {
                    jsonArray = new JSONArray(categoryResponse.get("data").toString());
                    categories = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        EditStoreCategory storeCategory = new EditStoreCategory(jsonObject);
                        // Entries named "Mall" are left out of the selectable categories, as are
                        // empty names and the text "null".
                        if (!TextUtils.isEmpty(storeCategory.getCategoryName()) && !storeCategory.getCategoryName().equalsIgnoreCase("null")
                                && !storeCategory.getCategoryName().equalsIgnoreCase("Mall"))
                            categories.add(storeCategory);
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "exception", e);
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
            if (getCategorySuccess) {
                if (categories == null || categories.isEmpty()) {
                    // Without categories the row is hidden, so the category dialog cannot be
                    // opened.
                    categoryLayout.setVisibility(View.GONE);
                    getCategorySuccess = false;
                } else {
                    categoryLayout.setVisibility(View.VISIBLE);
                }
            } else {
                categoryLayout.setVisibility(View.GONE);
            }

            // The map is created only now, so onMapReady runs after this point; the child fragment
            // manager ties the map to this fragment's lifetime.
            mapFragment = new SupportMapFragment();
            mapFragment.getMapAsync(ManageStoreFragment.this);
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_map, mapFragment);
            fragmentTransaction.commit();
            new getMallTask().execute();
        }
    }

}
