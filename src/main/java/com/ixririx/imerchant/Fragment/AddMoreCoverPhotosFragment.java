/*
 * Lets a store user view, add, replace and delete the store's cover photos, which are held on the
 * server behind the storeMultiImages REST endpoint and shown in a swipeable pager with a page
 * indicator. An image from the camera (request 101) or the document picker (request 102) goes
 * through a UCrop crop at 8:5, capped at 800x500. The crop result comes back to onActivityResult,
 * which uploads the cropped file either as a new photo or as a replacement. The fields updating,
 * updatePhotoId and updateFileName record whether the next crop result replaces an existing photo;
 * they are set before the camera or picker starts and reset by clearUpdateState on every cancel or
 * failure path. Each background task rebuilds the shared requestParams and response fields and, on
 * success, calls loadCoverPhotos, so the pager is always redrawn from the server's current list
 * rather than edited locally.
 */
package com.ixririx.imerchant.Fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixririx.imerchant.Model.CoverPhoto;
import com.ixririx.imerchant.Model.User;
import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.ClickUtils;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.FileUtils;
import com.ixririx.imerchant.Utils.NetworkUtils;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SessionManager;
import com.ixririx.imerchant.Utils.WebServiceUtils.RequestParams;
import com.ixririx.imerchant.Utils.WebServiceUtils.WebService;
import com.viewpagerindicator.CirclePageIndicator;
import com.yalantis.ucrop.UCrop;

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

public class AddMoreCoverPhotosFragment extends Fragment {
    public static final String TAG = AddMoreCoverPhotosFragment.class.getSimpleName();

    private TextView titleView, descriptionView, noCoverPhotoView;
    private ImageButton backButton;
    private ConstraintLayout addPhotoLayout;
    private ViewPager imagePager;
    private CirclePageIndicator pageIndicator;

    /**
     * Last parsed reply from WebService; all four tasks write it in doInBackground, so it only
     * describes the most recent request.
     */
    private HashMap<String, Object> response;
    private SessionManager sessionManager;
    private User user;
    private AlertDialog deleteDialog;
    private File tempFile;

    /**
     * Action names; each task sends its one under both the sAction and action parameters.
     */
    private String getAction = "getStoreMultiImages", addAction = "addImages", updateAction = "updateMultiImages", deleteAction = "deleteImage";
    private RequestParams requestParams = new RequestParams();
    /**
     * Each flag is set from the reply's success entry in its task's doInBackground and read back
     * in the same task's onPostExecute.
     */
    private Boolean getSuccess, addSuccess, updateSuccess, deleteSuccess;

    /**
     * The same list instance is handed to ImageAdapter, so the adapter's page count follows it.
     * Its size is checked against 5 before an add is offered, and it is changed only on the main
     * thread in getCoverPhotoTask.onPostExecute.
     */
    private ArrayList<CoverPhoto> coverPhotos = new ArrayList<>();
    /**
     * Raw data array from the last successful fetch; its elements are turned into CoverPhoto
     * objects.
     */
    private JSONArray photoArray;
    /**
     * FileProvider content Uri the camera writes its capture to; read back as the crop source when
     * request 101 returns.
     */
    private Uri cameraUri;

    /**
     * Page the pager should show after the next rebuild. Taps on a page, the delete button and a
     * successful add set it, and showPhotos clamps it into range.
     */
    private int currentPosition = 0;
    /**
     * awaitingSettings is set just before the app settings screen opens and cleared in
     * checkPermissions and onResume. updating is true while the next crop result should replace an
     * existing photo instead of adding one.
     */
    private boolean awaitingSettings = false, updating = false;
    /**
     * Id and server file name of the photo being replaced; both are empty strings while in add
     * mode.
     */
    private String updatePhotoId = "", updateFileName = "";

    public AddMoreCoverPhotosFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The arguments only feed a debug log; nothing read from them changes what the fragment
        // does.
        if(bundle != null) {
            bundle.getString("fragment_from");
            Log.d(TAG, "bundle: " + bundle);
        }
        // The user is read once here; its user id and store id go into every fetch and add request
        // made later.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        user = sessionManager.getUser(false);
        // The camera may outlive this process; its output Uri comes back with the saved state.
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getParcelable("camera_uri");
        }
        // Hides the host toolbar while this screen is up; goBack sends the matching show broadcast
        // when leaving.
        CommonUtilities.sendHideToolbarBroadcast(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written even when null, so a restored fragment can get a null cameraUri back.
        outState.putParcelable("camera_uri", cameraUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_more_cover_photos, container, false);
        // bindViews must run before setListeners, because the listeners attach to the views it
        // looks up. loadCoverPhotos comes last; its task fills the pager once the fetch finishes.
        bindViews(view);
        setListeners();
        loadCoverPhotos();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancel from any request (camera, picker or crop) drops the pending replacement and the
        // cached gallery copy, so a later pick is treated as a fresh add.
        if (resultCode == Activity.RESULT_CANCELED) {
            clearUpdateState();
            FileUtils.deleteFile(tempFile);
            return;
        }

        // The crop finished: UCrop hands back the Uri of the cache file that was given as its
        // target, and the path of that file is what gets uploaded.
        if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            Uri resultUri = UCrop.getOutput(data);
            Log.i(TAG, "result uri: " + resultUri);
            try {
                String path = FileUtils.getPathFromUri(getActivity(), resultUri);

                // The upload starts only when the network check passes. Whether it updates or adds
                // is decided by the updating flag that was set when the camera or picker was
                // launched.
                if (NetworkUtils.isNetworkAvailable(getActivity(), true, false)) {
                    // check if this is a replacement or new image to be added into the image list
                    if (updating) {
                        // image replacement
                        new updateCoverPhotoTask(updatePhotoId, updateFileName, path).execute();
                    } else {
                        // image added
                        new addCoverPhotoTask(path).execute();
                    }

                }
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
                // A failure to resolve the path abandons the replacement, so the next crop result
                // is treated as an add.
                clearUpdateState();
            }
            // The gallery copy is not needed once a crop output exists, so it is deleted whether
            // or not an upload started.
            FileUtils.deleteFile(tempFile);
        } else if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            Uri source = data.getData();
            Log.d(TAG, "ori source uri: " + source);
            try {
                // remove the previous cached image
                FileUtils.deleteFile(tempFile);

                // copy the picked image into a local file
                Bitmap image = FileUtils.getBitmapFromUri(getActivity(), source);
                // The picked document is decoded and re-saved as a local file, and its file Uri
                // becomes the crop source. If this throws, the error is only logged and source
                // keeps the original document Uri, so the crop is still attempted.
                tempFile = FileUtils.saveBitmap(getActivity(), image, null);
                source = Uri.fromFile(tempFile);
                Log.d(TAG, "source uri: " + source);
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }

            try {
                // UCrop writes the cropped JPEG to this new file in the app cache; its Uri comes
                // back through UCrop.getOutput.
                File file = File.createTempFile("img", ".jpg", getActivity().getApplicationContext().getCacheDir());
                Uri target = Uri.fromFile(file);

                UCrop.Options options = new UCrop.Options();
                options.setToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
                options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                // Quality 100 keeps JPEG loss to a minimum; the size limit below does the
                // shrinking.
                options.setCompressionQuality(100);
                options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                options.setToolbarWidgetColor(getResources().getColor(R.color.colorWhite));

                UCrop uCrop = UCrop.of(source, target);
                // The 8:5 ratio matches the 800x500 cap (800/500 = 8/5), so a large source crops
                // down to exactly 800x500.
                uCrop.withAspectRatio(8, 5);
                uCrop.withMaxResultSize(800, 500);
                uCrop.withOptions(options);
                // Starting the crop with this fragment routes the result back to this
                // onActivityResult under UCrop.REQUEST_CROP.
                uCrop.start(getActivity(), this);
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
                // If the crop cannot start, the user gets a retry toast and the cached gallery
                // copy is removed.
                CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                clearUpdateState();
                FileUtils.deleteFile(tempFile);
            }
        } else if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            // crop the captured photo
            try {
                // use the cameraUri as the source
                Uri source = cameraUri;
                Log.d(TAG, "source uri: " + source);

                File file = File.createTempFile("img_", ".jpg", getActivity().getApplicationContext().getCacheDir());
                Uri target = Uri.fromFile(file);

                UCrop.Options options = new UCrop.Options();
                options.setToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
                options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                options.setCompressionQuality(100);
                options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                options.setToolbarWidgetColor(getResources().getColor(R.color.colorWhite));

                UCrop uCrop = UCrop.of(source, target);
                uCrop.withAspectRatio(8, 5);
                uCrop.withMaxResultSize(800, 500);
                uCrop.withOptions(options);

                uCrop.start(getActivity(), this);
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
                CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                clearUpdateState();
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // UCrop reports a failed crop with RESULT_ERROR and puts the cause in the result data.
            Throwable e = UCrop.getError(data);
            if (e != null)
                Log.e(TAG, "exception", e);
            clearUpdateState();
            CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_invalid_image_format));
            FileUtils.deleteFile(tempFile);
        } else {
            clearUpdateState();
            CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
            FileUtils.deleteFile(tempFile);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning from the settings screen only clears the flag; permissions are checked again
        // on the next tap.
        if (awaitingSettings) {
            awaitingSettings = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "on destroy");
        // remove cached images
        FileUtils.deleteFile(tempFile);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "Permission callback called-------");
        // 1 is the request code checkPermissions asks with.
        if (requestCode == 1) {
            // Every permission starts as granted, so one that was not part of this request
            // (because it was already held) cannot fail the check below; only the results actually
            // returned can.
            Map<String, Integer> perms = new HashMap<>();
            // Initialize the map with all permissions
            perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            // An empty grantResults, as when the request is interrupted, leaves the map untouched
            // and shows no dialog.
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for all permissions
                if (perms.get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Some permissions are not granted, ask again ");
                    //permission is denied (this is the first time, when "never ask again" is not checked) so ask again explaining the usage of permission
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)
                            || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showConfirmDialog(getResources().getString(R.string.permission_required), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        checkPermissions();
                                        break;
                                }
                            }
                        });
                    } else {
                        //permission is denied (and never ask again is  checked)
                        //shouldShowRequestPermissionRationale will return false
                        showPermissionSettingsDialog(getResources().getString(R.string.permission_required_go_to_setting));
                    }
                }
            }
        }
    }

    /**
     * Puts the fragment back into add mode; called on every cancel and failure path so a stale
     * photo id is never sent with a later upload.
     */
    private void clearUpdateState() {
        updating = false;
        updatePhotoId = "";
        updateFileName = "";
    }

    /**
     * Wires the back button and the add tile; the pager's own clicks are set per page in
     * ImageAdapter.instantiateItem.
     */
    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack(getActivity());
            }
        });

        addPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkPermissions runs first, so the permission request is issued even when the
                // click is then rejected by isFastClick.
                if(checkPermissions() && !ClickUtils.isFastClick(1000)){
                    // allow at most 5 cover photos, prevent adding more images
                    if(coverPhotos.size() < 5){
                        // false tells the camera or picker that the resulting crop is a new photo,
                        // not a replacement.
                        showImageSourceSheet(false);
                    }else {
                        // Reached when five or more photos are already loaded.
                        CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_maximum_image_msg), false);
                    }

                }
            }
        });
    }

    /**
     * Chooser between camera and document picker. fromChange is passed on as the updating flag,
     * which is true when reached from showChangeImageSheet and false from the add tile.
     */
    private void showImageSourceSheet(final boolean fromChange) {
        final com.google.android.material.bottomsheet.BottomSheetDialog dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(getActivity());
        View sheet;

        // On tablets the Material sheet container behind the inflated layout is made transparent;
        // if it cannot be found, the error is only logged and the sheet still shows.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        sheet = getActivity().getLayoutInflater().inflate(R.layout.dialog_bottom_sheet_image_chooser, null);
        if (isTablet) {
            sheet = getActivity().getLayoutInflater().inflate(R.layout.dialog_bottom_sheet_image_chooser, null);
            dialog.setContentView(sheet);
            try {
                // make the bottom sheet background transparent
                View bottomSheetInternal = dialog.getWindow().findViewById(R.id.design_bottom_sheet);
                bottomSheetInternal.setBackgroundResource(android.R.color.transparent);
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }
        } else {
            dialog.setContentView(sheet);
        }

        TextView takePhotoText = (TextView) sheet.findViewById(R.id.tv_take_photo);
        TextView chooseFromLibraryText = (TextView) sheet.findViewById(R.id.tv_choose_photo);
        TextView cancelText = (TextView) sheet.findViewById(R.id.tv_cancel);

        takePhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Dismissing before launching keeps the sheet from sitting over the camera when
                // the user returns.
                launchCamera(fromChange);
            }
        });

        chooseFromLibraryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                pickImageFromGallery(fromChange);
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Reuses the chooser layout as a one-action menu: the gallery row is hidden and the camera row
     * relabelled, so tapping it opens showImageSourceSheet in replacement mode. The photo id and
     * file name were already stored by the tap on the page.
     */
    private void showChangeImageSheet() {
        final com.google.android.material.bottomsheet.BottomSheetDialog dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(getActivity());
        View sheet;

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        sheet = getActivity().getLayoutInflater().inflate(R.layout.dialog_bottom_sheet_image_chooser, null);
        if (isTablet) {
            sheet = getActivity().getLayoutInflater().inflate(R.layout.dialog_bottom_sheet_image_chooser, null);
            dialog.setContentView(sheet);
            try {
                // make the bottom sheet background transparent
                View bottomSheetInternal = dialog.getWindow().findViewById(R.id.design_bottom_sheet);
                bottomSheetInternal.setBackgroundResource(android.R.color.transparent);
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }
        } else {
            dialog.setContentView(sheet);
        }

        TextView takePhotoText = (TextView) sheet.findViewById(R.id.tv_take_photo);
        TextView chooseFromLibraryText = (TextView) sheet.findViewById(R.id.tv_choose_photo);
        TextView cancelText = (TextView) sheet.findViewById(R.id.tv_cancel);

        chooseFromLibraryText.setVisibility(View.GONE);
        takePhotoText.setText(getResources().getString(R.string.txt_change_image));

        takePhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showImageSourceSheet(true);
            }
        });


        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The parameter shadows the field. The field is set only after the output file exists, so if
     * file creation fails, the mode is unchanged and no camera starts.
     */
    private void launchCamera(boolean updating) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Create the File where the photo should go
        File photoFile = null;
        try {
            photoFile = FileUtils.createImageFile(getActivity());
        } catch (IOException ex) {
            Log.e(TAG, "exception", ex);
            // Error occurred while creating the File
        }
        // Continue only if the File was successfully created
        if (photoFile != null) {
            this.updating = updating;
            // The authority is the app package name plus .provider and has to match a FileProvider
            // declared with that authority, or getUriForFile throws.
            cameraUri = FileProvider.getUriForFile(getActivity(), CommonUtilities.getAppPackageName(getActivity()) + ".provider", photoFile);
            // With EXTRA_OUTPUT the camera writes the full image to this Uri, which is why the 101
            // branch reads cameraUri rather than the result data.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            startActivityForResult(cameraIntent, 101);
        }
    }

    /**
     * ACTION_OPEN_DOCUMENT with the openable category and the image type limits the picker to
     * images that can be opened as a stream; the chosen Uri comes back under request 102.
     */
    private void pickImageFromGallery(boolean updating) {
        this.updating = updating;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, 102);
    }

    /**
     * The fetch is skipped when the network check fails, leaving the pager as it was.
     */
    private void loadCoverPhotos(){
        if (NetworkUtils.isNetworkAvailable(getActivity(), true, false)) {
            new getCoverPhotoTask().execute();
        }
    }

    private void bindViews(View view) {
        titleView = (TextView) view.findViewById(R.id.tv_title);
        descriptionView = (TextView) view.findViewById(R.id.tv_description);
        noCoverPhotoView = (TextView) view.findViewById(R.id.tv_no_cover_photo);

        backButton = (ImageButton) view.findViewById(R.id.ib_left);

        pageIndicator = (CirclePageIndicator) view.findViewById(R.id.cpi_image);
        addPhotoLayout = (ConstraintLayout) view.findViewById(R.id.cl_add_photo);
        imagePager = (ViewPager) view.findViewById(R.id.vp_image);

        titleView.setText(getResources().getString(R.string.txt_store_information));
        backButton.setBackgroundResource(R.drawable.ic_arrow_back);
    }

    /**
     * Returns true only when camera, write storage and read storage are all granted. Otherwise it
     * requests the missing ones with code 1 and returns false, so the tap that called it does
     * nothing and the user must tap again after granting.
     */
    private boolean checkPermissions() {
        awaitingSettings = false;

        int cameraPermission = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        int writeExternalStoragePermission = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readExternalStoragePermission = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

        List<String> permissions = new ArrayList<>();
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (readExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if(!permissions.isEmpty()){
            // Only the permissions still missing are requested; for example, with camera already
            // granted, the array holds just the two storage permissions.
            requestPermissions(permissions.toArray(new String[permissions.size()]), 1);
            return false;
        }
        return true;
    }

    /**
     * Builds a new adapter over the shared list on every call, so the pager shows exactly what the
     * last fetch produced. The indicator radius is given in pixels: on a density of 2.0 it is 8
     * px.
     */
    private void showPhotos(){
        imagePager.setAdapter(new AddMoreCoverPhotosFragment.ImageAdapter(getActivity(), coverPhotos));
        Resources resources = getResources();
        pageIndicator.setViewPager(imagePager);
        final float density = resources.getDisplayMetrics().density;

        //Set circle indicator radius
        pageIndicator.setRadius(4 * density);

        try{
        // if no values in the array, hide the image pager, and indicator
        if(coverPhotos.isEmpty()){
            imagePager.setVisibility(View.GONE);
            pageIndicator.setVisibility(View.GONE);
            descriptionView.setText(null);
            noCoverPhotoView.setVisibility(View.VISIBLE);
        }else {
            noCoverPhotoView.setVisibility(View.GONE);
            imagePager.setVisibility(View.VISIBLE);

            // With a single photo there is nothing to swipe to, so the indicator is hidden.
            if(coverPhotos.size() > 1){
                pageIndicator.setVisibility(View.VISIBLE);
            }else {
                pageIndicator.setVisibility(View.GONE);
            }

            descriptionView.setText(getResources().getString(R.string.txt_tap_on_the_image_to_edit_swipe_left_to_view));

            // The clamp keeps the remembered page valid after the list shrinks. For example, with
            // 3 photos and the page at index 2 deleted, the reload gives 2 photos and index 2
            // becomes 1. After an add, currentPosition holds the old size, which is the new last
            // index when the list grew by one.
            if(currentPosition < 0)
                currentPosition = 0;
            else if(currentPosition > (coverPhotos.size() -1))
                currentPosition = coverPhotos.size() -1;
            imagePager.setCurrentItem(currentPosition, true);
        }
        }catch (Exception e){
            Log.e(TAG, "exception", e);
        }
    }

    /**
     * Confirmation before a delete. The photo id and file name are captured for the OK button, and
     * the dialog cannot be cancelled, so only its two buttons close it.
     */
    private void showDeleteConfirm(final String photoId, final String fileName){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.dialog_common_two_buttons, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(v);

        LinearLayout layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);
        ImageView iconImage = (ImageView) v.findViewById(R.id.iv_icon);
        TextView titleText = (TextView) v.findViewById(R.id.tv_title);
        TextView messageText = (TextView) v.findViewById(R.id.tv_msg);
        Button negativeButton = (Button) v.findViewById(R.id.btn_cancel);
        Button positiveButton = (Button) v.findViewById(R.id.btn_ok);

        try{
            titleText.setText(getResources().getString(R.string.app_name));
            messageText.setText(getResources().getString(R.string.txt_delete_photo_confirmation));
            negativeButton.setText(getResources().getString(R.string.txt_cancel));
            positiveButton.setText(getResources().getString(R.string.txt_delete));
        }catch (Exception e){
            Log.e(TAG, "exception", e);
        }

        deleteDialog = dialogBuilder.create();
        // A transparent window background lets only the inflated layout's own background show.
        deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        deleteDialog.show();

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                // Delete photo
                if(NetworkUtils.isNetworkAvailable(getActivity(), true, false)){
                    // The delete runs only after the network check; its task reloads the list on
                    // success.
                    new deleteCoverPhotoTask(photoId, fileName).execute();
                }

            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
    }

    /**
     * Both buttons get the same listener, which tells them apart by the button constant it
     * receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
        // Setup a dialog window
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.txt_ok), listener);
        builder.setNegativeButton(getResources().getString(R.string.txt_cancel), listener);
        builder.setCancelable(false);
        builder.show();
    }

    // Display dialog box that acts as shortcut to go to settings
    private void showPermissionSettingsDialog(String message) {
        // Setup a dialog window
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.txt_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                // Flag set just before leaving for the settings screen; onResume clears it on the
                // way back.
                awaitingSettings = true;
                // Open settings screen
                startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + CommonUtilities.getAppPackageName(getActivity()))));
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Fetches the store's photo list for the current user and replaces the shared coverPhotos list
     * on the main thread once the reply has been parsed.
     */
    private class getCoverPhotoTask extends AsyncTask<Void, Void, Void> {
        /**
         * The WebService is built when the task is constructed, which happens on the main thread.
         */
        WebService webService = new WebService(getActivity());
        private final String action = getAction;
        /**
         * Filled on the worker thread and merged into coverPhotos only in onPostExecute.
         */
        private final ArrayList<CoverPhoto> loadedPhotos = new ArrayList<>();
        private boolean replacePhotos;

        @Override
        protected Void doInBackground(Void... params) {
            // A new RequestParams replaces the shared field, so parameters from an earlier task
            // are not carried over.
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);
            requestParams.addParam("iUserId", user.getUserId());
            // Get data from url
            response = webService.fetchEndpoint("/rest/storeMultiImages.php", requestParams);

            // parseBoolean gives true only for the text true in any case, so any other value
            // counts as a failure.
            getSuccess = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));
            // The list is replaced only after a successful response, so a failed load keeps the
            // photos from the previous one.
            if (getSuccess) {
                try {
                    photoArray = new JSONArray(response.get("data").toString());
                    // The flag is set before the elements are parsed. If a later element throws,
                    // the list is still replaced by the ones read so far: with 3 elements and the
                    // second malformed, only the first remains.
                    replacePhotos = true;
                    for (int i = 0; i < photoArray.length(); i++) {
                        JSONObject singlePhoto = photoArray.getJSONObject(i);
                        CoverPhoto photo = new CoverPhoto(singlePhoto);
                        loadedPhotos.add(photo);
                    }
                } catch (JSONException ex) {
                    Log.e(TAG, "exception", ex);
                }
            } else {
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
            // The loading indicator is dismissed before anything else, so it also goes away when
            // the fragment is no longer attached.
            CommonUtilities.dismissLoading();
            // The photos fetched in the background join the pager's list here, on the main
            // thread, so the pager never sees the list change before its adapter is rebuilt.
            if (replacePhotos) {
                coverPhotos.clear();
            }
            coverPhotos.addAll(loadedPhotos);
            // The list merge above runs whether or not the fragment is attached; only the view
            // updates need isAdded.
            if (isAdded()) {
                try {
                    if (getSuccess) {
                        showPhotos();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
            }
        }
    }

    /**
     * Pager adapter over the same list object as coverPhotos, so getCount follows its size. Pages
     * are inflated on demand and each wires its own replace and delete clicks.
     */
    private class ImageAdapter extends PagerAdapter {
        private ArrayList<CoverPhoto> photos;
        private LayoutInflater inflater;

        public ImageAdapter(Context context, ArrayList<CoverPhoto> photos) {
            this.photos = photos;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object instantiateItem(final ViewGroup view, final int position) {
            // Inflated without attaching to the container, then added at index 0 and returned as
            // the page's key object.
            View imageLayout = inflater.inflate(R.layout.single_sliding_image, view, false);

            final ImageView image = (ImageView) imageLayout.findViewById(R.id.iv_image);
            final ImageView delete = (ImageView) imageLayout.findViewById(R.id.iv_delete);
            // The delete icon is shown on every page, since every photo here can be removed.
            delete.setVisibility(View.VISIBLE);
            final CoverPhoto photo = photos.get(position);
            photo.loadImage(image);

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The permission check comes first because a replacement may use the camera; a
                    // tap refused by it or by the fast-click check does nothing.
                    if(checkPermissions() && !ClickUtils.isFastClick(1000)){
                        Log.d(TAG, "id: " + photo.getPhotoId() + ", filename: " + FileUtils.getFileName(photo.getPhotoUrl()));
                        // store, image id and filename for update, show change image bottom sheet for user to choose action
                        updatePhotoId = photo.getPhotoId();
                        updateFileName = FileUtils.getFileName(photo.getPhotoUrl());
                        // Remembering the page lets the reload after a replacement come back to
                        // the same photo.
                        currentPosition = position;
                        showChangeImageSheet();
                    }
                }
            });

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A delete needs no new image, so it skips the permission check.
                    currentPosition = position;
                    // pass the photo id, and file name to the dialog
                    showDeleteConfirm(photo.getPhotoId(), FileUtils.getFileName(photo.getPhotoUrl()));
                }
            });

            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its root view, so a page matches only the view it
            // returned.
            return view.equals(object);
        }

        /**
         * No pager state is kept across recreation; the pages are rebuilt from the next fetch
         * instead.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * POSTs the new image under the file field with the photo id and the old server file name, and
     * on success reloads the list.
     */
    private class updateCoverPhotoTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService(getActivity());
        private final String action = updateAction, photoId, fileName, filePath;

        updateCoverPhotoTask(String photoId, String fileName, String filePath) {
            this.photoId = photoId;
            this.fileName = fileName;
            this.filePath = filePath;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.addParam("sRequestType", "POST");
            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);
            requestParams.addParam("iPhotoId", photoId);
            requestParams.addParam("sFileName", fileName);

            try {
                // A missing file is only logged, and the request is still sent without it.
                requestParams.addFile("file", new File(filePath));
            } catch (FileNotFoundException ex) {
                Log.e(TAG, "exception", ex);
            }
            response = webService.postEndpoint("/rest/storeMultiImages.php", requestParams);

            updateSuccess = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));
            if (!updateSuccess) {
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
            CommonUtilities.dismissLoading();
            if (isAdded()) {
                try {
                    if (updateSuccess) {
                        // On success the list is fetched again; currentPosition still points at
                        // the replaced page.
                        loadCoverPhotos();
                    } else {
                        CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
            }
        }
    }

    /**
     * POSTs a new image under the file[] field together with the user id and store id, then
     * reloads the list on success.
     */
    private class addCoverPhotoTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService(getActivity());
        private final String action = addAction, filePath;

        addCoverPhotoTask(String filePath) {
            this.filePath = filePath;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.addParam("sRequestType", "POST");
            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);
            requestParams.addParam("iUserId", user.getUserId());
            requestParams.addParam("iStoreId", user.getStoreId());
            try {
                requestParams.addFile("file[]", new File(filePath));
            } catch (FileNotFoundException ex) {
                Log.e(TAG, "exception", ex);
            }
            response = webService.postEndpoint("/rest/storeMultiImages.php", requestParams);

            addSuccess = Boolean.parseBoolean(response.get("success").toString());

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
            CommonUtilities.dismissLoading();
            if (isAdded()) {
                try {
                    if (addSuccess) {
                        if(coverPhotos != null && !coverPhotos.isEmpty()){
                            // Points the pager at the index just past the old list before the
                            // reload. For example, with 2 photos loaded it becomes 2, the last
                            // index once the list holds 3.
                            currentPosition = coverPhotos.size();
                        }else {
                            currentPosition = 0;
                        }
                        loadCoverPhotos();
                    } else {
                        CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
            }
        }
    }

    /**
     * POSTs a delete for one photo identified by its id and server file name; no file is attached.
     */
    private class deleteCoverPhotoTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService(getActivity());
        private final String action = deleteAction;
        private final String photoId, fileName;

        deleteCoverPhotoTask(String photoId, String fileName) {
            this.photoId = photoId;
            this.fileName = fileName;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.addParam("sRequestType", "POST");
            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);
            requestParams.addParam("iPhotoId", photoId);
            requestParams.addParam("sFileName", fileName);
            response = webService.postEndpoint("/rest/storeMultiImages.php", requestParams);

            deleteSuccess = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));
            if (!deleteSuccess) {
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
            CommonUtilities.dismissLoading();
            if (isAdded()) {
                try {
                    if (deleteSuccess) {
                        // On success the list is fetched again, and showPhotos clamps
                        // currentPosition if the deleted page was the last one.
                        loadCoverPhotos();
                    } else {
                        CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
            }
        }
    }

    /**
     * Pops this fragment off the back stack and shows the toolbar again, undoing the hide
     * broadcast sent in onCreate; the back button calls it with the host activity.
     */
    public static void goBack(androidx.fragment.app.FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack();
        CommonUtilities.sendShowToolbarBroadcast(activity);
    }
}
