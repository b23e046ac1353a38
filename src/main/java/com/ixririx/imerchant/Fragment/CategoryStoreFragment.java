/*
 * Lists the stores of one category, taken from the arguments, fetched in pages of 99 from the
 * nearby-store endpoint and shown in a RecyclerView with a search box, pull-to-refresh and a map
 * button. onCreateView binds views, wires listeners, starts the location lookup and runs a first
 * load, which sends fallback coordinates while no device location is held; once a location
 * arrives, the list is cleared and reloaded once around it. Every load runs through
 * getNearbyStoresTask: its constructor snapshots location, radius, category and offset, its
 * background step fetches and parses rows into a private list, and its onPostExecute merges them
 * into the shared stores list and updates the adapter. The fields loading, fromIndex, lastIndex,
 * hasMore and isNewSearch carry paging and search state between the listeners and the task.
 * Tapping the map button or a store card adds another fragment over this one on the back stack.
 */
package com.ixririx.imerchant.Fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.ixririx.imerchant.Model.Category;
import com.ixririx.imerchant.Model.Store;
import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.ClickUtils;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.GlideApp;
import com.ixririx.imerchant.Utils.NetworkUtils;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SessionManager;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SettingsManager;
import com.ixririx.imerchant.Utils.TranslationUtils;
import com.ixririx.imerchant.Utils.WebServiceUtils.RequestParams;
import com.ixririx.imerchant.Utils.WebServiceUtils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnOffsetChangedListener so that pull-to-refresh follows the app bar's collapse state;
 * see onOffsetChanged.
 */
public class CategoryStoreFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener {
    /**
     * Serves three purposes: the log tag, the "fragment_from" value handed to fragments opened
     * from here, and the back stack entry name their transactions use.
     */
    public static final String TAG = CategoryStoreFragment.class.getSimpleName();

    //Location
    private static final LatLng DEFAULT_LOCATION = new LatLng(3.053396,101.638271);

    private ImageButton backButton;
    private ImageButton mapButton;
    private TextView titleView;
    private TextView categoryNameView;
    private TextView noDataCategoryView;
    private EditText searchEdit;
    private ConstraintLayout rootLayout;
    private AppBarLayout appBarLayout;
    private SwipeRefreshLayout refreshLayout;
    private SwipeRefreshLayout noDataRefreshLayout;
    private ImageView categoryImage;
    private ImageView noDataCategoryImage;
    private RecyclerView storesRecyclerView;
    private StoreAdapter storeAdapter;

    /**
     * sessionManager and settingsManager are built from the application context in onCreate; the
     * task reads the search radius from settingsManager.
     */
    private SessionManager sessionManager;
    private SettingsManager settingsManager;
    /**
     * responseMap, success and dataArray hold the last response. doInBackground writes them and
     * onPostExecute of the same task reads them, so they describe whichever request finished last.
     */
    private HashMap<String, Object> responseMap;
    private Boolean success;
    private JSONArray dataArray;

    /**
     * Copied into each task's action field and sent as "sAction".
     */
    private String actionName = "getNearbyStores";
    /**
     * Replaced with a fresh instance at the start of every doInBackground, so parameters from an
     * earlier request do not carry over.
     */
    private RequestParams requestParams = new RequestParams();
    /**
     * Set true whenever a page returns rows and false when one returns none, except right after a
     * category search starts. The scroll listener asks for another page only while it is true.
     */
    private boolean hasMore = true;
    /**
     * Offset sent as "from" on the next load. Scroll paging adds 99, while clearStores and a new
     * search that returns rows put it back to 0. onPostExecute treats 0 as a first page and builds
     * a new adapter instead of inserting rows.
     */
    private int fromIndex = 0;
    /**
     * Index of the last store after the previous update, so the next page is inserted from
     * lastIndex + 1. For example, a first page of 99 leaves it at 98; a second page of 40 rows is
     * inserted at 99 with count 40, after which it becomes 138.
     */
    private int lastIndex = 0;

    //Location
    private FusedLocationProviderClient locationClient;
    /**
     * Passed to both requestLocationUpdates and removeLocationUpdates; removal only takes effect
     * when it gets the same callback instance that was registered.
     */
    private LocationCallback locationCallback;
    /**
     * Built once in setupLocation; its intervals are set there.
     */
    private LocationRequest locationRequest;
    /**
     * Holds the latest location from the update callback or the last-known lookup. It stays null
     * until then, and while it is null the task sends the fallback coordinates.
     */
    private Location currentLocation;
    /**
     * Becomes true only when checkLocationPermission or onRequestPermissionsResult sees
     * ACCESS_FINE_LOCATION granted. Both location requests are skipped while it is false.
     */
    private boolean hasLocationPermission = false;

    /**
     * The same list object is handed to StoreAdapter. The code here changes it only on the main
     * thread, in clearStores and onPostExecute, before the adapter is notified.
     */
    private ArrayList<Store> stores = new ArrayList<>();
    private Category category;
    private boolean dataLoaded;
    /**
     * Keyword for the current search, where an empty string means no keyword. Paging passes it
     * along so that later pages belong to the same search.
     */
    private String searchText = "";
    /**
     * Set once the user searches and passed to the task as resetOnEmpty. With it set, an empty
     * reply shows the no-results dialog instead of the no-data layout.
     */
    private boolean searchByCategory = false;
    /**
     * Marks a search still waiting for its first reply. When that reply has rows, doInBackground
     * clears the flag and has the list replaced instead of appended to.
     */
    private boolean isNewSearch = false;
    /**
     * Set in onPreExecute and cleared in onPostExecute. loadStores, loadStoresNearLocation and
     * scroll paging refuse to start while it is true.
     */
    private boolean loading = false;
    /**
     * Set by the task constructor when the task is built with a real location. After that,
     * loadStoresNearLocation does nothing, so the location-based reload happens at most once per
     * fragment instance.
     */
    private boolean locationUsed = false;

    //Image
    private int bannerWidth = 0;
    /**
     * Together with bannerWidth, these decode sizes stay 0 until the first laid-out card is
     * measured. They are then fixed at 60% of that card's cover and logo dimensions and passed to
     * Glide's override for every later card.
     */
    private int bannerHeight = 0;
    private int logoWidth = 0;
    private int logoHeight = 0;

    /**
     * Angle in degrees at which the logo sits around the cover photo's centre. ConstraintLayout
     * circle constraints measure it clockwise from the top.
     */
    int angleOffset = 229;
    /**
     * 49 degrees in radians, used only to derive the two banner radii in onBindViewHolder.
     */
    double angleRadians = Math.toRadians(49);
    /**
     * bannerRadiusX, bannerRadiusY and logoOffsetY are shared by all cards: they are measured from
     * the first card laid out and then reused. The fast binding path runs only once all three are
     * non-zero.
     */
    int bannerRadiusX = 0;
    int bannerRadiusY = 0;
    int logoOffsetY = 0;

    /**
     * Reads the category this screen shows from the arguments. getNearbyStoresTask reads its id,
     * so the fragment needs a "category" argument.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.getUser(false);
        settingsManager = new SettingsManager(getActivity().getApplicationContext());

        //Get bundle
        Bundle mBundle = getArguments();
        if (mBundle != null) {
            mBundle.getString("fragment_from");
            category = (Category) mBundle.getSerializable("category");
            Log.d(TAG, "bundle: "+mBundle);
        }
        // Hides the host's toolbar; popToRoot sends the matching show broadcast.
        CommonUtilities.sendHideToolbarBroadcast(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_category_store, container, false);

        // bindViews must run first, since setupListeners attaches to the views it finds.
        // loadStores then starts at once, before location updates can deliver, so the first page
        // uses the fallback coordinates unless a location is already held.
        bindViews(view);
        setupListeners();
        setupLocation();
        loadStores();

        return view;
    }

    /**
     * The app bar listener is removed here, because bindViews adds one on every onCreateView.
     * Location updates still waiting for their first fix stop here too.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "destroy");
        super.onDestroy();
        appBarLayout.removeOnOffsetChangedListener(this);
        removeLocationUpdates();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The flag is cleared first, so only a grant under request code 1, the code
        // checkLocationPermission uses, turns location on.
        hasLocationPermission = false;
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasLocationPermission = true;
                }
                break;
            }
            default:
                break;
        }

        // Called whatever the result, since requestLocationUpdates itself does nothing without
        // permission.
        requestLocationUpdates();
    }

    /**
     * checkLocationPermission runs first. When permission is already held, the updates start at
     * the end of this method; otherwise they start from onRequestPermissionsResult once the user
     * answers.
     */
    private void setupLocation() {
        checkLocationPermission();
        locationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        locationRequest = new LocationRequest();
        // Ten-second interval, five-second fastest interval, high accuracy. The callback removes
        // the updates after its first result, so in practice they supply a single location.
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    // A result can hold several locations; the loop keeps the last one in the
                    // batch.
                    for (Location location : locationResult.getLocations()) {
                        currentLocation = location;
                    }
                    // Updates stop before the reload, so no later result can start a second
                    // location-based load.
                    removeLocationUpdates();

                    loadStoresNearLocation();
                } else {
                    // Without a result, falls back to the provider's last known location.
                    fetchLastLocation();
                }
            }
        };

        requestLocationUpdates();
    }

    /**
     * Used before a full reload so it is not filtered by an earlier keyword; clearing the text
     * also empties the search box.
     */
    private void resetSearch() {
        searchText = "";
        searchByCategory = false;
        searchEdit.setText(null);
    }

    /**
     * Resets both indexes to 0 so the next onPostExecute creates a fresh adapter, and detaches the
     * current adapter from the RecyclerView.
     */
    private void clearStores() {
        fromIndex = 0;
        lastIndex = 0;
        stores.clear();
        storesRecyclerView.setAdapter(null);
    }

    private void setupListeners() {
        // Touches on the root layout hide the keyboard; the focus listener below does the same
        // when the search box loses focus.
        CommonUtilities.setupHideKeyboardOnTouch(getActivity(), rootLayout);

        searchEdit.setOnFocusChangeListener(((v, hasFocus) -> {
            if(!hasFocus) {
                CommonUtilities.hideKeyboard(getActivity(), searchEdit);
            }
        }));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategoryStoreFragment.popToRoot(getActivity());
            }
        });

        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastClick(1000L)) {
                    //Init fragment
                    Fragment fragment = new NearbyStoreMapFragment();

                    //Set bundle
                    Bundle mBundle = new Bundle();
                    mBundle.putString("fragment_from", TAG);
                    // The map screen gets the current list as a serializable argument, so it works
                    // with the stores loaded so far.
                    mBundle.putSerializable("stores", stores);
                    fragment.setArguments(mBundle);

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    // add plus hide, rather than replace, keeps this fragment and its loaded list
                    // alive under the new one. The back stack entry lets the back action reveal it
                    // again.
                    ft.add(R.id.frame_container, fragment);
                    ft.hide(CategoryStoreFragment.this);
                    ft.addToBackStack(CategoryStoreFragment.TAG);
                    ft.commit();
                }
            }
        });

        //Pull down to refresh
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull wipes the list and the search and loads from offset 0 again. The spinner
                // is switched off right away, since the load runs with showProgress set and shows
                // its own loading indicator.
                refreshLayout.setRefreshing(true);
                clearStores();
                resetSearch();
                loadStores();
                refreshLayout.setRefreshing(false);
                ClickUtils.disableRefreshTemporarily(refreshLayout);
            }
        });

        noDataRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Same reload for the layout shown when there is no data.
                noDataRefreshLayout.setRefreshing(true);
                clearStores();
                resetSearch();
                loadStores();
                noDataRefreshLayout.setRefreshing(false);
                ClickUtils.disableRefreshTemporarily(noDataRefreshLayout);
            }
        });

        storesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Every scroll event also hides the keyboard.
                CommonUtilities.hideKeyboard(getActivity(), storesRecyclerView);
                try {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) storesRecyclerView.getLayoutManager();
                    if (linearLayoutManager != null) {
                        int lastVisible = linearLayoutManager.findLastVisibleItemPosition(); //Last visible item
                        // A list size that is a multiple of 99, the page size sent as "to", means
                        // the last page came back full, so another may exist. For example, with
                        // 198 stores loaded, fromIndex goes from 99 to 198 for the next request;
                        // with 140 stores, no request is made.
                        boolean alreadyMax = stores.size() % 99 == 0;
                        if (alreadyMax) {
                            if (hasMore && !loading) {
                                // Fires only when the last store is on screen, more may exist and
                                // no load is running. It passes the current keyword and search
                                // flag so the page continues the same search.
                                if (lastVisible == (stores.size() - 1)) {
                                    //Get next page
                                    fromIndex += 99;

                                    //Get data with specified from index
                                    new getNearbyStoresTask(true, searchByCategory, searchText, fromIndex).execute();
                                }
                            }
                        }
                    }
                } catch(Exception e) {
                    // Errors while paging are logged and scrolling goes on.
                    Log.e(TAG, "exception", e);
                }
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The IME search key and a tap on the search box's end icon (below) start a search
                // the same way.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    searchText = searchEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(searchText)) {
                        searchText = "";
                    }
                    // isNewSearch makes a reply with rows replace the list. Offset 0 is sent,
                    // while fromIndex keeps its value until that reply resets it.
                    searchByCategory = true;
                    isNewSearch = true;
                    new getNearbyStoresTask(true, searchByCategory, searchText, 0).execute();
                    CommonUtilities.hideKeyboard(getActivity(), v);
                    searchEdit.clearFocus();
                    // Returning true consumes the action, so the default IME handling does not
                    // run.
                    return true;
                }
                return false;
            }
        });

        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables is the end (right) drawable. A lift whose
                    // raw x is at or past the view's right edge minus that drawable's width counts
                    // as a tap on it; for example, a right edge of 1000 and a 60-pixel icon accept
                    // x from 940.
                    if (event.getRawX() >= (searchEdit.getRight() - searchEdit.getCompoundDrawables()[2].getBounds().width())) {
                        searchText = searchEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(searchText)) {
                            searchText = "";
                        }
                        searchByCategory = true;
                        isNewSearch = true;
                        new getNearbyStoresTask(true, searchByCategory, searchText, 0).execute();
                        CommonUtilities.hideKeyboard(getActivity(), v);
                        searchEdit.clearFocus();
                        return true;
                    }
                }
                // Other touches return false, so the field still handles them normally.
                return false;
            }
        });
    }

    private void requestLocationUpdates() {
        try {
            if (hasLocationPermission) {
                // A null Looper delivers the callbacks on the calling thread, here the main
                // thread, where the fields they write are also read.
                locationClient.requestLocationUpdates(locationRequest, locationCallback, null /* Looper */);
            }
        } catch (SecurityException e) {
            // The call throws SecurityException if the permission is missing at run time; the
            // exception is only logged.
            Log.e(TAG, "exception", e);
        }
    }

    private void removeLocationUpdates() {
        // Must be given the same callback instance that requestLocationUpdates registered.
        locationClient.removeLocationUpdates(locationCallback);
    }

    private void fetchLastLocation() {
        try {
            if (hasLocationPermission) {
                // Registering with the activity ties the listener to that activity's lifecycle.
                // The result can be null, which loadStoresNearLocation checks before loading.
                locationClient.getLastLocation().addOnCompleteListener(getActivity(), new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        if (task.isSuccessful()) {
                            currentLocation = task.getResult();
                            loadStoresNearLocation();
                        }
                    }
                });
            }
        } catch (SecurityException e)  {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    private void checkLocationPermission() {
        // Request code 1 used here is the case onRequestPermissionsResult checks.
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // You can use the API that requires the permission.
            hasLocationPermission = true;
        } else {
            // Ask for the permission; the result arrives in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    /**
     * Loads with the current offset and search state. It is skipped when NetworkUtils reports no
     * network or a task is still running.
     */
    private void loadStores() {
        if(NetworkUtils.isNetworkAvailable(getActivity(), true, false)) {
            if(!loading) {
                new getNearbyStoresTask(true, searchByCategory, searchText, fromIndex).execute();
            }
        }
    }

    /**
     * Does its work at most once per fragment instance, only while idle and only with a location:
     * it clears the list and the search and loads offset 0 around that location without the
     * progress indicator. onPostExecute calls it after each load, so a location that arrived
     * during a load is still used.
     */
    private void loadStoresNearLocation() {
        if (!locationUsed) {
            if (!loading) {
                if(currentLocation != null) {
                    clearStores();
                    resetSearch();
                    new getNearbyStoresTask(false, searchByCategory, searchText, fromIndex).execute();
                }
            }
        }
    }

    private void bindViews(View view) {
        backButton = view.findViewById(R.id.ib_left);
        mapButton = view.findViewById(R.id.ib_right);
        titleView = view.findViewById(R.id.tv_title);
        categoryNameView = view.findViewById(R.id.tv_category);
        noDataCategoryView = view.findViewById(R.id.tv_category_no_data);
        searchEdit = view.findViewById(R.id.edt_search);
        appBarLayout = view.findViewById(R.id.appBarLayout);
        rootLayout = view.findViewById(R.id.cl_root);
        refreshLayout = view.findViewById(R.id.srl_refresh);
        noDataRefreshLayout = view.findViewById(R.id.srl_refresh_no_data);
        categoryImage = view.findViewById(R.id.iv_category);
        noDataCategoryImage = view.findViewById(R.id.iv_category_no_data);
        storesRecyclerView = view.findViewById(R.id.rv_stores);

        // Configures the shared toolbar views for this screen: a back arrow, no title, a search
        // box and a location button on the right.
        backButton.setBackgroundResource(R.drawable.ic_arrow_back);
        titleView.setVisibility(View.GONE);
        searchEdit.setHint(getResources().getString(R.string.txt_search_i_merchants));
        searchEdit.setVisibility(View.VISIBLE);
        mapButton.setBackgroundResource(R.drawable.ic_location_white);
        mapButton.setVisibility(View.VISIBLE);

        // Without a category, the generic hint set above stays and no image or name is shown.
        if (category != null) {
            GlideApp.with(getContext())
                    .load(category.getImageUrl())
                    .into(categoryImage);

            GlideApp.with(getContext())
                    .load(category.getImageUrl())
                    .into(noDataCategoryImage);

            categoryNameView.setText(TranslationUtils.translateCategory(getActivity(), category.getName()));
            noDataCategoryView.setText(TranslationUtils.translateCategory(getActivity(), category.getName()));
            // The "[category]" placeholder in the hint template is replaced with the translated
            // category name.
            searchEdit.setHint(getResources().getString(R.string.txt_search_category)
                    .replace("[category]", TranslationUtils.translateCategory(getActivity(), category.getName())));
        }

        // Registered once per created view; onDestroy removes it.
        appBarLayout.addOnOffsetChangedListener(this);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Pull-to-refresh is enabled only while the app bar is fully expanded, at offset 0, so the
        // gesture cannot start while the bar is partly collapsed.
        if (verticalOffset == 0) {
            refreshLayout.setEnabled(true);
        } else {
            refreshLayout.setEnabled(false);
        }
    }

    /**
     * Binds stores to card views. It keeps the fragment's own list rather than a copy, so rows the
     * fragment adds appear after a notify call.
     */
    private class StoreAdapter extends RecyclerView.Adapter<StoreAdapter.ViewHolder> {
        private ArrayList<Store> stores;
        private Context context;

        public StoreAdapter(Context context, ArrayList<Store> stores) {
            this.context = context;
            this.stores = stores;
        }

        @Override
        public int getItemCount() {
            return this.stores.size();
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            super.onViewRecycled(holder);
            Log.d(TAG, "recycled: "+holder.nameView.getText().toString());

            // Clears the holder's content so a reused card shows nothing from its previous store
            // while the next images load. The bound flag is left set, so the next binding takes
            // the fast path.
            holder.coverImage.setImageBitmap(null);
            holder.logoImage.setImageResource(R.drawable.ic_store);
            holder.nameView.setText(null);
            holder.addressView.setText(null);
            holder.ratingBar.setRating(0.0f);
            holder.distanceView.setText(null);
            holder.featuredImage.setVisibility(View.GONE);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Each card is inflated from single_store without attaching it to the parent, as
            // RecyclerView requires.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.single_store, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            //Bind data to view holder
            Store store = stores.get(position);

            // Fast path: when this holder has been placed before and the shared radii are known,
            // the circle constraints and images are applied at once. Otherwise the work is posted
            // to the cover view so it runs after layout, when the heights used for the radii are
            // available.
            if (holder.bound && bannerRadiusX != 0 && bannerRadiusY != 0 && logoOffsetY != 0) {
                // Place the logo on a circle around the cover photo
                ConstraintSet mConstraintSet = new ConstraintSet();
                // Clone, constrain and applyTo rewrite the card's constraints. They fix the logo
                // on a circle of radius bannerRadiusX at angleOffset degrees around the cover
                // centre.
                mConstraintSet.clone(holder.cardLayout);
                mConstraintSet.constrainCircle(holder.logoImage.getId(), holder.coverImage.getId(), bannerRadiusX, angleOffset);
                mConstraintSet.applyTo(holder.cardLayout);

                ConstraintSet rateConstraintSet = new ConstraintSet();
                rateConstraintSet.clone(holder.cardLayout);
                // The rating bar goes at 180 degrees, directly below the logo's centre, at
                // distance logoOffsetY.
                rateConstraintSet.constrainCircle(holder.ratingBar.getId(), holder.logoImage.getId(), logoOffsetY, 180);
                rateConstraintSet.applyTo(holder.cardLayout);

                // Skips the memory cache and decodes at the measured 60% sizes; the placeholders
                // show until each load completes.
                GlideApp.with(context)
                        .load(store.getThumbnailUrl())
                        .placeholder(R.drawable.storebannerbw)
                        .skipMemoryCache(true)
                        .override(bannerWidth, bannerHeight)
                        .into(holder.coverImage);

                GlideApp.with(context)
                        .load(store.getLogoUrl())
                        .placeholder(R.drawable.ic_store)
                        .skipMemoryCache(true)
                        .override(logoWidth, logoHeight)
                        .into(holder.logoImage);

                holder.bound = true;
            } else {
                // The Runnable captures this position's store and holder and runs after the
                // holder's next layout pass.
                holder.coverImage.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bannerRadiusX == 0) {
                            // Half of the cover height divided by the cosine of 49 degrees. For a
                            // 200-pixel cover: 200 / 0.656 = 304.8, halved and truncated to 152.
                            bannerRadiusX = (int) ((holder.coverImage.getHeight() / Math.cos(angleRadians)) / 2.0);
                        }

                        if (bannerRadiusY == 0) {
                            // Half of the cover height times tan 49 degrees; for 200 pixels, 200 ×
                            // 1.150 / 2 ≈ 115. Like the X radius it is computed once, and the fast
                            // path requires it to be non-zero.
                            bannerRadiusY = (int) ((holder.coverImage.getHeight() * Math.tan(angleRadians)) / 2.0);
                        }

                        ConstraintSet mConstraintSet = new ConstraintSet();
                        mConstraintSet.clone(holder.cardLayout);
                        mConstraintSet.constrainCircle(holder.logoImage.getId(), holder.coverImage.getId(), bannerRadiusX, angleOffset);
                        mConstraintSet.applyTo(holder.cardLayout);

                        if (logoOffsetY == 0) {
                            // Half the sum of the logo and rating bar heights. An 80-pixel logo
                            // and a 20-pixel bar give 50, which puts the bar's top edge at the
                            // logo's bottom edge.
                            logoOffsetY = (holder.logoImage.getHeight() + holder.ratingBar.getHeight()) / 2;
                        }

                        ConstraintSet rateConstraintSet = new ConstraintSet();
                        rateConstraintSet.clone(holder.cardLayout);
                        rateConstraintSet.constrainCircle(holder.ratingBar.getId(), holder.logoImage.getId(), logoOffsetY, 180);
                        rateConstraintSet.applyTo(holder.cardLayout);

                        // The logo and rating bar are made visible only after they are placed on
                        // their circles.
                        holder.logoImage.setVisibility(View.VISIBLE);
                        holder.ratingBar.setVisibility(View.VISIBLE);

                        Log.d(TAG, "\nstore: "+store.getName());

                        if (bannerWidth == 0) {
                            // Each size is fixed from the first card measured; for example, a 1000
                            // × 400 cover gives a 600 × 240 decode size.
                            bannerWidth = (int)(holder.coverImage.getWidth() * 0.6);
                        }

                        if (bannerHeight == 0) {
                            bannerHeight = (int)(holder.coverImage.getHeight() * 0.6);
                        }

                        if (logoWidth == 0) {
                            logoWidth = (int)(holder.logoImage.getWidth() * 0.6);
                        }

                        if (logoHeight == 0) {
                            logoHeight = (int)(holder.logoImage.getHeight() * 0.6);
                        }

                        GlideApp.with(context)
                                .load(store.getThumbnailUrl())
                                .placeholder(R.drawable.storebannerbw)
                                .skipMemoryCache(true)
                                .override(bannerWidth, bannerHeight)
                                .into(holder.coverImage);

                        GlideApp.with(context)
                                .load(store.getLogoUrl())
                                .placeholder(R.drawable.ic_store)
                                .skipMemoryCache(true)
                                .override(logoWidth, logoHeight)
                                .into(holder.logoImage);

                        // Marks the holder so its next binding takes the fast path.
                        holder.bound = true;
                    }
                });
            }

            // Name, address, distance, featured flag and rating are set at once on both paths.
            holder.nameView.setText(store.getName());
            holder.addressView.setText(store.getAddress());

            // The "[distance]" placeholder in the distance string is replaced with the store's
            // distance text.
            holder.distanceView.setText(getResources().getString(R.string.txt_distance_km)
                    .replace("[distance]", store.getDistance()));

            // Both branches are needed because holders are reused between stores.
            if (store.isFeatured()) {
                holder.featuredImage.setVisibility(View.VISIBLE);
            } else {
                holder.featuredImage.setVisibility(View.GONE);
            }

            // overall is text. If it does not parse as a float, the error is logged and the bar
            // keeps its prior rating, which is 0 after onViewRecycled.
            try {
                holder.ratingBar.setRating(Float.parseFloat(store.getOverall()));
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }

            // A card tap opens StoreDetailsFragment with the store and branch ids, distance,
            // rating and category. It is added over this fragment with the same hide and back
            // stack pattern as the map button.
            holder.cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ClickUtils.isFastClick(1000L)) {
                        //Init fragment
                        Fragment fragment = new StoreDetailsFragment();

                        //Set bundle
                        Bundle mBundle = new Bundle();
                        mBundle.putString("fragment_from", TAG);
                        mBundle.putString("store_id", store.getStoreId());
                        mBundle.putString("branch_id", store.getBranchId());
                        mBundle.putString("distance", store.getDistance());
                        mBundle.putString("rating", store.getOverall());
                        mBundle.putSerializable("category", category);
                        fragment.setArguments(mBundle);

                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.add(R.id.frame_container, fragment);
                        ft.hide(CategoryStoreFragment.this);
                        ft.addToBackStack(CategoryStoreFragment.TAG);
                        ft.commit();
                    }
                }
            });
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ConstraintLayout cardLayout;
            private ImageView coverImage;
            private ImageView logoImage;
            private ImageView featuredImage;
            private RatingBar ratingBar;
            private TextView nameView;
            private TextView addressView;
            private TextView distanceView;
            /**
             * False for a newly created holder. It is set after the first circle placement and
             * onViewRecycled leaves it set.
             */
            private boolean bound = false;

            public ViewHolder(View v) {
                super(v);
                cardLayout = v.findViewById(R.id.cl_parent);
                ConstraintLayout infoLayout = v.findViewById(R.id.cl_info);
                coverImage = v.findViewById(R.id.iv_cover_photo);
                logoImage = v.findViewById(R.id.iv_store_logo);
                featuredImage = v.findViewById(R.id.iv_featured);
                ratingBar = v.findViewById(R.id.rb_store);
                LinearLayout storeInfoLayout = v.findViewById(R.id.ll_store_info);
                LinearLayout otherInfoLayout = v.findViewById(R.id.ll_other_info);
                nameView = v.findViewById(R.id.tv_store_name);
                addressView = v.findViewById(R.id.tv_store_address);
                distanceView = v.findViewById(R.id.tv_distance);
            }
        }
    }

    /**
     * One request per instance. The constructor runs on the calling thread and snapshots its
     * inputs, doInBackground fetches and parses off the main thread, and onPostExecute updates the
     * list and views on the main thread.
     */
    private class getNearbyStoresTask extends AsyncTask<Void, Void, Void> {
        /**
         * Created with the activity when the task is built, so the task must be built while the
         * fragment is attached.
         */
        WebService webService = new WebService(getActivity());
        private final String action = actionName;
        private final String distanceKm;
        private final String latitude;
        private final String longitude;
        private final String categoryId;
        private final String pageFrom;
        private final String searchKeyword;
        private final boolean showProgress;
        /**
         * Takes the searchByCategory flag given to the constructor. When it is true, an empty
         * reply clears the search and shows the no-results dialog.
         */
        private final boolean resetOnEmpty;
        /**
         * Filled in the background and merged into stores in onPostExecute.
         */
        private final ArrayList<Store> loadedStores = new ArrayList<>();
        /**
         * Set in doInBackground when a new search returns rows; it tells onPostExecute to clear
         * stores before adding.
         */
        private boolean replaceStores;

        getNearbyStoresTask(boolean showProgress, boolean searchByCategory, String searchKeyword, int fromIndex) {
            this.showProgress = showProgress;
            this.resetOnEmpty = searchByCategory;
            this.searchKeyword = searchKeyword;
            // Search radius from saved settings, sent as "sDistance".
            distanceKm = settingsManager.getRadius();

            // With a location, its coordinates are sent and locationUsed is set at once. Without
            // one, the DEFAULT_LOCATION fallback coordinates go out and locationUsed stays false,
            // so a later location still triggers a reload.
            if(currentLocation != null) {
                latitude = String.valueOf(currentLocation.getLatitude());
                longitude = String.valueOf(currentLocation.getLongitude());
                locationUsed = true;
            } else {
                latitude = String.valueOf(DEFAULT_LOCATION.latitude);
                longitude = String.valueOf(DEFAULT_LOCATION.longitude);
            }

            // Throws if category is null, so every load depends on the category argument read in
            // onCreate.
            categoryId = category.getCategoryId();
            pageFrom = String.valueOf(fromIndex);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("from", pageFrom);
            // "to" carries the page size of 99, the same number the scroll listener uses for its
            // full-page check and its offset step; changing one requires changing the other.
            requestParams.addParam("to", String.valueOf(99));
            requestParams.addParam("lat", latitude);
            requestParams.addParam("long", longitude);
            requestParams.addParam("sDistance", distanceKm);
            requestParams.addParam("search", searchKeyword);
            requestParams.addParam("searchByCategory", true);
            requestParams.addParam("category_id", categoryId);

            // Blocking network call, which is why it runs in doInBackground.
            responseMap = webService.fetchEndpoint("/rest/nearbystore.php", requestParams);
            // Parses the string form of "success": any value other than "true", in any letter
            // case, gives false.
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE",String.valueOf(responseMap));

            if (success) {
                try {
                    // The data is parsed as a JSON array and kept in the dataArray field, whose
                    // length onPostExecute checks.
                    dataArray = new JSONArray(responseMap.get("data").toString());
                    if(dataArray.length() > 0) {
                        // A new search that returns rows replaces the list. The offsets go back to
                        // 0 so onPostExecute builds a new adapter, and isNewSearch is consumed.
                        if(isNewSearch) {
                            replaceStores = true;
                            fromIndex = 0;
                            lastIndex = 0;
                            isNewSearch = false;
                        }
                        for (int i =0; i < dataArray.length(); i++) {
                            JSONObject storeJson = dataArray.getJSONObject(i);

                            //Add data
                            Store store = new Store(storeJson);
                            // Rows go to loadedStores, not to stores, so the adapter's list is
                            // changed only on the main thread.
                            loadedStores.add(store);
                        }
                        // A page with rows leaves paging open.
                        hasMore = true;
                    } else {
                        // An empty reply to a fresh category search leaves hasMore unchanged; any
                        // other empty reply ends paging.
                        if(resetOnEmpty && isNewSearch) {

                        } else {
                            hasMore = false;
                        }
                    }
                } catch (JSONException e) {
                    // On a JSON error, rows parsed before it stay in loadedStores, and
                    // onPostExecute still adds them.
                    Log.e(TAG, "exception", e);
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                // A failed reply leaves loadedStores empty, and onPostExecute takes its branch for
                // empty results.
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * Sets loading before the request so that overlapping calls to loadStores,
         * loadStoresNearLocation and scroll paging are refused.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // With showProgress false, as in the location reload, no loading indicator is shown.
            loading = true;
            if(showProgress) {
                CommonUtilities.showLoading(getActivity());
            }
        }

        /**
         * Merges this task's rows into stores first, even if the fragment is no longer added, and
         * updates views only while it is added. It ends by calling loadStoresNearLocation, which
         * reloads around a location that arrived during this load and does nothing once
         * locationUsed is set or while no location is held.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dataLoaded = true;
            // loading is cleared before the closing loadStoresNearLocation call, which refuses to
            // start while it is true.
            loading = false;
            // The stores fetched in the background join the adapter's list here, on the main
            // thread, so no layout pass sees the list change before the adapter is told.
            if (replaceStores) {
                // Happens only for a new search with rows; otherwise the rows are appended as the
                // next page.
                stores.clear();
            }
            stores.addAll(loadedStores);

            // View updates need the fragment to be attached; the list merge above happens either
            // way.
            if(isAdded()) {
                try {
                    //Fetched data
                    if (success && dataArray.length() > 0) {
                        refreshLayout.setVisibility(View.VISIBLE);
                        noDataRefreshLayout.setVisibility(View.GONE);

                        // Offset 0 covers a first page, a refresh, the location reload or a new
                        // search: a new layout manager and adapter are set over the shared list.
                        if(fromIndex == 0) {
                            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                            storesRecyclerView.setLayoutManager(mLayoutManager);
                            storeAdapter = new StoreAdapter(getContext(), stores);
                            storesRecyclerView.setAdapter(storeAdapter);
                            storeAdapter.notifyDataSetChanged();
                        } else {
                            //Update dataArray data
                            storesRecyclerView.getRecycledViewPool().clear();
                            // Notifies only the new rows, starting one past the previous last
                            // index; the recycled view pool is cleared just before. lastIndex then
                            // moves to the new end for the next page.
                            storeAdapter.notifyItemRangeInserted(lastIndex + 1, dataArray.length());
                        }
                        lastIndex = stores.size() - 1;
                    } else {
                        // A search that finds nothing, including a later page of that search,
                        // drops the keyword and flags and shows the no-results dialog, leaving the
                        // shown list as it is.
                        if(resetOnEmpty) {
                            searchText = "";
                            isNewSearch = false;
                            searchByCategory = false;
                            CommonUtilities.showNoResultsDialog(getActivity(), searchKeyword);
                        } else if (stores.isEmpty()) {
                            // An empty or failed next page keeps the stores already shown.
                            refreshLayout.setVisibility(View.GONE);
                            // The no-data layout appears only when no store is loaded at all.
                            noDataRefreshLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    //Get stores near location
                    loadStoresNearLocation();
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
            }
            // Called even when no indicator was shown or the fragment is no longer added.
            CommonUtilities.dismissLoading();
        }
    }

    /**
     * Pops the top back stack entry, then broadcasts that the toolbar should show again, pairing
     * with the hide broadcast sent in onCreate.
     */
    public static void popToRoot(final FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack();
        CommonUtilities.sendShowToolbarBroadcast(activity);
    }
}
