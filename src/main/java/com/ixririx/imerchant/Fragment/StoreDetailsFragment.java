/*
 * Shows one store or mall page and lets the visitor act on it. A details request fills
 * storeDetails, and its type then picks a products request or a store listing request. When that
 * second request ends, bindStoreDetails fills the views, cover pager, grid, favourite state and
 * map, and the map itself arrives later through onMapReady. The tasks run one after another and
 * share the request and response fields and one loading dialog. Sub-pages are added over this
 * fragment while it is hidden. Favourites are kept as a JSON array string in SettingsManager, and
 * each change is announced by a local broadcast.
 */
package com.ixririx.imerchant.Fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Model.BusinessHour;
import com.ixririx.imerchant.Model.Category;
import com.ixririx.imerchant.Model.FavouriteStore;
import com.ixririx.imerchant.Model.Product;
import com.ixririx.imerchant.Model.SingleStore;
import com.ixririx.imerchant.Model.StoreDetails;
import com.ixririx.imerchant.Model.User;
import com.ixririx.imerchant.Utils.ClickUtils;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.CustomWidget.CustomDialog.AppDialog;
import com.ixririx.imerchant.Utils.CustomWidget.CustomDialog.ProductDialog;
import com.ixririx.imerchant.Utils.DateUtils;
import com.ixririx.imerchant.Utils.GlideApp;
import com.ixririx.imerchant.Utils.NetworkUtils;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SessionManager;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SettingsManager;
import com.ixririx.imerchant.Utils.TranslationUtils;
import com.ixririx.imerchant.Utils.WebServiceUtils.RequestParams;
import com.ixririx.imerchant.Utils.WebServiceUtils.WebService;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the map callback so that the SupportMapFragment created in bindStoreDetails hands its
 * GoogleMap back to onMapReady on this fragment.
 */
public class StoreDetailsFragment extends Fragment implements OnMapReadyCallback {

    public static final String TAG = StoreDetailsFragment.class.getSimpleName();
    /**
     * Each of these action names is copied by one task and sent as the sAction parameter. The
     * details request and the listing request post to the same endpoint, so the action is what
     * tells them apart.
     */
    private final String storeDetailsAction = "getStoreDetails";
    private final String storeProductAction = "getStoreProducts";
    private final String storeListingAction = "getStoreListing";
    private final String buzzAction = "buzzMerchants";

    /**
     * All of these views are looked up once in bindViews. Every click handler and bind step reads
     * these fields, so none of them may run before onCreateView has called bindViews.
     */
    private ConstraintLayout noProductLayout, productLayout, detailsLayout, bottomLayout, callLayout, directionLayout, shareLayout, websiteLayout, rateLayout;
    private ScrollView scrollView;
    private ImageButton backButton, favouriteButton;
    private TextView titleView, noProductView, storeNameView, addressView, businessHourView, contactView, descriptionView;
    private ViewPager coverPager;
    private CirclePageIndicator pageIndicator;
    private ImageView logoView;
    private Button productButton, detailsButton, buzzButton, claimButton, enquiryButton, kaodimBookButton;
    private GridView productGrid;
    private FrameLayout mapFrame;

    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    private LatLng latLng;
    private ProductAdapter productAdapter;
    private StoreAdapter storeAdapter;
    /**
     * These four values come from the fragment arguments. Distance and rating are not shown on
     * this page: they are copied into a new favourite entry and into the arguments of child store
     * pages.
     */
    private String storeId, branchId, distance, rating;
    /**
     * Decides whether a favourite tap adds or removes. It starts false and is changed only by
     * bindStoreDetails, addFavourite and removeFavourite.
     */
    private boolean isFavourite;
    /**
     * Stays null until bindStoreDetails parses the saved favourites, and the favourite click
     * handler ignores taps while it is null.
     */
    private JSONArray favouriteArray;
    /**
     * Static, so every instance shares it. A child store page opened from the grid sets it to this
     * TAG when it is created, and that changes what the back handler later sees for every page.
     */
    private static String fragmentFrom;
    private Category category;
    /**
     * The tasks replace and read these shared fields from their background threads. The details,
     * products and listing tasks do not overlap because each one is started from the previous
     * one's onPostExecute.
     */
    private RequestParams requestParams = new RequestParams();
    private HashMap<String, Object> responseMap;
    private JSONArray responseArray;
    /**
     * These are boxed values and stay null until their task's doInBackground has run. Each
     * onPostExecute unboxes its own flag only after that assignment has happened.
     */
    private Boolean detailsSuccess, productSuccess, listingSuccess, buzzSuccess;
    private SessionManager sessionManager;
    private User user;
    private SettingsManager settingsManager;
    private StoreDetails storeDetails;

    /**
     * Reads the launch arguments. A page opened from the store grid gets no category, so category
     * stays null there, and the book button then takes its launch-intent path. The user may be
     * null, and later code checks for that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        user = sessionManager.getUser(false);
        settingsManager = new SettingsManager(getActivity().getApplicationContext());
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("fragment_from");
            storeId = bundle.getString("store_id");
            branchId = bundle.getString("branch_id");
            distance = bundle.getString("distance");
            rating = bundle.getString("rating");
            category = (Category) bundle.getSerializable("category");
            Log.d(TAG, "bundle: " + bundle);
        }
        // Hides the host toolbar for this full-screen page. handleBackNavigation asks for the
        // toolbar again when the page is left.
        CommonUtilities.sendHideToolbarBroadcast(getActivity());
    }

    /**
     * The views are bound before the listeners are set and before the fetch starts, because both
     * of those use the view fields. A fetch starts each time a view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_store_details, container, false);
        CommonUtilities.setStatusBarColor(getActivity(), getResources().getColor(R.color.colorDarkStatusBar));
        bindViews(rootView);
        setClickListeners();
        fetchStoreDetails();
        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "destroy");
        super.onDestroy();
        // Puts back the primary status bar colour, replacing the dark colour that onCreateView set
        // for this page.
        CommonUtilities.setStatusBarColor(getActivity(), getResources().getColor(R.color.colorPrimaryDark));
    }

    /**
     * Finds the saved entry whose store id matches the loaded store, removes it, and saves the
     * whole array string again. The loop breaks at once because JSONArray.remove shifts the later
     * entries down, so only the first match is removed. Any exception, including a null
     * storeDetails, shows the retry error dialog.
     */
    private void removeFavourite() {
        try {
            for (int i = 0; i < favouriteArray.length(); i++) {
                FavouriteStore favouriteStore = new FavouriteStore(favouriteArray.getJSONObject(i));
                if (favouriteStore.getStoreId().equals(storeDetails.getStoreId())) {
                    favouriteArray.remove(i);
                    settingsManager.saveFavouriteStores(favouriteArray.toString());
                    favouriteButton.setBackgroundResource(R.drawable.ic_love_grey);
                    isFavourite = false;
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.ixririx.imerchant.favourite.refresh"));
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
            CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_fail_try_again), false);
        }
    }

    private void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleBackNavigation(getActivity());
            }
        });

        // Before the favourites are loaded, favouriteArray is null and the tap does nothing. Taps
        // that isFastClick flags inside 300 ms are dropped, so that a double tap cannot add and
        // then remove the entry at once.
        favouriteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (favouriteArray == null) {
                    return;
                }
                if (ClickUtils.isFastClick(300)) {
                    return;
                }
                if (isFavourite) {
                    removeFavourite();
                } else {
                    addFavourite();
                }
            }
        });

        // The products tab hides the details layout and the bottom action bar. The details tab
        // shows both again. The two tabs only swap background colours and visibility.
        productButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                productButton.setBackgroundColor(getResources().getColor(R.color.colorTabButtonSelected));
                detailsButton.setBackgroundColor(getResources().getColor(R.color.colorTabButtonNormal));
                detailsLayout.setVisibility(View.GONE);
                productLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
            }
        });

        detailsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                detailsButton.setBackgroundColor(getResources().getColor(R.color.colorTabButtonSelected));
                productButton.setBackgroundColor(getResources().getColor(R.color.colorTabButtonNormal));
                productLayout.setVisibility(View.GONE);
                detailsLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
            }
        });

        buzzButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Repeated taps within the window are ignored, so only one buzz request is sent.
                // Without loaded details there is no store to buzz.
                if (storeDetails == null || ClickUtils.isFastClick(1000)) {
                    return;
                }
                if (!NetworkUtils.isNetworkAvailable(getActivity(), true, false)) {
                    return;
                }
                new buzzTask().execute();
            }
        });

        claimButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ClickUtils.isFastClick(1000)) {
                    return;
                }
                showClaimDialog();
            }
        });

        enquiryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (storeDetails == null || ClickUtils.isFastClick(1000)) {
                    return;
                }
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto.
                // The address is also put in EXTRA_EMAIL for apps that read the extra instead of
                // the URI.
                String email = storeDetails.getEmail();
                String[] recipients = {email};
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Enquiries");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                try {
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.txt_choose_email_client_from)));
                } catch (ActivityNotFoundException e) {
                    CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_no_email_client_installed), false);
                }
            }
        });

        kaodimBookButton.setOnClickListener(view -> {
            if (ClickUtils.isFastClick(1000)) {
                return;
            }
            try {
                Intent intent;
                // A page with a category builds a deep link from it. Without a category, the code
                // asks for the launch intent of the package named here.
                if (category != null) {
                    Uri uri;
                    // This category goes to a fixed question-set link. All others use the group id
                    // from getServiceGroupId.
                    if (category.getName().equalsIgnoreCase("Locksmith")) {
                        uri = Uri.parse("kaodim://" + "question-set" + "?" + "service_type_id" + "=" + 153 + "?" + "k_country" + "=" + "my");
                    } else {
                        uri = Uri.parse("kaodim://" + "service-type-group" + "?" + "group_id" + "=" + getServiceGroupId() + "?" + "k_country" + "=" + "my");
                    }
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                } else {
                    // getLaunchIntentForPackage returns null when that package is not installed.
                    // startActivity(null) then throws a NullPointerException, which the catch
                    // below treats like a missing activity.
                    intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.kaodim.kaodimuserapp");
                }
                startActivity(intent);
            } catch (ActivityNotFoundException | NullPointerException e) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kaodim.kaodimuserapp")));
                } catch (ActivityNotFoundException marketNotFound) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.kaodim.kaodimuserapp")));
                    } catch (Exception ex) {
                        Log.e(TAG, "exception", ex);
                        CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_no_available_application), false);
                    }
                }
            }
        });

        callLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ClickUtils.isFastClick(1000)) {
                    return;
                }
                try {
                    // If the details are not loaded, getPhone throws inside the try, and the tap
                    // is only logged. ACTION_DIAL opens the dialer with the number filled in and
                    // does not place the call.
                    String uri = "tel:" + storeDetails.getPhone();
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(uri));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
            }
        });

        directionLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (storeDetails == null || ClickUtils.isFastClick(1000)) {
                    return;
                }
                try {
                    // The coordinates go in both the geo path and the encoded q query. For
                    // example, latitude 3.1 and longitude 101.6 give geo:3.1,101.6?q=3.1%2C101.6,
                    // because Uri.encode escapes the comma.
                    Uri gmmIntentUri = Uri.parse("geo:" + storeDetails.getLatitude() + "," + storeDetails.getLongitude() + "?q=" + Uri.encode(storeDetails.getLatitude() + "," + storeDetails.getLongitude()));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    startActivity(mapIntent);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "exception", e);
                    CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_fail_try_again), false);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "exception", e);
                    CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_no_available_application), false);
                }
            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ClickUtils.isFastClick(1000)) {
                    return;
                }
                try {
                    // Each placeholder in the share template is replaced by the matching field
                    // after Html.fromHtml, so markup and entities in the data become plain text.
                    // For example, A &amp; B is shared as A & B.
                    String shareBody = getResources().getString(R.string.txt_share_store).replace("[storeName]", Html.fromHtml(storeDetails.getName())).replace("[address]", Html.fromHtml(storeDetails.getAddress())).replace("[latitude]", Html.fromHtml(storeDetails.getLatitude())).replace("[longitude]", Html.fromHtml(storeDetails.getLongitude()));
                    String appUrl = "https://play.google.com/store/apps/details?id=" + CommonUtilities.getAppPackageName(getActivity());
                    String shareUrl = "https://www.facebook.com/sharer/sharer.php?u=" + appUrl;
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    // FLAG_ACTIVITY_NEW_DOCUMENT exists only from API 21. Older devices get
                    // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    } else {
                        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    }
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "i-Merchants App");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, "Share"));
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
            }
        });

        websiteLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ClickUtils.isFastClick(1000)) {
                    return;
                }
                try {
                    // Uses the website string from the details as it stands. A null value, or a
                    // URI that no app handles, throws, and the exception is only logged.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeDetails.getWebsite()));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
            }
        });

        rateLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ClickUtils.isFastClick(1000)) {
                    return;
                }
                try {
                    // The review page is added on top of this page, and this page is hidden rather
                    // than replaced, so its views and loaded state are kept. Back pops the
                    // transaction and shows this page again.
                    Fragment fragment = new ReviewFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("fragment_from", TAG);
                    bundle.putString("store_id", storeDetails.getStoreId());
                    bundle.putString("store_name", storeDetails.getName());
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.frame_container, fragment);
                    transaction.hide(StoreDetailsFragment.this);
                    transaction.addToBackStack(TAG);
                    transaction.commit();
                    // The pages pushed from here use the primary status bar colour. This page's
                    // dark colour is set again only when its view is created.
                    CommonUtilities.setStatusBarColor(getActivity(), getResources().getColor(R.color.colorPrimaryDark));
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
            }
        });
    }

    /**
     * Both dialog texts lead to the same listener, which opens the claim page. The verified flag
     * only changes the message and the label on the positive button. storeDetails must already be
     * loaded, because isVerified is called on it.
     */
    private void showClaimDialog() {
        final AppDialog dialog = new AppDialog(getActivity());
        dialog.setNegativeButton(getResources().getString(R.string.txt_close), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Fragment fragment = new ClaimBusinessFragment();
                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", TAG);
                // Hands the whole loaded StoreDetails to the claim page as a Serializable
                // argument, so that page does not need to fetch the store again.
                bundle.putSerializable("store", storeDetails);
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.frame_container, fragment);
                transaction.hide(StoreDetailsFragment.this);
                transaction.addToBackStack(TAG);
                transaction.commit();
                CommonUtilities.setStatusBarColor(getActivity(), getResources().getColor(R.color.colorPrimaryDark));
            }
        };
        if (storeDetails.isVerified()) {
            dialog.setMessage(getResources().getString(R.string.txt_merchant_verified));
            dialog.setPositiveButton(getResources().getString(R.string.txt_i_am_the_true_owner), listener);
        } else {
            dialog.setMessage(getResources().getString(R.string.txt_merchant_pending_for_verification));
            dialog.setPositiveButton(getResources().getString(R.string.txt_claim_this_business), listener);
        }
        dialog.show();
    }

    /**
     * Can run before the map exists, and then it does nothing; onMapReady calls it again once the
     * map arrives. It clears the map first so a rebind leaves a single marker, and it centres at
     * zoom 15.
     */
    private void updateMapMarker() {
        if (googleMap == null) {
            return;
        }
        googleMap.clear();
        if (latLng != null) {
            googleMap.addMarker(new MarkerOptions().position(latLng));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0F));
        }
    }

    /**
     * Runs on the main thread after the products or listing task. It fills every part of the page
     * from storeDetails and, if the coordinates parse, starts the map.
     */
    private void bindStoreDetails() {
        // Here and below, the literal text null is treated like an empty value, so such a field
        // keeps whatever the layout shows.
        if (!TextUtils.isEmpty(storeDetails.getCategoryName()) && !storeDetails.getCategoryName().equalsIgnoreCase("null")) {
            titleView.setText(TranslationUtils.translateCategory(getActivity(), storeDetails.getCategoryName()));
        }

        // When the signed-in user owns this store, the favourite button is hidden. The comparison
        // uses the store id from the arguments.
        if (user != null && user.getStoreId().equals(storeId)) {
            Log.d(TAG, "user store id: " + user.getStoreId() + ", store id: " + storeId);
            favouriteButton.setVisibility(View.GONE);
        } else {
            favouriteButton.setVisibility(View.VISIBLE);
        }

        try {
            // If the saved string does not parse, the exception is caught and favouriteArray keeps
            // its earlier value. On a first bind that value is null, so the favourite button stays
            // inactive.
            favouriteArray = new JSONArray(settingsManager.getFavouriteStores());
            Log.d(TAG, "favourtite stores: " + favouriteArray);
            // Only a match changes anything: it marks the store as a favourite and paints the
            // button red. When nothing matches, the flag and the icon are left as they were.
            for (int i = 0; i < favouriteArray.length(); i++) {
                FavouriteStore favouriteStore = new FavouriteStore(favouriteArray.getJSONObject(i));
                if (favouriteStore.getStoreId().equals(storeDetails.getStoreId())) {
                    isFavourite = true;
                    favouriteButton.setBackgroundResource(R.drawable.ic_love_red);
                    break;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "exception", e);
        }

        if (storeDetails.getPhotos() != null) {
            coverPager.setAdapter(new CoverPhotoAdapter(getContext(), storeDetails.getPhotos()));
            pageIndicator.setViewPager(coverPager);
            // The indicator radius is 4 dp turned into pixels. On a screen with density 2.0 that
            // is 8 px. With one photo or none, the indicator is hidden.
            final float density = getResources().getDisplayMetrics().density;
            pageIndicator.setRadius(4 * density);
            pageIndicator.setVisibility(storeDetails.getPhotos().size() > 1 ? View.VISIBLE : View.GONE);
        }

        Log.d(TAG, "store logo: " + storeDetails.getLogo());
        GlideApp.with(getContext()).load(storeDetails.getLogo()).placeholder(R.drawable.ic_store).into(logoView);

        // The type field picks the grid contents: products for store and sub-stores for any other
        // type. It also picks the tab label and the empty text.
        if (storeDetails.getType().equalsIgnoreCase("store")) {
            productButton.setText(getResources().getString(R.string.txt_products));
            noProductView.setText(getResources().getString(R.string.txt_no_product_buzz_merchant));
            if (storeDetails.getProducts() != null && !storeDetails.getProducts().isEmpty()) {
                productLayout.setBackgroundResource(R.color.colorWhite);
                noProductLayout.setVisibility(View.GONE);
                productAdapter = new ProductAdapter(getContext(), storeDetails.getProducts());
                productGrid.setAdapter(productAdapter);
                productAdapter.notifyDataSetChanged();
                productGrid.setVisibility(View.VISIBLE);
                productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                        if (ClickUtils.isFastClick(1000)) {
                            return;
                        }
                        final Product product = productAdapter.getItem(index);
                        showProductDialog(product);
                    }
                });
            } else {
                productGrid.setVisibility(View.GONE);
                productLayout.setBackgroundResource(R.drawable.bg_storedetails_product);
                noProductLayout.setVisibility(View.VISIBLE);
                // With nothing to list, a simulated click switches the page to the details tab and
                // shows the bottom bar.
                detailsButton.callOnClick();
            }
        } else {
            productButton.setText(getResources().getString(R.string.txt_stores));
            noProductView.setText(getResources().getString(R.string.txt_no_store_buzz_mall));
            if (storeDetails.getSingleStores() != null && !storeDetails.getSingleStores().isEmpty()) {
                productLayout.setBackgroundResource(R.color.colorWhite);
                noProductLayout.setVisibility(View.GONE);
                storeAdapter = new StoreAdapter(getContext(), storeDetails.getSingleStores());
                productGrid.setAdapter(storeAdapter);
                storeAdapter.notifyDataSetChanged();
                productGrid.setVisibility(View.VISIBLE);
                productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                        if (ClickUtils.isFastClick(1000)) {
                            return;
                        }
                        final SingleStore singleStore = storeAdapter.getItem(index);
                        // Opens a new page for the chosen sub-store. It passes this page's
                        // distance and rating and no category.
                        Fragment fragment = new StoreDetailsFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("fragment_from", TAG);
                        bundle.putString("store_id", singleStore.getStoreId());
                        bundle.putString("branch_id", singleStore.getBranchId());
                        bundle.putString("distance", distance);
                        bundle.putString("rating", rating);
                        fragment.setArguments(bundle);
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.frame_container, fragment);
                        transaction.hide(StoreDetailsFragment.this);
                        transaction.addToBackStack(TAG);
                        transaction.commit();
                    }
                });
            } else {
                productGrid.setVisibility(View.GONE);
                productLayout.setBackgroundResource(R.drawable.bg_storedetails_product);
                noProductLayout.setVisibility(View.VISIBLE);
                detailsButton.callOnClick();
            }
        }

        if (!TextUtils.isEmpty(storeDetails.getName()) && !storeDetails.getName().equalsIgnoreCase("null")) {
            storeNameView.setText(storeDetails.getName());
        }

        if (!TextUtils.isEmpty(storeDetails.getAddress()) && !storeDetails.getAddress().equalsIgnoreCase("null")) {
            addressView.setText(storeDetails.getAddress());
        }

        if (storeDetails.getBusinessHours() != null && !storeDetails.getBusinessHours().isEmpty()) {
            // Builds one block per entry and separates blocks with a blank line, with no trailing
            // gap after the last one. The times are reformatted from HH:mm:ss to hh:mm a, so two
            // entries give days, newline, time, blank line, days, newline, time.
            String hour = "";
            for (int i = 0; i < storeDetails.getBusinessHours().size(); i++) {
                BusinessHour businessHour = storeDetails.getBusinessHours().get(i);
                String time = DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHour.getFromHours()) + " - " + DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHour.getToHours());
                if (i == storeDetails.getBusinessHours().size() - 1) {
                    hour = hour + businessHour.formatDays(getActivity(), true) + "\n" + time;
                } else {
                    hour = hour + businessHour.formatDays(getActivity(), true) + "\n" + time + "\n\n";
                }
            }
            businessHourView.setText(hour);
        }

        if (!TextUtils.isEmpty(storeDetails.getPhone()) && !storeDetails.getPhone().equalsIgnoreCase("null")) {
            contactView.setText(storeDetails.getPhone());
        }

        if (!TextUtils.isEmpty(storeDetails.getEmail()) && !storeDetails.getEmail().equalsIgnoreCase("null")) {
            enquiryButton.setVisibility(View.VISIBLE);
        } else {
            enquiryButton.setVisibility(View.GONE);
        }

        // The claim button is shown for every loaded store, whatever its verified state.
        // showClaimDialog picks the text from that state.
        claimButton.setVisibility(View.VISIBLE);

        // The book button is shown only when the trimmed store name equals this one fixed name,
        // ignoring case.
        if (!TextUtils.isEmpty(storeDetails.getName()) && storeDetails.getName().trim().equalsIgnoreCase("Kaodim")) {
            kaodimBookButton.setVisibility(View.VISIBLE);
        } else {
            kaodimBookButton.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(storeDetails.getDescription()) && !storeDetails.getDescription().equalsIgnoreCase("null")) {
            descriptionView.setText(storeDetails.getDescription());
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        try {
            // If either coordinate is missing or not a number, parseDouble throws, the map frame
            // is hidden, and latLng keeps its earlier value.
            latLng = new LatLng(Double.parseDouble(storeDetails.getLatitude()), Double.parseDouble(storeDetails.getLongitude()));
            mapFragment = new SupportMapFragment();
            mapFragment.getMapAsync(StoreDetailsFragment.this);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // Replacing into the same frame means that a rebind swaps out the previous map
            // fragment instead of stacking another one.
            transaction.replace(mapFrame.getId(), mapFragment);
            transaction.commit();
            mapFrame.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
            mapFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Every view field is looked up here by id from the inflated layout. The casts must match the
     * view types in fragment_store_details.
     */
    private void bindViews(View rootView) {
        noProductLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_no_product);
        backButton = (ImageButton) rootView.findViewById(R.id.ib_back);
        favouriteButton = (ImageButton) rootView.findViewById(R.id.ib_favourite);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        noProductView = (TextView) rootView.findViewById(R.id.tv_no_product);
        storeNameView = (TextView) rootView.findViewById(R.id.tv_store_name);
        addressView = (TextView) rootView.findViewById(R.id.tv_store_address);
        businessHourView = (TextView) rootView.findViewById(R.id.tv_business_hour);
        contactView = (TextView) rootView.findViewById(R.id.tv_contact);
        descriptionView = (TextView) rootView.findViewById(R.id.tv_description);
        productLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_product);
        detailsLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_details);
        bottomLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_bottom);
        callLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_call);
        directionLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_direction);
        shareLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_share);
        websiteLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_website);
        rateLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_rate);
        scrollView = (ScrollView) rootView.findViewById(R.id.sv_content);
        coverPager = (ViewPager) rootView.findViewById(R.id.vp_cover_photo);
        pageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.cpi_cover_photo);
        logoView = (ImageView) rootView.findViewById(R.id.iv_store_logo);
        productButton = (Button) rootView.findViewById(R.id.btn_product);
        detailsButton = (Button) rootView.findViewById(R.id.btn_details);
        buzzButton = (Button) rootView.findViewById(R.id.btn_buzz);
        claimButton = (Button) rootView.findViewById(R.id.btn_claim);
        enquiryButton = (Button) rootView.findViewById(R.id.btn_enquiry);
        kaodimBookButton = (Button) rootView.findViewById(R.id.btn_kaodim_book_now);
        productGrid = (GridView) rootView.findViewById(R.id.gv_product);
        mapFrame = (FrameLayout) rootView.findViewById(R.id.frame_map);
    }

    // Maps the category name to the service group id used in the Kaodim deep link
    private String getServiceGroupId() {
        // Falls back to 11 for names that are not listed, and also when category or its name is
        // null, because that exception is swallowed. For example, a trimmed name of Plumber gives
        // 12.
        String id = "11";
        try {
            String categoryName = this.category.getName().trim();
            if (categoryName.equalsIgnoreCase("Cleaner")) {
                id = "11";
            } else if (categoryName.equalsIgnoreCase("Contractor")) {
                id = "17";
            } else if (categoryName.equalsIgnoreCase("Electrician")) {
                id = "13";
            } else if (categoryName.equalsIgnoreCase("Locksmith")) {
                id = "153";
            } else if (categoryName.equalsIgnoreCase("Moving Company")) {
                id = "21";
            } else if (categoryName.equalsIgnoreCase("Plumber")) {
                id = "12";
            } else {
                id = "11";
            }
        } catch (Exception e) {
        }
        return id;
    }

    /**
     * With no network the chain never starts, and the page stays as the layout inflated it.
     */
    private void fetchStoreDetails() {
        if (!NetworkUtils.isNetworkAvailable(getActivity(), true, false)) {
            return;
        }
        new getStoreDetailsTask().execute();
    }

    /**
     * First step of the load chain. On success the progress dialog stays open and the products or
     * listing task that follows closes it. On failure, or with no store in the reply, it is closed
     * here.
     */
    private class getStoreDetailsTask extends AsyncTask<Void, Void, Void> {
        /**
         * These fields are set when the task is constructed on the main thread, so the ids and the
         * request time are fixed before doInBackground runs.
         */
        WebService webService = new WebService(getActivity());
        private final String action = storeDetailsAction;
        private final String storeId = StoreDetailsFragment.this.storeId;
        private final String branchId = StoreDetailsFragment.this.branchId;
        private final String requestDateTime = DateUtils.getCurrentDateFormatted("yyyy-MM-dd HH:mm:ss");


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This dialog is opened by the first task only. The later tasks in the chain do not
            // open it again.
            CommonUtilities.showLoading(getActivity());
        }

        @Override
        protected Void doInBackground(Void... args) {
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("store_id", storeId);
            requestParams.addParam("branch_id", branchId);
            requestParams.addParam("datetime", requestDateTime);
            responseMap = webService.fetchEndpoint("/rest/detail_store.php", requestParams);
            detailsSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (detailsSuccess) {
                try {
                    responseArray = new JSONArray(responseMap.get("data").toString());
                    // Each object in the data array replaces storeDetails, so when the array holds
                    // several objects the last one is kept.
                    for (int i = 0; i < responseArray.length(); i++) {
                        JSONObject responseObj = responseArray.getJSONObject(i);
                        storeDetails = new StoreDetails(responseObj);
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
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            // The fragment may have been detached while the request ran. Without this check,
            // getResources() and the view fields would be used with no host. No task follows, so
            // the dialog is closed first.
            if (!isAdded()) {
                CommonUtilities.dismissLoading();
                return;
            }
            try {
                // A reply without a store object leaves storeDetails null: closed as a failure.
                if (detailsSuccess && storeDetails != null) {
                    // The store type loaded here decides the second request: products for store,
                    // and the sub-store listing for any other type.
                    if (storeDetails.getType().equalsIgnoreCase("store")) {
                        new getStoreProductTask().execute();
                    } else {
                        new getStoreListingTask().execute();
                    }
                } else {
                    CommonUtilities.dismissLoading();
                }
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }
        }
    }

    private class getStoreProductTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService(getActivity());
        private final String action = storeProductAction;
        private final String storeId = StoreDetailsFragment.this.storeId;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... args) {
            // The products request is keyed only by the store id from the arguments; the branch id
            // is not sent.
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("storeid", storeId);
            responseMap = webService.fetchEndpoint("/rest/manage_products.php", requestParams);
            productSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (productSuccess) {
                try {
                    responseArray = new JSONArray(responseMap.get("data").toString());
                    // The details task starts this task only once storeDetails is set.
                    if (storeDetails != null) {
                        storeDetails.setProducts(responseArray);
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
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            // The dialog is closed before the isAdded check, so it does not stay open if the
            // fragment was detached while the request ran.
            CommonUtilities.dismissLoading();
            if (!isAdded()) {
                return;
            }
            try {
                // As in the listing task, the loaded details are bound even when the products
                // request fails. The page then shows no products.
                bindStoreDetails();
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }
        }
    }

    private class getStoreListingTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService(getActivity());
        private final String action = storeListingAction;
        private final String mallId = StoreDetailsFragment.this.storeId;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... args) {
            // The listing posts to the same endpoint as the details request, with its own action.
            // This page's store id is used as the mall id, so the reply holds the stores inside
            // this mall.
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);
            requestParams.addParam("iMallId", mallId);
            responseMap = webService.fetchEndpoint("/rest/detail_store.php", requestParams);
            listingSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (listingSuccess) {
                try {
                    responseArray = new JSONArray(responseMap.get("data").toString());
                    if (storeDetails != null) {
                        storeDetails.setSingleStores(responseArray);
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
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            CommonUtilities.dismissLoading();
            if (!isAdded()) {
                return;
            }
            try {
                bindStoreDetails();
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }
        }
    }

    /**
     * Fills the product popup from the tapped grid item. No extra request is made.
     */
    private void showProductDialog(Product product) {
        ProductDialog dialog = new ProductDialog(getActivity());
        dialog.loadImage(product.getImage());
        dialog.setName(product.getName());
        dialog.setPrice(product.getPrice());
        dialog.setDescription(product.getDescription());
        dialog.show();
    }


    private class buzzTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService(getActivity());
        private final String action = buzzAction;
        private final String token, companyUserId, storeId, storeType;

        /**
         * The constructor runs on the main thread when the tap happens. The buzz click handler has
         * already checked that storeDetails is not null. A guest user sends an empty token and an
         * empty user id.
         */
        buzzTask() {
            if (user != null) {
                token = user.getSessionToken();
                companyUserId = user.getUserId();
            } else {
                token = "";
                companyUserId = "";
            }
            storeId = storeDetails.getStoreId();
            storeType = storeDetails.getType();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoading(getActivity());
        }

        @Override
        protected Void doInBackground(Void... args) {
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("sToken", token);
            requestParams.addParam("iStoreId", storeId);
            requestParams.addParam("iCompanyUserId", companyUserId);
            requestParams.addParam("sType", storeType);
            // This request goes through fetchWebService with no endpoint path, unlike the other
            // tasks, which call fetchEndpoint.
            responseMap = webService.fetchWebService(requestParams);
            buzzSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if (!buzzSuccess) {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            CommonUtilities.dismissLoading();
            if (!isAdded()) {
                return;
            }
            try {
                if (buzzSuccess) {
                    // A mall gets the mall success text, and every other type gets the merchant
                    // text. The success message uses the error dialog helper.
                    if (storeDetails.getType().equalsIgnoreCase("mall")) {
                        CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_success_buzz_mall), false);
                    } else {
                        CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_success_buzz_merchant), false);
                    }
                } else {
                    CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_fail_try_again), false);
                }
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }
        }
    }

    /**
     * Pages through the cover photo URLs. Each page inflates single_sliding_image and loads one
     * URL, showing a placeholder banner until it loads.
     */
    private class CoverPhotoAdapter extends PagerAdapter {
        private Context context;
        private ArrayList<String> imageUrls;
        private LayoutInflater inflater;

        public CoverPhotoAdapter(Context context, ArrayList<String> imageUrls) {
            this.context = context;
            this.imageUrls = imageUrls;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void destroyItem(ViewGroup parent, int position, Object object) {
            parent.removeView((View) object);
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = inflater.inflate(R.layout.single_sliding_image, container, false);
            ImageView imageView = (ImageView) v.findViewById(R.id.iv_image);
            Log.d(TAG, "cover photo: " + imageUrls.get(position));
            GlideApp.with(context).load(imageUrls.get(position)).placeholder(R.drawable.storebannerbw).into(imageView);
            // Adds the page view to the container so the pager can lay it out. destroyItem removes
            // that same view object.
            container.addView(v, 0);
            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object returned by instantiateItem is the page view itself, so an identity check
            // is enough here.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable parcelable, ClassLoader loader) {
        }

        /**
         * Nothing is saved or restored, so the pages are rebuilt from imageUrls each time.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * Backs the grid in store mode. It reuses inflated views through a ViewHolder kept in the
     * view's tag.
     */
    private class ProductAdapter extends BaseAdapter {
        private ArrayList<Product> products = new ArrayList<>();
        private Context context;
        private LayoutInflater inflater = null;

        ProductAdapter(Context context, ArrayList<Product> products) {
            this.context = context;
            this.products = products;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Product getItem(int position) {
            return products.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View view = convertView;
            try {
                if (view == null) {
                    view = inflater.inflate(R.layout.single_product, null);
                    viewHolder = new ViewHolder();
                    viewHolder.imageView = (ImageView) view.findViewById(R.id.iv_product);
                    viewHolder.nameView = (TextView) view.findViewById(R.id.tv_name);
                    viewHolder.priceView = (TextView) view.findViewById(R.id.tv_price);
                    TextView statusView = (TextView) view.findViewById(R.id.tv_status);
                    view.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) view.getTag();
                }
                final Product product = getItem(position);
                GlideApp.with(context).load(product.getImage()).placeholder(R.drawable.ic_product_name).into(viewHolder.imageView);
                if (!TextUtils.isEmpty(product.getName()) && !product.getName().equalsIgnoreCase("null")) {
                    viewHolder.nameView.setText(product.getName());
                } else {
                    viewHolder.nameView.setText("-");
                }
                try {
                    if (!TextUtils.isEmpty(product.getPrice()) && !product.getPrice().equalsIgnoreCase("null")) {
                        // A zero price hides the price text. For example, 0.00 parses to 0.0 and
                        // is hidden, while 12.50 is shown as RM 12.50. A value that does not parse
                        // throws into the catch below and is hidden too.
                        if (Double.parseDouble(product.getPrice()) == 0.00) {
                            viewHolder.priceView.setVisibility(View.INVISIBLE);
                        } else {
                            viewHolder.priceView.setText("RM " + product.getPrice());
                            viewHolder.priceView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        viewHolder.priceView.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                    viewHolder.priceView.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }
            return view;
        }

        private class ViewHolder {
            ImageView imageView;
            TextView nameView;
            TextView priceView;
        }
    }

    /**
     * Backs the grid for a mall's sub-stores. It reuses the product cell layout with the price
     * view removed.
     */
    private class StoreAdapter extends BaseAdapter {
        private ArrayList<SingleStore> stores = new ArrayList<>();
        private Context context;
        private LayoutInflater inflater = null;

        StoreAdapter(Context context, ArrayList<SingleStore> stores) {
            this.context = context;
            this.stores = stores;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return stores.size();
        }

        @Override
        public SingleStore getItem(int position) {
            return stores.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View view = convertView;
            try {
                if (view == null) {
                    view = inflater.inflate(R.layout.single_product, null);
                    viewHolder = new ViewHolder();
                    viewHolder.imageView = (ImageView) view.findViewById(R.id.iv_product);
                    viewHolder.nameView = (TextView) view.findViewById(R.id.tv_name);
                    viewHolder.priceView = (TextView) view.findViewById(R.id.tv_price);
                    TextView statusView = (TextView) view.findViewById(R.id.tv_status);
                    view.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) view.getTag();
                }
                final SingleStore singleStore = getItem(position);
                GlideApp.with(context).load(singleStore.getThumbnail()).placeholder(R.drawable.ic_store).into(viewHolder.imageView);
                if (!TextUtils.isEmpty(singleStore.getStoreName()) && !singleStore.getStoreName().equalsIgnoreCase("null")) {
                    viewHolder.nameView.setText(singleStore.getStoreName());
                } else {
                    viewHolder.nameView.setText("-");
                }
                // GONE, not INVISIBLE, so the empty price takes no space in the cell.
                viewHolder.priceView.setVisibility(View.GONE);
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }
            return view;
        }

        private class ViewHolder {
            ImageView imageView;
            TextView nameView;
            TextView priceView;
        }
    }

    /**
     * Builds the saved entry from the loaded details and the arguments. getPhotos().get(0) throws
     * when there is no cover photo, and because that happens before the array is changed, a
     * failure leaves the saved list untouched and shows the retry dialog.
     */
    private void addFavourite() {
        try {
            JSONObject newFavourite = new JSONObject();
            newFavourite.put("storeId", storeDetails.getStoreId());
            newFavourite.put("branchId", branchId);
            newFavourite.put("storeName", storeDetails.getName());
            newFavourite.put("storeAddress", storeDetails.getAddress());
            newFavourite.put("storeLogo", storeDetails.getLogo());
            newFavourite.put("coverPhoto", storeDetails.getPhotos().get(0));
            newFavourite.put("rating", rating);
            newFavourite.put("distance", distance);
            // The featured flag is stored as the string 1 or 0, not as a JSON boolean.
            if (storeDetails.isFeatured()) {
                newFavourite.put("featured", "1");
            } else {
                newFavourite.put("featured", "0");
            }
            // The entry is added without checking for duplicates. The click handler calls this
            // method only while isFavourite is false.
            favouriteArray.put(newFavourite);
            settingsManager.saveFavouriteStores(favouriteArray.toString());
            favouriteButton.setBackgroundResource(R.drawable.ic_love_red);
            isFavourite = true;
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.ixririx.imerchant.favourite.refresh"));
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
            CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_fail_try_again), false);
        }
    }

    /**
     * Keeps the map so that updateMapMarker can draw on it, listens for camera moves, and then
     * places the marker using the latLng that bindStoreDetails parsed before it requested the map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    Log.d(TAG, "The user gestured on the map.");
                    // Stops the surrounding ScrollView from taking over touches while the user
                    // drags the map, so the pan is not turned into a page scroll.
                    scrollView.requestDisallowInterceptTouchEvent(true);
                } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
                    Log.d(TAG, "The user tapped something on the map.");
                } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
                    Log.d(TAG, "The app moved the camera.");
                }
            }
        });
        updateMapMarker();
    }

    /**
     * Static so other screens can use it. It reads fragmentFrom as the latest onCreate with
     * arguments set it (while none has, it is null and the last branch runs). Activity type 1
     * shows the toolbar directly. Type 2 asks for it through a local broadcast.
     */
    public static void handleBackNavigation(FragmentActivity activity) {
        // Pops the top back stack entry first. The rest of the method only decides how to ask the
        // host to show its toolbar again.
        activity.getSupportFragmentManager().popBackStack();
        if (CategoryStoreFragment.TAG.equals(fragmentFrom) || StoreDetailsFragment.TAG.equals(fragmentFrom) || NearbyStoreMapFragment.TAG.equals(fragmentFrom)) {
            // The activity type is read up to twice. Any type other than 1 or 2 sends no toolbar
            // request.
            if (CommonUtilities.getActivityType(activity) == 1) {
                CommonUtilities.sendShowToolbarBroadcast(activity);
            } else if (CommonUtilities.getActivityType(activity) == 2) {
                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.ixririx.imerchant.favourite.show_toolbar"));
            }
        } else {
            CommonUtilities.sendShowToolbarBroadcast(activity);
        }
    }
}
