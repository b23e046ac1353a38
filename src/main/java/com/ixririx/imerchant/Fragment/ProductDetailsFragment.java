/*
 * Lets a user create a new product, or edit one passed in the fragment arguments as a serialized
 * Product, and send it to the /rest/products.php endpoint. Creating the view starts a chain of
 * steps. A background task fetches the categories, fills the category spinner and copies the
 * existing product's values into the form, and picking a category then fetches its sub categories
 * into a second spinner. The product photo comes from the camera (request 101) or the document
 * picker (request 102); both go through a square UCrop crop, and the cropped file's path is kept
 * in imagePath for the upload. Save, publish and unpublish all go through saveProduct, which
 * validates the form and starts an add or update task; on success a dialog sends a refresh
 * broadcast and pops the fragment.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ixririx.imerchant.Model.Product;
import com.ixririx.imerchant.Model.ProductCategory;
import com.ixririx.imerchant.Model.ProductSubCategory;
import com.ixririx.imerchant.Model.User;
import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.ClickUtils;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.FileUtils;
import com.ixririx.imerchant.Utils.NetworkUtils;
import com.ixririx.imerchant.Utils.SearchableSpinner.SearchableSpinner;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SessionManager;
import com.ixririx.imerchant.Utils.TranslationUtils;
import com.ixririx.imerchant.Utils.WebServiceUtils.RequestParams;
import com.ixririx.imerchant.Utils.WebServiceUtils.WebService;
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

/**
 * A null product field means add mode and a non-null one means edit mode. That choice steers the
 * save action, the image requirement, which publish button is visible and whether a stored sub
 * category is restored.
 */
public class ProductDetailsFragment extends Fragment
{
    public static final String                 TAG                            = ProductDetailsFragment.class.getSimpleName();
    private             TextView               titleView;
    private             ImageButton            backButton;
    private             LinearLayout           rootLayout;
    private             LinearLayout           categoryLayout;
    private             LinearLayout           subCategoryLayout;
    private             EditText               productNameEdit;
    private             EditText               categoryEdit;
    private             EditText               subCategoryEdit;
    private             EditText               descriptionEdit;
    private             EditText               priceEdit;
    private             SearchableSpinner      categorySpinner;
    private             SearchableSpinner      subCategorySpinner;
    private             ConstraintLayout       productLayout;
    private             ImageView              productImage;
    private             ImageView              editImage;
    private             Button                 saveButton;
    private             Button                 publishButton;
    private             Button                 unpublishButton;

    /**
     * Each of these action names is sent as both the sAction and the action parameter. saveProduct
     * also compares its action argument against addAction and updateAction with equals, so these
     * strings double as the add/update switch.
     */
    private             String                 categoriesAction               = "getProductCategories";
    private             String                 subCategoriesAction            = "androidGetSubCat";
    private             String                 addAction                      = "addProduct";
    private             String                 updateAction                   = "updateProduct";
    /**
     * user is read once in onCreate, and only its store id is used, by the add request.
     */
    private             SessionManager         session;
    private             User                   user;
    /**
     * requestParams, responseData and dataArray are shared by every background task below. Each
     * doInBackground replaces them at its start, so their contents reflect whichever task wrote
     * them last.
     */
    private             RequestParams          requestParams                  = new RequestParams();
    private             HashMap<String, Object> responseData;
    /**
     * Boxed results of the four tasks. Each stays null until its doInBackground assigns it from
     * the response's success entry, and only that task's onPostExecute reads it, after the
     * background step has finished.
     */
    private             Boolean                categoriesSuccess;
    private             Boolean                subCategoriesSuccess;
    private             Boolean                addSuccess;
    private             Boolean                updateSuccess;
    private             JSONArray              dataArray;

    /**
     * Product being edited, read from the "product" argument; it stays null while adding. After a
     * successful update, updateProductTask writes the sent published status back into it.
     */
    private             Product                product;
    /**
     * Filled by getProductCategoryTask on its background thread. Category spinner position i shows
     * categories.get(i), because the labels are built in the same order.
     */
    private             ArrayList<ProductCategory>     categories                     = new ArrayList<>();
    /**
     * Rebuilt for each chosen category. Sub category spinner position i maps to index i - 1,
     * because position 0 holds the optional hint row.
     */
    private ArrayList<ProductSubCategory> subCategories                  = new ArrayList<>();
    /**
     * Counts category selection callbacks so that, for a new product, the first callback is
     * skipped (see setupCategorySpinner).
     */
    private             int                    mSpinnerInitializedCounter     = 0;

    /**
     * The current category and sub category choice, written by the spinner listeners and read by
     * saveProduct. An empty or null categoryId blocks saving, while subCategoryId is sent as it
     * is, including when empty.
     */
    private             String                 categoryId;
    private             String                 categoryName;
    private             String                 subCategoryId;
    private             String                 subCategoryName;
    /**
     * saveProduct sets categoryErrorShown just before focusing categoryEdit, so the focus listener
     * leaves the error showing instead of opening the spinner. That listener clears the flag on
     * the same focus event.
     */
    private             boolean                categoryErrorShown             = false;
    /**
     * Becomes true on the first sub category selection callback and is never reset. From then on,
     * loaded sub categories no longer restore the product's stored sub category.
     */
    private             boolean                subCategorySelected            = false;

    /**
     * imageUri is the FileProvider uri the camera writes to. imageFile is the temporary copy of a
     * picked gallery image, deleted after cropping, on cancel or error, and in onDestroy.
     * imagePath is the local path of the cropped result, which saveProduct checks and the add and
     * update tasks upload.
     */
    private             Uri                    imageUri;
    private             File                   imageFile;
    String imagePath;

    /**
     * Holds the last success dialog; its OK listener reads this field to dismiss it.
     */
    private             AlertDialog            dialog;
    /**
     * Set just before the app settings screen is opened from showSettingsDialog; onResume and
     * checkPermissions clear it.
     */
    private             boolean                returningFromSettings          = false;


    /**
     * Checks the result code before the request code, so any cancelled result, whatever launched
     * it, only deletes the gallery copy. Request 102 (picker) and 101 (camera) each start a UCrop
     * session, UCrop.REQUEST_CROP receives the cropped image, UCrop.RESULT_ERROR reports an
     * unusable image, and any other combination shows a retry toast and deletes the copy.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED)
        {
            // user cancelled
            FileUtils.deleteFile(imageFile);
        }
        else if (requestCode == 102 && resultCode == Activity.RESULT_OK)
        {
            // The document picker returns a content uri in the result intent. The camera branch
            // below has no such uri and uses imageUri instead.
            Uri uri = data.getData();
            Log.d(TAG, "ori source uri: " + uri);

            try
            {
                // Replace the previous temp file with a copy of the picked image
                FileUtils.deleteFile(imageFile);

                // The picked image is decoded and saved again as a local file so UCrop starts from
                // a file uri. If either step throws, uri keeps the picker's content uri and the
                // crop below still starts from it.
                Bitmap bitmap = FileUtils.getBitmapFromUri(getActivity(), uri);
                imageFile = FileUtils.saveBitmap(getActivity(), bitmap, null);
                uri = Uri.fromFile(imageFile);
                Log.d(TAG, "source uri: " + uri);
            }
            catch (Exception e)
            {
                Log.e(TAG, "exception", e);
            }

            try
            {
                // set out put cropped image path
                Uri out = Uri.fromFile(File.createTempFile("img_", ".jpg", getActivity().getApplicationContext().getCacheDir()));

                // Crop settings: square aspect ratio, output scaled down to at most 500 by 500
                // pixels, JPEG at quality 100, and toolbar and status bar colours from the app's
                // resources. The output goes to a new img_*.jpg temp file in the app cache
                // directory.
                UCrop.Options options = new UCrop.Options();
                options.setToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
                options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                options.setCompressionQuality(100);
                options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                options.setToolbarWidgetColor(getResources().getColor(R.color.colorWhite));

                UCrop cropper = UCrop.of(uri, out);
                cropper.withAspectRatio(1.0F, 1.0F);
                cropper.withMaxResultSize(500, 500);
                cropper.withOptions(options);
                // Starting UCrop with this fragment as the target sends the crop result back to
                // this onActivityResult under UCrop.REQUEST_CROP.
                cropper.start(getActivity(), this);
            }
            catch(Exception e)
            {
                Log.e(TAG, "exception", e);
                // Show fail to proceed
                CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));

                // Delete unwanted file.
                FileUtils.deleteFile(imageFile);
            }
        }
        else if (requestCode == 101 && resultCode == Activity.RESULT_OK)
        {
            // get image from camera
            try
            {
                // set source original uri
                Uri uri = imageUri;

                // imageUri was set by launchCamera before the camera started, and the photo was
                // written to that location rather than into the result intent.
                Log.d(TAG, "source uri: " + uri);

                // set out put cropped image path
                Uri out = Uri.fromFile(File.createTempFile("img_", ".jpg", getActivity().getApplicationContext().getCacheDir()));

                // Same crop setup as the gallery branch; only the source uri differs, here the
                // camera's FileProvider uri.
                UCrop.Options options = new UCrop.Options();
                options.setToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
                options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                options.setCompressionQuality(100);
                options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                options.setToolbarWidgetColor(getResources().getColor(R.color.colorWhite));

                UCrop cropper = UCrop.of(uri, out);
                cropper.withAspectRatio(1.0F, 1.0F);
                cropper.withMaxResultSize(500, 500);
                cropper.withOptions(options);
                cropper.start(getActivity(), this);
            }
            catch(Exception e)
            {
                Log.e(TAG, "exception", e);
                CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
            }
        }
        else if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK)
        {
            //cropped file path
            try
            {
                // UCrop.getOutput reads back from the result intent the output uri that was given
                // to UCrop.of.
                Uri uri = UCrop.getOutput(data);
                Log.i(TAG, "result uri: " + uri);

                try
                {
                    // saveProduct checks imagePath for a new image and the tasks upload it, while
                    // the preview loads from the same uri. If the path lookup throws, the preview
                    // isn't updated and imagePath keeps its earlier value.
                    imagePath = FileUtils.getPathFromUri(getActivity(), uri);

                    loadProductImage(uri.toString());
                }
                catch (Exception e)
                {
                    Log.e(TAG, "exception", e);
                }
            }
            catch(Exception e)
            {
                Log.e(TAG, "exception", e);
            }
            // Delete unwanted file.
            FileUtils.deleteFile(imageFile);
        }
        else if (resultCode == UCrop.RESULT_ERROR)
        {
            // show error
            Throwable cropError = UCrop.getError(data);

            // getError can return null, so the error is logged only when present. The toast and
            // the file cleanup happen either way.
            if (cropError != null)
            {
                Log.e(TAG, "exception", cropError);
            }

            // Show invalid image format
            CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_invalid_image_format));

            // Delete unwanted file.
            FileUtils.deleteFile(imageFile);
        }
        else
        {
            // Show fail to proceed
            CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));

            // Delete unwanted file.
            FileUtils.deleteFile(imageFile);
        }
    }


    /**
     * Reads the saved user and the optional product argument. A missing bundle or missing product
     * leaves product null, which puts the whole fragment into add mode. The hide-toolbar broadcast
     * sent here is paired with the show-toolbar broadcast in closeFragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        session = new SessionManager(getActivity().getApplicationContext());
        user = session.getUser(false);

        Bundle args = getArguments();
        if (args != null)
        {
            args.getString("fragment_from");
            product = (Product) args.getSerializable("product");
            Log.d(TAG, "bundle: " + args);
        }

        CommonUtilities.sendHideToolbarBroadcast(getActivity());
    }


    /**
     * bindViews must run first, because the other three calls use the bound views.
     * updatePublishButtons uses the product read in onCreate, and loadCategories starts the task
     * chain that later fills the form.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_product_details, container, false);
        bindViews(v);
        updatePublishButtons();
        setupListeners();
        loadCategories();
        return v;
    }


    /**
     * Deletes any gallery copy still left when the fragment is destroyed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "on destroy");

        // Delete unwanted file.
        FileUtils.deleteFile(imageFile);
    }


    /**
     * Handles the request that checkPermissions makes with code 1. The map starts with all three
     * permissions marked granted, so a permission missing from the result arrays counts as
     * granted. For example, if only CAMERA was requested and denied, the two storage entries stay
     * granted and only CAMERA leads to a dialog. When everything is granted nothing happens here,
     * and the image chooser opens on the next tap.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Log.d(TAG, "Permission callback called-------");

        if (requestCode == 1)
        {
            Map<String, Integer> perms = new HashMap<>();

            // Initial
            perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

            // Fill with results
            if (grantResults.length > 0)
            {
                // An empty grantResults array skips all of this. Otherwise the names and results
                // are paired by index, overwriting the initial entries.
                for (int i = 0; i < permissions.length; i++)
                {
                    perms.put(permissions[i], grantResults[i]);
                }

                if (perms.get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    Log.d(TAG, "Some permissions are not granted, ask again ");

                    // permission is denied (never ask again is not checked) so ask again explaining the usage of permission
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)
                            || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE))
                    {
                        // OK and Cancel share one listener, told apart by which. OK calls
                        // checkPermissions again, which requests whatever is still missing.
                        showConfirmDialog(getResources().getString(R.string.permission_required), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        checkPermissions();
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        dialog.dismiss();
                                        break;
                                    }
                                }
                            }
                        });
                    }
                    // permission is denied and never ask again is checked, so send the user to the app settings
                    else
                    {
                        showSettingsDialog(getResources().getString(R.string.permission_required_go_to_setting));
                    }
                }
            }
        }
    }


    /**
     * Only clears the flag set before opening the settings screen. Permissions are checked again
     * only when the image area is tapped.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (returningFromSettings)
        {
            returningFromSettings = false;
        }
    }


    /**
     * Builds the category spinner once categories have loaded. The translated names are used as
     * row labels in the same order, so spinner position i stands for categories.get(i).
     */
    private void setupCategorySpinner()
    {
        categorySpinner.setPrompt(getResources().getString(R.string.txt_select_category));
        categorySpinner.setTitle(getResources().getString(R.string.txt_select_category));
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // view can be null, so the selected-item label is resized only when it is present;
                // the size comes from R.dimen.common_font, applied in pixels.
                TextView spinnerText = (TextView) view;
                float common_font_size = getResources().getDimension(R.dimen.common_font);

                if (spinnerText != null)
                {
                    spinnerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, common_font_size);
                }

                // Ignore the initial selection made when the spinner is set up for a new product
                if (++mSpinnerInitializedCounter > 1 || product != null)
                {
                    // Example: for a new product, the first callback raises the counter to 1 and
                    // is ignored, and the next raises it to 2 and is handled. With an existing
                    // product every callback, including the first, is handled, because categoryId
                    // for that product is set only here.
                    ProductCategory category = categories.get(i);
                    categoryName = category.getCategoryName();
                    categoryEdit.setText(TranslationUtils.translateCategory(getActivity(), categoryName));
                    categoryId = category.getCategoryId();

                    // Refresh sub category after changed category.
                    subCategoryId = "";
                    subCategoryName = "";
                    subCategoryEdit.setText(null);
                    selectedIndex = 0;
                    loadSubCategories(categoryId);

                    Log.d(TAG, "selected category: " + categoryId + ", " + categoryName);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });
        List<String> list = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++)
        {
            list.add(TranslationUtils.translateCategory(getActivity(), categories.get(i).getCategoryName()));
        }
        // In the open list, position 0 is replaced by a zero-height, gone TextView so that row
        // doesn't appear. Other rows use the standard drop-down layout with convertView ignored,
        // and the parent's vertical scroll bar is turned off.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, list)
        {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View v;

                if (position == 0)
                {
                    // Hide the first item in the drop down
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                }
                else
                {
                    v = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);
        categorySpinner.setSelection(-1);
    }


    /**
     * Resets the stored sub category, then builds a list whose first entry is the optional hint.
     * Position 0 therefore means no sub category, so the choice can be left empty.
     */
    private void setupSubCategorySpinner()
    {
        subCategoryId = "";
        subCategoryName = "";
        subCategoryEdit.setText(null);

        subCategorySpinner.setPrompt(getResources().getString(R.string.txt_select_sub_category_optional));
        subCategorySpinner.setTitle(getResources().getString(R.string.txt_select_sub_category_optional));
        subCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                TextView spinnerText = (TextView) view;
                float common_font_size = getResources().getDimension(R.dimen.common_font);

                if (spinnerText != null)
                {
                    spinnerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, common_font_size);
                }

                if (i == 0)
                {
                    subCategoryId = "";
                    subCategoryName = "";
                    subCategoryEdit.setText(null);
                }
                else
                {
                    // Example: with subCategories [A, B] the rows are [hint, A, B], so position 2
                    // reads subCategories.get(1), which is B.
                    ProductSubCategory category = subCategories.get(i - 1);
                    subCategoryName = category.getSubCategoryName();
                    subCategoryEdit.setText(TranslationUtils.translateCategory(getActivity(), subCategoryName));
                    subCategoryId = category.getSubCategoryId();
                    Log.d(TAG, "selected sub category: " + subCategoryId + ", " + subCategoryName);
                }
                subCategorySelected = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });
        List<String> list = new ArrayList<>();
        list.add(getResources().getString(R.string.txt_select_sub_category_optional));
        for (int i = 0; i < subCategories.size(); i++)
        {
            list.add(TranslationUtils.translateCategory(getActivity(), subCategories.get(i).getSubCategoryName()));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, list)
        {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View v;

                if (position == 0)
                {
                    // Hide the hint item in the drop down
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    v = tv;
                }
                else
                {
                    v = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subCategorySpinner.setAdapter(adapter);
        // Selecting the hint leaves the sub category empty until the user picks a row, or until
        // getProductSubCategoryTask restores the product's stored sub category.
        subCategorySpinner.setSelection(0);
    }


    /**
     * Shows a bottom sheet offering camera, gallery or cancel, and each option dismisses the sheet
     * before acting. On tablets the Material bottom sheet container's background is made
     * transparent inside a try block, so a failed lookup costs only that styling.
     */
    private void showImageChooser()
    {
        final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_bottom_sheet_image_chooser, null);

        if(isTablet)
        {
            dialogView= getActivity().getLayoutInflater().inflate(R.layout.dialog_bottom_sheet_image_chooser, null);
            dialog.setContentView(dialogView);

            try
            {
                dialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
            }
            catch (Exception e)
            {
                Log.e(TAG, "exception", e);
            }
        }
        else
        {
            dialog.setContentView(dialogView);
        }

        TextView tvTakePhoto = dialogView.findViewById(R.id.tv_take_photo);
        TextView tvChoosePhoto = dialogView.findViewById(R.id.tv_choose_photo);
        TextView tvCancel = dialogView.findViewById(R.id.tv_cancel);

        tvTakePhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();

                launchCamera();
            }
        });

        tvChoosePhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();

                pickImageFromGallery();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Creates the target file first and starts the camera under request 101 only if that worked;
     * if file creation throws, nothing starts. imageUri is kept in a field because
     * onActivityResult crops from it.
     */
    private void launchCamera()
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Create the File where the photo should go

        File photoFile = null;
        try
        {
            photoFile = FileUtils.createImageFile(getActivity());
        }
        catch (IOException ex)
        {
            // Error occurred while creating the File
            Log.e(TAG, "exception", ex);
        }
        // Continue only if the File was successfully created
        if (photoFile != null)
        {
            // The authority is the app package name plus .provider, which must match the
            // FileProvider the app declares, or getUriForFile cannot build the uri.
            imageUri = FileProvider.getUriForFile(getActivity(), CommonUtilities.getAppPackageName(getActivity()) + ".provider", photoFile);

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(takePictureIntent, 101);
        }
    }


    /**
     * Exactly one of the two buttons is visible. Publish shows for a new product or when
     * isAvailable() is false, and unpublish shows when isAvailable() is true.
     */
    private void updatePublishButtons()
    {
        if (product != null)
        {
            if (product.isAvailable())
            {
                publishButton.setVisibility(View.GONE);
                unpublishButton.setVisibility(View.VISIBLE);
            }
            else
            {
                unpublishButton.setVisibility(View.GONE);
                publishButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            publishButton.setVisibility(View.VISIBLE);
            unpublishButton.setVisibility(View.GONE);
        }
    }


    /**
     * Copies the product into the form once the categories are known. Each value is skipped when
     * it is empty or the literal text null in any case. The category is set only by selecting the
     * position whose id matches; the category listener, not this method, then sets categoryId and
     * loads sub categories. If no id matches, categoryId stays unset and saving asks for a
     * category.
     */
    private void fillProductFields()
    {
        if (product != null)
        {
            if (!TextUtils.isEmpty(product.getName()) && !product.getName().equalsIgnoreCase("null"))
                productNameEdit.setText(product.getName());

            if (!TextUtils.isEmpty(product.getCategoryId()) && !product.getCategoryId().equalsIgnoreCase("null"))
            {
                for (int i = 0; i < categories.size(); i++)
                {
                    if (categories.get(i).getCategoryId().equalsIgnoreCase(product.getCategoryId()))
                    {
                        categorySpinner.setSelection(i);
                        break;
                    }
                }
            }

            if (!TextUtils.isEmpty(product.getDescription()) && !product.getDescription().equalsIgnoreCase("null"))
                descriptionEdit.setText(product.getDescription());

            if (!TextUtils.isEmpty(product.getPrice()) && !product.getPrice().equalsIgnoreCase("null"))
                priceEdit.setText(product.getPrice());

            // An existing image url only fills the preview; imagePath stays null, so an update
            // uploads no file unless a new image has been cropped.
            if (!TextUtils.isEmpty(product.getImage()) && !product.getImage().equalsIgnoreCase("null"))
                loadProductImage(product.getImage());
        }
    }


    private void setupListeners()
    {
        CommonUtilities.setupHideKeyboardOnTouch(getContext(), rootLayout);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                closeFragment(getActivity());
            }
        });

        // Opens the category spinner from its text field or row by sending it a synthetic
        // ACTION_UP touch event, after clearing any validation error. Taps for which
        // ClickUtils.isFastClick(1000) returns true are ignored.
        View.OnClickListener categoryListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!ClickUtils.isFastClick(1000))
                {
                    categoryEdit.setError(null);
                    MotionEvent touchEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0);
                    categorySpinner.dispatchTouchEvent(touchEvent);
                }
            }
        };
        categoryLayout.setOnClickListener(categoryListener);
        categoryEdit.setOnClickListener(categoryListener);
        // Gaining focus also opens the spinner, except when saveProduct has just focused the field
        // to show its error. categoryErrorShown sends that one focus event to the else branch,
        // which clears the flag, and losing focus clears it too.
        categoryEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus && !ClickUtils.isFastClick(1000) && !categoryErrorShown)
                {
                    categoryEdit.setError(null);
                    MotionEvent touchEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0);
                    categorySpinner.dispatchTouchEvent(touchEvent);
                }
                else
                {
                    categoryErrorShown = false;
                }
            }
        });

        View.OnClickListener subCategoryListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!ClickUtils.isFastClick(1000))
                {
                    subCategoryEdit.setError(null);
                    MotionEvent touchEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0);
                    subCategorySpinner.dispatchTouchEvent(touchEvent);
                }
            }
        };
        subCategoryLayout.setOnClickListener(subCategoryListener);
        subCategoryEdit.setOnClickListener(subCategoryListener);
        // No error flag is needed here, because saveProduct never sets an error on the sub
        // category field.
        subCategoryEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus && !ClickUtils.isFastClick(1000))
                {
                    subCategoryEdit.setError(null);
                    MotionEvent touchEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0);
                    subCategorySpinner.dispatchTouchEvent(touchEvent);
                }
            }
        });

        priceEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            // Limits the price to two decimal places by deleting the last character when more than
            // two characters follow the first dot. For example, 12.345 gives decimals 345 (length
            // 3) and becomes 12.34. The deletion changes the text and runs this method again,
            // which then finds two decimals and stops.
            @Override
            public void afterTextChanged(Editable s)
            {
                String price = priceEdit.getText().toString();
                if (price.contains("."))
                {
                    String decimals = price.substring(price.indexOf(".") + 1);
                    Log.d(TAG, "cents: " + decimals);

                    // Allow at most two decimal places
                    if (decimals.length() > 2)
                    {
                        priceEdit.getText().delete(priceEdit.getText().length() - 1, priceEdit.getText().length());
                    }
                }
            }
        });

        // checkPermissions runs first. When any permission is missing it requests it and returns
        // false, so that tap only asks for permissions, and the chooser opens on a later tap once
        // all three are granted.
        productLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (checkPermissions() && !ClickUtils.isFastClick(1000))
                {
                    showImageChooser();
                }
            }
        });

        // Save keeps the current status: a new product is added with isPublished 1, and an
        // existing one is updated with its own getPublishedStatus().
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!ClickUtils.isFastClick(1000))
                {
                    if (product == null)
                    {
                        // Add
                        saveProduct(addAction, "1");
                    }
                    else
                    {
                        // Update
                        saveProduct(updateAction, product.getPublishedStatus());
                    }
                }
            }
        });

        // Publish sends isPublished 0 for both add and update, while unpublish always uses the
        // update action with 1. After a successful save, the button shown follows this same
        // mapping.
        publishButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!ClickUtils.isFastClick(1000))
                {
                    if (product == null)
                    {
                        // Add
                        saveProduct(addAction, "0");
                    }
                    else
                    {
                        // Update
                        saveProduct(updateAction, "0");
                    }
                }
            }
        });

        unpublishButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!ClickUtils.isFastClick(1000))
                {
                    // Update
                    saveProduct(updateAction, "1");
                }
            }
        });
    }


    /**
     * A non-cancelable dialog whose only exit is OK. OK dismisses it, sends the local broadcast
     * com.ixririx.imerchant.manage_product.refresh and pops this fragment.
     */
    private void showSuccessDialog(String msg)
    {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setView(dialogView);

        dialogBuilder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button btnSubmit = (Button) dialogView.findViewById(R.id.btn_ok);

        TextView txtMessage = (TextView) dialogView.findViewById(R.id.tv_msg);
        try
        {
            txtMessage.setText(msg);
        }
        catch (Exception e)
        {
            Log.e(TAG, "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        // A transparent window background lets only the custom layout's own shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnSubmit.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.ixririx.imerchant.manage_product.refresh"));

                // Finish fragment
                closeFragment(getActivity());
            }
        });
    }


    /**
     * Starts the category task only when NetworkUtils reports a connection. Otherwise the spinner
     * and the product fields stay empty, since fillProductFields is called only from that task.
     */
    private void loadCategories()
    {
        if (NetworkUtils.isNetworkAvailable(getActivity(), true, false))
        {
            new getProductCategoryTask().execute();
        }
    }


    private void loadSubCategories(String categoryId)
    {
        // The list is cleared on the main thread before the task starts, so the background task
        // only appends results for the new category. The spinner's old rows are shut until the
        // new list is set up, which a failed or offline request never does.
        subCategories.clear();
        subCategorySpinner.setEnabled(false);

        if (NetworkUtils.isNetworkAvailable(getActivity(), true, false))
            new getProductSubCategoryTask(categoryId).execute();
    }


    /**
     * Loads a remote url or a local file uri into the preview with Universal Image Loader. The
     * edit badge is shown after a successful load and hidden after a failed one.
     */
    private void loadProductImage(String imageUrl)
    {
        Log.d(TAG, imageUrl);
        ImageLoader.getInstance().displayImage(imageUrl, productImage, new ImageLoadingListener()
        {
            @Override
            public void onLoadingStarted(String s, View view)
            {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason)
            {
                editImage.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap)
            {
                editImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingCancelled(String s, View view)
            {

            }
        });
    }


    /**
     * Opens the system document picker for any image type under request 102; onActivityResult then
     * copies and crops the chosen image.
     */
    private void pickImageFromGallery()
    {
        Intent photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        photoPickerIntent.setType("image/*");


        startActivityForResult(photoPickerIntent, 102);
    }


    /**
     * Returns true only when CAMERA, WRITE_EXTERNAL_STORAGE and READ_EXTERNAL_STORAGE are all
     * granted. Otherwise it requests just the missing ones under code 1, answered in
     * onRequestPermissionsResult, and returns false. For example, with camera granted and both
     * storage permissions denied, a two-element array is requested.
     */
    private boolean checkPermissions()
    {
        returningFromSettings = false;

        int cameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        int storagePermissionWrite = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int storagePermissionRead = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (cameraPermission != PackageManager.PERMISSION_GRANTED)
        {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (storagePermissionWrite != PackageManager.PERMISSION_GRANTED)
        {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (storagePermissionRead != PackageManager.PERMISSION_GRANTED)
        {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty())
        {
            // Requesting through the fragment rather than the activity sends the answer to this
            // fragment's onRequestPermissionsResult.
            this.requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
            return false;
        }
        return true;
    }


    /**
     * Looks up every view once and sets the fixed title and back icon. The other setup methods
     * depend on these fields being non-null.
     */
    private void bindViews(View v)
    {
        titleView = (TextView) v.findViewById(R.id.tv_title);
        backButton = (ImageButton) v.findViewById(R.id.ib_left);
        rootLayout = (LinearLayout) v.findViewById(R.id.ll_root);
        categoryLayout = (LinearLayout) v.findViewById(R.id.ll_category);
        subCategoryLayout = (LinearLayout) v.findViewById(R.id.ll_sub_category);
        productNameEdit = (EditText) v.findViewById(R.id.edt_product_name);
        categoryEdit = (EditText) v.findViewById(R.id.edt_category);
        subCategoryEdit = (EditText) v.findViewById(R.id.edt_sub_category);
        descriptionEdit = (EditText) v.findViewById(R.id.edt_descriptions);
        priceEdit = (EditText) v.findViewById(R.id.edt_price);
        categorySpinner = (SearchableSpinner) v.findViewById(R.id.spin_category);
        subCategorySpinner = (SearchableSpinner) v.findViewById(R.id.spin_sub_category);
        productLayout = (ConstraintLayout) v.findViewById(R.id.cl_product);
        productImage = (ImageView) v.findViewById(R.id.iv_product);
        editImage = (ImageView) v.findViewById(R.id.iv_edit);
        saveButton = (Button) v.findViewById(R.id.btn_save);
        publishButton = (Button) v.findViewById(R.id.btn_publish);
        unpublishButton = (Button) v.findViewById(R.id.btn_unpublish);

        titleView.setText(getResources().getString(R.string.txt_product_information));
        backButton.setBackgroundResource(R.drawable.ic_arrow_back);
    }


    /**
     * Fetches the category list each time the view is created, with a loading indicator from
     * onPreExecute to onPostExecute. Results are appended to categories without clearing the list
     * first.
     */
    private class getProductCategoryTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * The WebService is built when the task object is created on the main thread, using the
         * activity at that moment.
         */
        WebService webService = new WebService(getActivity());
        private final String action = categoriesAction;


        getProductCategoryTask()
        {
        }


        @Override
        protected Void doInBackground(Void... voids)
        {
            // A fresh RequestParams is made for each call, so parameters from an earlier request
            // don't carry over.
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);

            // get response
            responseData = webService.fetchEndpoint("/rest/products.php", requestParams);

            // The success entry's text is parsed with Boolean.parseBoolean, so anything other than
            // true, ignoring case, counts as failure and the data is not read.
            categoriesSuccess = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            if (categoriesSuccess)
            {
                try
                {
                    dataArray = new JSONArray(responseData.get("data").toString());
                    for (int i = 0; i < dataArray.length(); i++)
                    {
                        // Entries whose name is empty or the text null are dropped, so spinner
                        // positions follow only the kept entries. A JSON error stops the loop but
                        // keeps the entries already added.
                        ProductCategory category = new ProductCategory(dataArray.getJSONObject(i));
                        if (!TextUtils.isEmpty(category.getCategoryName()) && !category.getCategoryName().equalsIgnoreCase("null"))
                            categories.add(category);
                    }
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "exception", e);
                    Log.d(TAG, "Fail to catch json data. ");
                }
            }
            else
            {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }


        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // before background process
            CommonUtilities.showLoading(getActivity());
        }


        /**
         * Runs on the main thread after doInBackground has returned, so categories is complete
         * here.
         */
        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // After complete get all the values
            // assign them to your spinner

            CommonUtilities.dismissLoading();

            // isAdded guards against the fragment having been removed while the request ran.
            // fillProductFields runs even when loading failed, so name, description, price and
            // image still appear.
            if (isAdded())
            {
                try
                {
                    if (categoriesSuccess)
                    {
                        if (categories != null && !categories.isEmpty())
                        {
                            setupCategorySpinner();
                        }
                    }
                    fillProductFields();
                }
                catch (Exception e)
                {
                    Log.e(TAG, "exception", e);
                }
            }
        }
    }


    private int selectedIndex = 0;

    /**
     * Fetches the sub categories of one category id. The id is captured at construction, so a
     * later change to the fragment's categoryId does not alter this request.
     */
    private class getProductSubCategoryTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService(getActivity());
        private final String action = subCategoriesAction;
        private final String categoryId;


        getProductSubCategoryTask(String categoryId)
        {
            this.categoryId = categoryId;
        }


        @Override
        protected Void doInBackground(Void... voids)
        {
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);
            // iCatId carries the category whose sub categories are wanted.
            requestParams.addParam("iCatId", categoryId);

            // get response
            responseData = webService.fetchEndpoint("/rest/products.php", requestParams);

            // Same success parsing as the category task; on failure subCategories stays empty, as
            // loadSubCategories left it.
            subCategoriesSuccess = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            if (subCategoriesSuccess)
            {
                try
                {
                    dataArray = new JSONArray(responseData.get("data").toString());
                    for (int i = 0; i < dataArray.length(); i++)
                    {
                        ProductSubCategory category = new ProductSubCategory(dataArray.getJSONObject(i));
                        // Entries with an empty or null-text name are dropped, which keeps spinner
                        // positions aligned with the list at an offset of one.
                        if (!TextUtils.isEmpty(category.getSubCategoryName()) && !category.getSubCategoryName().equalsIgnoreCase("null"))
                            subCategories.add(category);
                    }
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "exception", e);
                    Log.d(TAG, "Fail to catch json data. ");
                }
            }
            else
            {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }


        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // before background process
            CommonUtilities.showLoading(getActivity());
        }


        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            // After complete get all the values
            // assign them to your spinner

            CommonUtilities.dismissLoading();

            // A failed or empty result leaves the spinner disabled, as loadSubCategories set it,
            // so it can't be opened with the previous category's rows.
            if (isAdded())
            {
                try {
                    if (subCategoriesSuccess) {
                        if (subCategories == null || subCategories.isEmpty()) {
                            subCategorySpinner.setEnabled(false);
                        } else {
                            setupSubCategorySpinner();
                            subCategorySpinner.setEnabled(true);
                            // For an existing product, the stored sub category is selected at
                            // position i + 1, because of the hint row, as long as no selection
                            // callback has yet set subCategorySelected. For example, a match at
                            // index 0 selects position 1.
                            if (product != null) {
                                if (!subCategorySelected && !TextUtils.isEmpty(product.getSubCategoryId()) && !product.getSubCategoryId().equalsIgnoreCase("null")) {
                                    for (int i = 0; i < subCategories.size(); i++) {
                                        if (subCategories.get(i).getSubCategoryId().equalsIgnoreCase(product.getSubCategoryId())) {
                                            subCategorySpinner.setSelection(i + 1);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, "exception", e);
                }
            }
        }
    }


    /**
     * A non-cancelable message dialog whose OK and Cancel buttons share the caller's listener,
     * which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setMessage(message)
                .setPositiveButton(getResources().getString(R.string.txt_ok), listener)
                .setNegativeButton(getResources().getString(R.string.txt_cancel), listener);

        dialogBuilder.setCancelable(false);
        dialogBuilder.show();
    }


    /**
     * Used when a permission was denied and no rationale is to be shown. Yes opens this app's
     * details page in system settings through a package: uri, and Cancel only dismisses.
     */
    private void showSettingsDialog(String message)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setMessage(message)
                .setPositiveButton(getResources().getString(R.string.txt_yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        returningFromSettings = true;
                        startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + CommonUtilities.getAppPackageName(getActivity()))));
                    }
                })
                .setNegativeButton(getResources().getString(R.string.txt_cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        dialogBuilder.setCancelable(false);
        dialogBuilder.show();
    }


    /**
     * Validates in a fixed order and stops at the first problem: product name, category,
     * description, price, then image. The first failure sets an error and focuses its field, or
     * shows a toast for the image. The sub category is optional and is passed as the current
     * subCategoryId.
     */
    private void saveProduct(String action, String isPublished)
    {
        productNameEdit.setError(null);
        categoryEdit.setError(null);
        descriptionEdit.setError(null);
        priceEdit.setError(null);

        String productName = productNameEdit.getText().toString().trim();
        String desc = descriptionEdit.getText().toString().trim();
        String price = priceEdit.getText().toString().trim();

        if (TextUtils.isEmpty(productName))
        {
            productNameEdit.setError(getResources().getString(R.string.txt_please_enter_product_name));
            productNameEdit.requestFocus();
        }
        else if (TextUtils.isEmpty(categoryId))
        {
            // Set before requestFocus so that the focus listener leaves this error showing instead
            // of opening the spinner.
            categoryErrorShown = true;
            categoryEdit.setError(getResources().getString(R.string.txt_please_select_category));
            categoryEdit.requestFocus();
        }
        else if (TextUtils.isEmpty(desc))
        {
            descriptionEdit.setError(getResources().getString(R.string.txt_please_enter_description));
            descriptionEdit.requestFocus();
        }
        else if (TextUtils.isEmpty(price))
        {
            priceEdit.setError(getResources().getString(R.string.txt_please_enter_price));
            priceEdit.requestFocus();
        }
        else if (product == null && TextUtils.isEmpty(imagePath))
        {
            // A new product needs a cropped image. An existing one needs a new image only when its
            // stored image is empty or the text null and nothing new was picked.
            CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_please_upload_product_image));
        }
        else if (product != null
                && (TextUtils.isEmpty(product.getImage()) || product.getImage().equalsIgnoreCase("null"))
                && TextUtils.isEmpty(imagePath))
        {
            CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_please_upload_product_image));
        }
        else
        {
            // When NetworkUtils reports no connection, no task starts and the form stays as it is.
            if (NetworkUtils.isNetworkAvailable(getActivity(), true, false))
            {
                // The action argument chooses the task; an action that matches neither name starts
                // nothing.
                if (action.equals(addAction))
                {
                    new addProductTask(productName, categoryId, subCategoryId, desc, price, isPublished)
                            .execute();
                }
                else if (action.equals(updateAction))
                {
                    new updateProductTask(productName, categoryId, subCategoryId, desc, price, isPublished)
                            .execute();
                }
            }
        }
    }


    /**
     * Creates a product from the form values captured at construction, plus the user's store id
     * and the cropped image file, and sends them with postEndpoint.
     */
    private class addProductTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService(getActivity());
        private final String action = addAction;
        private final String productName;
        private final String categoryId;
        private final String subCategoryId;
        private final String description;
        private final String price;
        private final String isPublished;


        addProductTask(String productName, String categoryId, String subCategoryId, String description, String price, String isPublished)
        {
            this.productName = productName;
            this.categoryId = categoryId;
            this.subCategoryId = subCategoryId;
            this.description = description;
            this.price = price;
            this.isPublished = isPublished;
        }


        @Override
        protected Void doInBackground(Void... voids)
        {
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);
            requestParams.addParam("sRequestType", "POST");
            requestParams.addParam("sProductName", productName);
            requestParams.addParam("iProductCat", categoryId);
            requestParams.addParam("iProductSubCat", subCategoryId);
            requestParams.addParam("sProductDesc", description);
            requestParams.addParam("dProductPrice", price);
            requestParams.addParam("iStoreId", user.getStoreId());
            requestParams.addParam("isPublished", isPublished);
            try {
                // If no file can be found at imagePath, the error is logged and the request is
                // still posted without the file.
                requestParams.addFile("file", new File(imagePath));
            } catch (FileNotFoundException e) {
                Log.e(TAG, "exception", e);
            }

            // get response
            responseData = webService.postEndpoint("/rest/products.php", requestParams);

            // Same success parsing as the fetch tasks; the onPostExecute step below reads
            // addSuccess.
            addSuccess = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            if (!addSuccess)
            {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }


        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // before background process
            CommonUtilities.showLoading(getActivity());
        }


        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            CommonUtilities.dismissLoading();

            if (isAdded())
            {
                try
                {
                    // After a successful add, the buttons follow isPublished: 0 shows unpublish
                    // and anything else shows publish. The success dialog then closes the fragment
                    // when OK is tapped.
                    if (addSuccess)
                    {
                        if (isPublished.equalsIgnoreCase("0"))
                        {
                            publishButton.setVisibility(View.GONE);
                            unpublishButton.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            unpublishButton.setVisibility(View.GONE);
                            publishButton.setVisibility(View.VISIBLE);
                        }
                        showSuccessDialog(getResources().getString(R.string.txt_product_successfully_added));
                    }
                    else
                    {
                        CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, "exception", e);
                }
            }
        }
    }


    /**
     * Updates the product held in product, identified by its id, with the form values. Unlike the
     * add request it sends no store id, and it sends the image file only when a new one was
     * cropped.
     */
    private class updateProductTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService(getActivity());
        private final String action = updateAction;
        private final String productName;
        private final String categoryId;
        private final String subCategoryId;
        private final String description;
        private final String price;
        private final String isPublished;


        updateProductTask(String productName, String categoryId, String subCategoryId, String description, String price, String isPublished)
        {
            this.productName = productName;
            this.categoryId = categoryId;
            this.subCategoryId = subCategoryId;
            this.description = description;
            this.price = price;
            this.isPublished = isPublished;
        }


        @Override
        protected Void doInBackground(Void... voids)
        {
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);
            requestParams.addParam("sRequestType", "POST");
            // The product id comes from the fragment's product field, read on the background
            // thread.
            requestParams.addParam("iProductId", product.getProductId());
            requestParams.addParam("sProductName", productName);
            requestParams.addParam("iProductCat", categoryId);
            requestParams.addParam("iProductSubCat", subCategoryId);
            requestParams.addParam("sProductDesc", description);
            requestParams.addParam("dProductPrice", price);
            requestParams.addParam("isPublished", isPublished);

            // No new image may have been picked, in which case imagePath is null
            try
            {
                requestParams.addFile("file", new File(imagePath));
            }
            catch (FileNotFoundException | NullPointerException e)
            {
                Log.e(TAG, "exception", e);
            }

            // get response
            responseData = webService.postEndpoint("/rest/products.php", requestParams);

            updateSuccess = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            if (!updateSuccess)
            {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }


        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // before background process
            CommonUtilities.showLoading(getActivity());
        }


        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            CommonUtilities.dismissLoading();

            if (isAdded())
            {
                try
                {
                    if (updateSuccess)
                    {
                        // The local product takes the status that was sent, so
                        // updatePublishButtons reflects it at once, before the dialog closes the
                        // fragment.
                        product.setPublishedStatus(isPublished);
                        updatePublishButtons();
                        showSuccessDialog(getResources().getString(R.string.txt_product_successfully_updated));
                    }
                    else
                    {
                        CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, "exception", e);
                }
            }
        }
    }


    /**
     * Pops the top back-stack entry of the given activity's support fragment manager, whatever
     * fragment that is, then sends the broadcast that brings the toolbar back. Being static, it
     * needs only an activity, and the back button and the success dialog both use it.
     */
    public static void closeFragment(FragmentActivity activity)
    {
        // The fragment is removed through the activity's fragment manager before
        // sendShowToolbarBroadcast is called on the same activity.
        activity.getSupportFragmentManager().popBackStack();
        CommonUtilities.sendShowToolbarBroadcast(activity);
    }
}
