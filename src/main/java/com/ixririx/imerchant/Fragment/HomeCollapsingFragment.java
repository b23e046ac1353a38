/*
 * Runs the home screen: a collapsing header with an advertisement carousel that turns its own
 * pages, paged rows of essential and regular categories, and a searchable list of nearby stores
 * that loads in pages. onCreateView binds the views, wires the listeners, asks for fine location
 * and starts the carousel and category requests. When the category request finishes, its
 * onPostExecute starts the first store request, and a later location fix reloads the stores with
 * real coordinates. Three AsyncTask subclasses post parameters to the web service and fill shared
 * fields, and their onPostExecute methods build adapters from them on the main thread. Stores come
 * ten at a time through storeOffset, while canLoadMore, isLoadingStores and the search flags
 * decide when another page or a fresh list is fetched.
 */
package com.ixririx.imerchant.Fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.ixririx.imerchant.Activity.RegisterActivity;
import com.ixririx.imerchant.Model.CarouselAd;
import com.ixririx.imerchant.Model.Category;
import com.ixririx.imerchant.Model.Store;
import com.ixririx.imerchant.Model.User;
import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.BroadcastUtils;
import com.ixririx.imerchant.Utils.ClickUtils;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.DateUtils;
import com.ixririx.imerchant.Utils.GlideApp;
import com.ixririx.imerchant.Utils.NetworkUtils;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SessionManager;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SettingsManager;
import com.ixririx.imerchant.Utils.TranslationUtils;
import com.ixririx.imerchant.Utils.UsefulAppUtils;
import com.ixririx.imerchant.Utils.WebServiceUtils.RequestParams;
import com.ixririx.imerchant.Utils.WebServiceUtils.WebService;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeCollapsingFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Used as the log tag, and also as the "fragment_from" argument and back-stack name for every
     * screen this fragment opens.
     */
    public static final String TAG = HomeCollapsingFragment.class.getSimpleName();
    /**
     * Coordinates sent with a store request when no location fix exists yet; getNearbyStoresTask
     * falls back to them when lastLocation is null.
     */
    private static final LatLng defaultLatLng = new LatLng(3.053396, 101.638271);

    private SessionManager sessionManager;
    private SettingsManager settingsManager;

    //response
    private HashMap<String, Object> response;
    /**
     * The success flags and response are written in doInBackground by the task that owns them and
     * read in that task's onPostExecute. response and jsonData are shared by all three tasks, and
     * each task overwrites them.
     */
    private Boolean categorySuccess, storesSuccess, carouselSuccess;
    /**
     * Holds the last parsed "data" array; each task reassigns it before it loops over it.
     */
    private JSONArray jsonData;

    //category
    private CategoryAdapter categoryAdapter;
    /**
     * categories is later changed in place by updateUsefulApps, which may insert or remove the
     * "ua101" entry at index 0. essentialCategories is read only by setupEssentialPager.
     */
    private NeighbourhoodEssentialAdapter essentialAdapter;
    private ArrayList<Category> categories, essentialCategories;
    /**
     * Set only when a location fix is geocoded to a country. It is read when updating the category
     * row and is passed to UsefulAppsFragment when the "ua101" tile is tapped.
     */
    private UsefulAppUtils.Result usefulAppResult;

    //advertisement
    private AdvertisementAdapter advertisementAdapter;
    /**
     * This one list instance backs AdvertisementAdapter, and showCarousel refills it in place
     * instead of replacing it.
     */
    private ArrayList<CarouselAd> carouselAds = new ArrayList<>();
    /**
     * True while carouselRunnable is queued on carouselHandler. It stops onResume and showCarousel
     * from queuing a second auto-advance loop.
     */
    private boolean carouselRunning = false;
    /**
     * carouselHandler turns the carousel every 5 seconds, and refreshHandler reloads the ads every
     * 5 minutes. Both are created in showCarousel only when there is more than one ad.
     */
    private Handler carouselHandler, refreshHandler;
    private Runnable carouselRunnable, refreshRunnable;

    //store
    private RequestParams requestParams = new RequestParams();
    /**
     * Replaced by a new adapter whenever a store reply arrives with storeOffset at 0. Otherwise it
     * is only notified of rows added to the end.
     */
    private StoreAdapter storeAdapter;
    /**
     * Set to false when a store request returns an empty array, outside a new search. While it is
     * false, the scroll listener stops asking for further pages.
     */
    private boolean canLoadMore = true;
    /**
     * The "from" index of the next page request. The scroll listener raises it by 10, and
     * resetStores sets it back to 0. A search reply that has rows also sets it to 0, which makes
     * onPostExecute build a fresh adapter.
     */
    private int storeOffset = 0;
    /**
     * Index of the last row the adapter knows about. onPostExecute uses it to say where new rows
     * were inserted, for example 9 after the first page of ten.
     */
    private int storeIndex = 0;
    /**
     * The same list object is handed to StoreAdapter, so adding to or clearing it here changes
     * what the adapter shows. It must be followed by a notify call.
     */
    private ArrayList<Store> stores = new ArrayList<>();
    private String searchText = "";
    /**
     * isSearching marks that the list shows search results. searchRequested marks that a new query
     * was just sent and that its first non-empty reply should replace the list rather than add to
     * it.
     */
    private boolean isSearching = false, searchRequested = false;

    /**
     * Set by the constructor and cleared in onDestroy; getInstance reads it so other code can
     * reach the live home fragment.
     */
    private static Fragment instance;

    private User user;
    private BroadcastReceiver receiver;
    /**
     * The sAction values sent to the server by the category, store and carousel tasks.
     */
    private String categoryAction = "category";
    private String storesAction = "getNearbyStores";
    private String carouselAction = "getCarouselAds";

    private TextView titleView, moreText;
    private EditText searchEdit;
    private ImageButton rightButton;
    private AppBarLayout appBarLayout;
    private ConstraintLayout essentialLayout, categoryLayout;
    private SwipeRefreshLayout refreshLayout;
    private ViewPager advertisementPager, essentialPager, categoryPager;
    private CirclePageIndicator advertisementIndicator, categoryIndicator;
    private RecyclerView storeList;
    /**
     * hasLocationPermission gates every FusedLocationProviderClient call here. usingLocation
     * becomes true once a store request has been built from a real fix, and loadStoresIfNeeded
     * uses it to reload with coordinates only once.
     */
    private boolean hasLocationPermission = false, usingLocation = false;

    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    private Location lastLocation;
    private LocationRequest locationRequest;
    private boolean storeTaskDone;

    /**
     * Records each new instance in the static field so getInstance returns the most recently
     * created one.
     */
    public HomeCollapsingFragment() {
        instance = this;
    }

    /**
     * Reads the session user and settings through the application context. The "fragment_from"
     * argument is read and the bundle is only logged.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        user = sessionManager.getUser(false);
        settingsManager = new SettingsManager(getActivity().getApplicationContext());
        Bundle bundle = getArguments();
        if (bundle != null) {
            String fragmentFrom = bundle.getString("fragment_from");
            Log.d(TAG, "bundle: " + bundle);
        }
    }

    /**
     * The order matters. The receiver is registered first, views must be bound before any method
     * touches them, and setupLocation may request permission or start updates at once. The default
     * carousel is shown before the remote ads are fetched, so the pager is never empty while the
     * request runs. loadCategories also leads to the first store load, through the category task's
     * onPostExecute.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        registerReceiver();
        View view = inflater.inflate(R.layout.fragment_home_collapsing, container, false);
        bindViews(view);
        setupToolbar();
        setListeners();
        setupLocation();
        setIndicatorRadius();
        loadDefaultCarousel();
        loadCarouselAds();
        loadCategories();
        // After a language change, asks the main activity once to reload its settings, then clears
        // the flag so this does not repeat on the next view creation.
        if (settingsManager.isLanguageUpdated()) {
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.ixririx.imerchant.main_activity.load_settings"));
            settingsManager.setLanguageUpdated(false);
        }
        return view;
    }

    /**
     * Unregisters the local broadcast receiver and stops the 5-minute ad refresh loop. The static
     * instance is cleared so getInstance no longer returns this fragment.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "destroy");
        super.onDestroy();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
        // The refresh loop reposts itself, so it keeps running until its callbacks are removed
        // here.
        refreshHandler.removeCallbacks(refreshRunnable);
        instance = null;
    }

    /**
     * Stops location updates and the carousel loop while the fragment is paused, and detaches the
     * app bar listener. onResume reverses each of these steps.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "pause");
        super.onPause();
        // Tells onResume to ask for a new location fix, since updates stop on the next line.
        reloadOnResume = true;
        removeLocationUpdates();
        if (carouselHandler != null && carouselRunnable != null) {
            carouselHandler.removeCallbacks(carouselRunnable);
            carouselRunning = false;
        }
        appBarLayout.removeOnOffsetChangedListener(this);
    }

    /**
     * Request code 1 is the one used by checkLocationPermission. The flag is cleared first, so any
     * result other than a granted first permission leaves it false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        hasLocationPermission = false;
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission granted
                hasLocationPermission = true;
            }
        }
        // Called whatever the outcome; requestLocationUpdates does nothing unless the permission
        // flag is set.
        requestLocationUpdates();
    }

    /**
     * Set in onPause and consumed in onResume, so location is only re-requested after an actual
     * pause.
     */
    private boolean reloadOnResume = false;

    /**
     * Restarts the carousel loop if it was stopped and there are at least two ads to rotate
     * through. It also reattaches the app bar listener and, after a pause, asks for location
     * again.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "resume");
        super.onResume();
        // With one ad or none there is nothing to advance to, so no loop is started.
        if (carouselHandler != null && carouselRunnable != null && carouselAds.size() > 1
                && !carouselRunning) {
            carouselHandler.postDelayed(carouselRunnable, 5000);
            carouselRunning = true;
        }
        appBarLayout.addOnOffsetChangedListener(this);
        if (reloadOnResume) {
            requestLocationUpdates();
            reloadOnResume = false;
        }
    }

    /**
     * Builds the fused location request and its callback, then starts updates. If permission is
     * not yet granted, checkLocationPermission asks for it, and onRequestPermissionsResult starts
     * the updates instead.
     */
    private void setupLocation() {
        checkLocationPermission();
        locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        locationRequest = new LocationRequest();
        // Updates are asked for every 10 seconds, at most every 5 seconds, with high accuracy. The
        // callback takes the first batch and then stops updates, so in practice this is used as a
        // one-shot fix.
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    // Only the last location in the batch is kept, since each pass overwrites
                    // lastLocation.
                    for (Location location : locationResult.getLocations()) {
                        lastLocation = location;
                    }
                    // Updates stop after the first result. The country check and the store reload
                    // both run with the new fix.
                    removeLocationUpdates();
                    updateUsefulApps();
                    loadStoresIfNeeded();
                } else {
                    // With no result, the client's last known location is asked for instead, and
                    // it follows the same path.
                    fetchLastLocation();
                }
            }
        };
        requestLocationUpdates();
    }

    /**
     * Listens for three local actions sent to the home screen: back pressed, rebuild the toolbar,
     * and recheck the useful-apps tile. Actions are compared without regard to case.
     */
    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "received: " + intent.getAction());
                if (intent.getAction().equalsIgnoreCase("com.ixririx.imerchant.home.on_back_pressed")) {
                    handleBackPressed();
                } else if (intent.getAction().equalsIgnoreCase("com.ixririx.imerchant.home.set_toolbar")) {
                    setupToolbar();
                } else if (intent.getAction().equalsIgnoreCase("com.ixririx.imerchant.home.check_useful_app")) {
                    updateUsefulApps();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, BroadcastUtils.createHomeFilter());
    }

    /**
     * When the list is scrolled away from the top, back scrolls to the first row and expands the
     * header instead of leaving. Only when the first row is already visible, or there is no layout
     * manager, is the back press passed to ClickUtils.exitOnDoubleBack. Any exception is logged
     * and swallowed.
     */
    private void handleBackPressed() {
        try {
            LinearLayoutManager layoutManager = (LinearLayoutManager) storeList.getLayoutManager();
            if (layoutManager != null) {
                if (layoutManager.findFirstVisibleItemPosition() != 0) {
                    // The smooth scroller snaps its target to the top edge, so row 0 ends at the
                    // start of the list and not just somewhere on screen.
                    RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                        @Override
                        protected int getVerticalSnapPreference() {
                            // snap to start
                            return SNAP_TO_START;
                        }
                    };

                    smoothScroller.setTargetPosition(0);
                    layoutManager.startSmoothScroll(smoothScroller);
                    appBarLayout.setExpanded(true);
                    // With more than ten stores loaded, the extra pages are dropped. The list is
                    // reset and the search cleared, so storeOffset is 0 and the new reply builds a
                    // fresh adapter with only the first page.
                    if (stores.size() > 10) {
                        resetStores();
                        clearSearch();
                        new getNearbyStoresTask(true, isSearching, searchText, storeOffset).execute();
                    }
                } else {
                    ClickUtils.exitOnDoubleBack(getActivity());
                }
            } else {
                ClickUtils.exitOnDoubleBack(getActivity());
            }
        } catch (Exception ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    /**
     * Clears the query and search mode and empties the search box, so the next store request is an
     * ordinary nearby request.
     */
    private void clearSearch() {
        searchText = "";
        isSearching = false;
        searchEdit.setText(null);
    }

    /**
     * Returns paging to the first page and detaches the adapter, so the list shows nothing until
     * the next reply builds a new adapter at offset 0.
     */
    private void resetStores() {
        storeOffset = 0;
        storeIndex = 0;
        stores.clear();
        storeList.setAdapter(null);
    }

    /**
     * Wires pull-to-refresh, paging on scroll, the page trackers for the three pagers, and the
     * "more" link that turns the essentials pager.
     */
    private void setListeners() {
        // A refresh clears the list and search and reloads categories and ads. The stores come
        // back through getCategoryTask.onPostExecute, which starts a store request if none is
        // running. The spinner is switched off at once, since the tasks show their own loading
        // dialog.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                resetStores();
                clearSearch();
                loadCategories();
                loadCarouselAds();
                refreshLayout.setRefreshing(false);
                ClickUtils.disableRefreshTemporarily(refreshLayout);
            }
        });

        storeList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any scroll of the list closes the soft keyboard left open by the search box.
                CommonUtilities.hideKeyboard(getActivity(), storeList);
                try {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) storeList.getLayoutManager();
                    if (linearLayoutManager != null) {
                        // load more rows
                        int lastVisible = linearLayoutManager.findLastVisibleItemPosition();
                        // Pages hold ten stores, so a count that is not a multiple of 10 means the
                        // last page came back short. For example, 20 stores with row 19 visible
                        // asks for offset 10 more; 23 stores asks for nothing.
                        boolean loadMore = stores.size() % 10 == 0;
                        // All four must hold: the count is a full multiple of 10, the last reply
                        // was not empty, no store request is running, and the final row is on
                        // screen.
                        if (loadMore && canLoadMore && !isLoadingStores && lastVisible == stores.size() - 1) {
                            // The new offset is stored before the request is built, and the task
                            // copies it in its constructor.
                            storeOffset += 10;
                            new getNearbyStoresTask(true, isSearching, searchText, storeOffset).execute();
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "exception", ex);
                }
            }
        });

        advertisementPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The page trackers are fields so each listener and onOffsetChanged can check all
                // three pagers and the app bar together.
                carouselPage = position;
                // Refresh stays enabled only with the app bar fully expanded, the two category
                // pagers on their first page, and the carousel on page 0 or 2. Otherwise a
                // downward swipe on a pager would trigger a reload.
                refreshLayout.setEnabled((position == 0 || position == 2)
                        && essentialPage == 0 && categoryPage == 0 && appBarOffset == 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        essentialPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Same rule as the carousel listener, with the essentials pager's own position in
                // place.
                essentialPage = position;
                refreshLayout.setEnabled(position == 0 && carouselPage == 0 && categoryPage == 0 && appBarOffset == 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        categoryPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Same rule again for the category pager.
                categoryPage = position;
                refreshLayout.setEnabled(position == 0 && carouselPage == 0 && essentialPage == 0 && appBarOffset == 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Each tap moves the essentials pager one page on, wrapping from the last page
                    // back to page 0. Before setupEssentialPager has run, essentialAdapter is null
                    // and the exception is only logged.
                    if (essentialPager.getCurrentItem() == (essentialAdapter.getCount() - 1)) {
                        essentialPager.setCurrentItem(0, true);
                    } else {
                        essentialPager.setCurrentItem(essentialPager.getCurrentItem() + 1, true);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "exception", ex);
                }
            }
        });
    }

    /**
     * Sets up the activity's shared toolbar for this screen: the search box in place of the title,
     * and a location button on the right. It is called again when the set_toolbar broadcast
     * arrives, so it rebinds every listener each time.
     */
    private void setupToolbar() {
        try {
            titleView.setText(null);
            titleView.setVisibility(View.GONE);
            searchEdit.setVisibility(View.VISIBLE);
            searchEdit.setText(null);
            searchEdit.setHint(getResources().getString(R.string.txt_search_i_merchants));
            searchEdit.clearFocus();
            rightButton.setBackgroundResource(R.drawable.ic_location_white);
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the map screen with the currently loaded stores. This fragment is
                    // hidden and kept on the back stack rather than replaced, so its list and
                    // scroll position survive the return.
                    if (!ClickUtils.isFastClick(1000)) {
                        Fragment fragment = new NearbyStoreMapFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("fragment_from", TAG);
                        bundle.putSerializable("stores", stores);
                        fragment.setArguments(bundle);
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.frame_container, fragment);
                        transaction.hide(HomeCollapsingFragment.this);
                        transaction.addToBackStack(TAG);
                        transaction.commit();
                    }
                }
            });
            searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The IME search key and a tap on the box's right drawable both start the same
                    // search. The query is trimmed, and an empty query is sent as "".
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        searchText = searchEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(searchText)) {
                            searchText = "";
                        }
                        isSearching = true;
                        searchRequested = true;
                        // A search always starts at offset 0. searchRequested makes the reply
                        // replace the list when it has rows, and isSearching makes it show the
                        // no-results dialog when it has none.
                        new getNearbyStoresTask(true, isSearching, searchText, 0).execute();
                        CommonUtilities.hideKeyboard(getActivity(), v);
                        searchEdit.clearFocus();
                        return true;
                    }
                    return false;
                }
            });
            searchEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Index 2 of getCompoundDrawables is the right-hand drawable. A touch
                        // released within that drawable's width from the box's right edge counts
                        // as a tap on it. Touches elsewhere return false, so normal editing still
                        // works.
                        if (event.getRawX() >= (searchEdit.getRight() - searchEdit.getCompoundDrawables()[2].getBounds().width())) {
                            // your action for drawable click event
                            searchText = searchEdit.getText().toString().trim();
                            if (TextUtils.isEmpty(searchText)) {
                                searchText = "";
                            }
                            isSearching = true;
                            searchRequested = true;
                            new getNearbyStoresTask(true, isSearching, searchText, 0).execute();
                            CommonUtilities.hideKeyboard(getActivity(), v);
                            searchEdit.clearFocus();
                            return true;
                        }
                    }
                    return false;
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    /**
     * Converts 4 dp to pixels for the carousel dots; at density 3.0 the radius is 12 px.
     */
    private void setIndicatorRadius() {
        float density = getResources().getDisplayMetrics().density;
        advertisementIndicator.setRadius(4 * density);
    }

    /**
     * Splits categories into pages of at most four for the category pager. The last item closes
     * off whatever page is open. If that page already holds four, it is flushed and the last item
     * gets a page of its own. Worked through: 9 categories give pages of 4, 4 and 1; 4 give one
     * page of 4; an empty list gives no pages.
     */
    private void setupCategoryPager() {
        ArrayList<ArrayList<Category>> bigCategoryList = new ArrayList<>();
        ArrayList<Category> categoryList = new ArrayList<>();
        int itemsOnPage = 0;
        for (int i = 0; i < categories.size(); i++) {
            // The last item is special: nothing follows to trigger the flush, so it is done here.
            if (i == categories.size() - 1) {
                if (categoryList.size() == 4) {
                    ArrayList<Category> tempCList = new ArrayList<>();
                    tempCList.addAll(categoryList);
                    bigCategoryList.add(tempCList);
                    categoryList.clear();
                    categoryList.add(categories.get(i));
                    itemsOnPage++;
                    ArrayList<Category> lastPage = new ArrayList<>();
                    lastPage.addAll(categoryList);
                    bigCategoryList.add(lastPage);
                } else {
                    categoryList.add(categories.get(i));
                    itemsOnPage++;
                    ArrayList<Category> tempCList = new ArrayList<>();
                    tempCList.addAll(categoryList);
                    bigCategoryList.add(tempCList);
                }
            } else {
                // A full page is only flushed when the next item arrives; that item then starts
                // the new page with a count of 1.
                if (itemsOnPage < 4) {
                    categoryList.add(categories.get(i));
                    itemsOnPage++;
                } else {
                    ArrayList<Category> tempCList = new ArrayList<>();
                    tempCList.addAll(categoryList);
                    bigCategoryList.add(tempCList);
                    categoryList.clear();
                    categoryList.add(categories.get(i));
                    itemsOnPage = 1;
                }
            }
        }
        Log.d(TAG, "big category list: " + bigCategoryList);
        categoryAdapter = new CategoryAdapter(getContext(), bigCategoryList);
        categoryPager.setAdapter(categoryAdapter);
        categoryIndicator.setViewPager(categoryPager);
        // The indicator is bound before notifyDataSetChanged() is called on the new adapter, and the radius is set
        // afterwards, as in showCarousel.
        categoryAdapter.notifyDataSetChanged();
        float density = getResources().getDisplayMetrics().density;
        categoryIndicator.setRadius(4 * density);
        categoryIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Three built-in images are shown until remote ads arrive, and again whenever the ad request
     * returns none.
     */
    private void loadDefaultCarousel() {
        ArrayList<CarouselAd> tempAds = new ArrayList<>();
        tempAds.add(new CarouselAd(R.drawable.carousel1));
        tempAds.add(new CarouselAd(R.drawable.carousel2));
        tempAds.add(new CarouselAd(R.drawable.carousel3));
        showCarousel(tempAds);
    }

    /**
     * Same chunking as setupCategoryPager but with three items per page: 7 essentials give pages
     * of 3, 3 and 1. No indicator is bound for this pager; the "more" link turns it instead.
     */
    private void setupEssentialPager() {
        ArrayList<ArrayList<Category>> bigEssentialList = new ArrayList<>();
        ArrayList<Category> essentialList = new ArrayList<>();
        int itemsOnPage = 0;
        for (int i = 0; i < essentialCategories.size(); i++) {
            if (i == essentialCategories.size() - 1) {
                if (essentialList.size() == 3) {
                    ArrayList<Category> tempEList = new ArrayList<>();
                    tempEList.addAll(essentialList);
                    bigEssentialList.add(tempEList);
                    essentialList.clear();
                    essentialList.add(essentialCategories.get(i));
                    itemsOnPage++;
                    ArrayList<Category> lastPage = new ArrayList<>();
                    lastPage.addAll(essentialList);
                    bigEssentialList.add(lastPage);
                } else {
                    essentialList.add(essentialCategories.get(i));
                    itemsOnPage++;
                    ArrayList<Category> tempEList = new ArrayList<>();
                    tempEList.addAll(essentialList);
                    bigEssentialList.add(tempEList);
                }
            } else {
                if (itemsOnPage < 3) {
                    essentialList.add(essentialCategories.get(i));
                    itemsOnPage++;
                } else {
                    ArrayList<Category> tempEList = new ArrayList<>();
                    tempEList.addAll(essentialList);
                    bigEssentialList.add(tempEList);
                    essentialList.clear();
                    essentialList.add(essentialCategories.get(i));
                    itemsOnPage = 1;
                }
            }
        }
        Log.d(TAG, "big neighbourhood essential list: " + bigEssentialList);
        essentialAdapter = new NeighbourhoodEssentialAdapter(getContext(), bigEssentialList);
        essentialPager.setAdapter(essentialAdapter);
    }

    /**
     * Starts updates only when permission is held. Updates are delivered to locationCallback; the
     * null looper argument makes the client use the calling thread's looper.
     */
    @SuppressWarnings({"MissingPermission"})
    private void requestLocationUpdates() {
        try {
            if (hasLocationPermission) {
                locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            }
        } catch (SecurityException ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    /**
     * Detaches locationCallback; called after the first fix and in onPause.
     */
    private void removeLocationUpdates() {
        locationClient.removeLocationUpdates(locationCallback);
    }

    @SuppressWarnings({"MissingPermission"})
    private void fetchLastLocation() {
        try {
            if (hasLocationPermission) {
                locationClient.getLastLocation().addOnCompleteListener(getActivity(), new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful()) {
                            lastLocation = task.getResult();
                            updateUsefulApps();
                            loadStoresIfNeeded();
                        }
                    }
                });
            }
        } catch (SecurityException ex) {
            Log.e("Exception: %s", ex.getMessage());
        }
    }

    /**
     * Sets the flag when fine location is already granted. Otherwise it asks with request code 1,
     * and the flag stays false until onRequestPermissionsResult.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            hasLocationPermission = true;
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    /**
     * Set in onPreExecute and cleared in onPostExecute of each store task. It blocks paging on
     * scroll and duplicate starts from loadStoresIfNeeded and getCategoryTask.
     */
    private boolean isLoadingStores = false;

    /**
     * Reloads the list with real coordinates once a fix exists, provided no request built from a
     * fix has run and none is in flight. If a request is running when the fix lands, the call is
     * repeated from that request's onPostExecute, so the reload is delayed and not lost.
     */
    private void loadStoresIfNeeded() {
        if (!usingLocation && !isLoadingStores && lastLocation != null) {
            resetStores();
            clearSearch();
            new getNearbyStoresTask(false, isSearching, searchText, storeOffset).execute();
        }
    }

    /**
     * Skips the request when there is no network; the current carousel stays as it is.
     */
    private void loadCarouselAds() {
        if (NetworkUtils.isNetworkAvailable(getActivity(), false, false)) {
            new getCarouselAdsTask().execute();
        }
    }

    /**
     * The category request is also what triggers a store load, so with no network neither is
     * fetched.
     */
    private void loadCategories() {
        if (NetworkUtils.isNetworkAvailable(getActivity(), true, false)) {
            new getCategoryTask().execute();
        }
    }

    /**
     * Returns the most recently constructed instance, or null after it has been destroyed.
     */
    public static Fragment getInstance() {
        return instance;
    }

    /**
     * Shows or hides the synthetic "ua101" useful-apps tile depending on the country of the
     * current fix, then rebuilds the category pager. It does nothing until categories have been
     * loaded. If the country cannot be determined, the previous usefulAppResult is used.
     */
    private void updateUsefulApps() {
        if (categories != null) {
            try {
                String uaName = getResources().getString(R.string.txt_useful_apps);
                boolean ua101Available = false;
                int uaPos = 0;
                // Finds where an existing "ua101" tile sits, so it can be removed by position.
                for (int i = 0; i < categories.size(); i++) {
                    if (categories.get(i).getCategoryId().equalsIgnoreCase("ua101")) {
                        ua101Available = true;
                        uaPos = i;
                        break;
                    }
                }
                if (lastLocation != null) {
                    // Reverse-geocodes to a single address and takes its country name. The
                    // Locale.ENGLISH locale gives that name in English regardless of the app
                    // language.
                    Geocoder geocoder = new Geocoder(getActivity(), Locale.ENGLISH);
                    try {
                        List<Address> addresses = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
                        String country = addresses.get(0).getCountryName();
                        Log.d(TAG, "country: " + country);
                        UsefulAppUtils usefulAppUtils = new UsefulAppUtils();
                        usefulAppResult = usefulAppUtils.checkCountry(country);
                    } catch (IOException | IllegalStateException ex) {
                        Log.e(TAG, "exception", ex);
                    }
                }
                // When a result exists, the tile is added once or removed once, so repeated calls
                // do not duplicate it.
                if (usefulAppResult.getFound()) {
                    if (!ua101Available) {
                        Category category = new Category();
                        category.setName(uaName);
                        category.setCategoryId("ua101");
                        // Putting the tile at index 0 places it in the first slot of page 0. There
                        // the category adapter's first case loads the local useful-app icon for
                        // it.
                        categories.add(0, category);
                    }
                } else {
                    if (ua101Available) {
                        categories.remove(uaPos);
                    }
                }

                setupCategoryPager();
            } catch (Exception ex) {
                Log.e(TAG, "exception", ex);
                setupCategoryPager();
            }
        }
    }

    /**
     * verticalOffset is 0 only when the header is fully expanded. Refresh is enabled only then,
     * and only with the pagers on the same pages allowed by their listeners.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        appBarOffset = verticalOffset;
        refreshLayout.setEnabled(verticalOffset == 0
                && (carouselPage == 0 || carouselPage == 2) && essentialPage == 0 && categoryPage == 0);
    }

    /**
     * The title, search box and right button come from the activity's toolbar, not from this
     * fragment's layout. This is why setupToolbar can change them and the set_toolbar broadcast
     * can reset them.
     */
    private void bindViews(View view) {
        titleView = (TextView) getActivity().findViewById(R.id.tv_title);
        moreText = (TextView) view.findViewById(R.id.tv_more);
        searchEdit = (EditText) getActivity().findViewById(R.id.edt_search);
        rightButton = (ImageButton) getActivity().findViewById(R.id.ib_right);
        appBarLayout = (AppBarLayout) view.findViewById(R.id.appBarLayout);
        essentialLayout = (ConstraintLayout) view.findViewById(R.id.cl_neighbourhood_essential);
        categoryLayout = (ConstraintLayout) view.findViewById(R.id.cl_category);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        advertisementPager = (ViewPager) view.findViewById(R.id.vp_advertisement);
        essentialPager = (ViewPager) view.findViewById(R.id.vp_neighbourhood_essential);
        categoryPager = (ViewPager) view.findViewById(R.id.vp_category);
        advertisementIndicator = (CirclePageIndicator) view.findViewById(R.id.cpi_advertisement);
        categoryIndicator = (CirclePageIndicator) view.findViewById(R.id.cpi_category);
        storeList = (RecyclerView) view.findViewById(R.id.rv_stores);

        // Keeps up to ten off-screen store rows bound, so scrolling back over them skips
        // rebinding.
        storeList.setItemViewCacheSize(10);
        storeList.setDrawingCacheEnabled(true);
        storeList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
    }

    /**
     * Binds Store objects to cards with a cover image, a logo placed on a circle around it, a
     * rating, distance and a featured badge. Tapping a card opens the store's details screen.
     */
    private class StoreAdapter extends RecyclerView.Adapter<StoreAdapter.ViewHolder> {

        private Context context;
        private ArrayList<Store> stores;

        public StoreAdapter(Context context, ArrayList<Store> stores) {
            this.context = context;
            this.stores = stores;
        }

        @Override
        public int getItemCount() {
            return stores.size();
        }

        /**
         * Resets every field of a recycled card, so a card reused for another store never briefly
         * shows the old store's images, text or badge.
         */
        @Override
        public void onViewRecycled(@NonNull HomeCollapsingFragment.StoreAdapter.ViewHolder holder) {
            super.onViewRecycled(holder);
            Log.d(TAG, "recycled: " + holder.nameText.getText().toString());
            holder.coverImage.setImageBitmap(null);
            holder.logoImage.setImageResource(R.drawable.ic_store);
            holder.nameText.setText(null);
            holder.addressText.setText(null);
            holder.ratingBar.setRating(0);
            holder.distanceText.setText(null);
            holder.featuredBadge.setVisibility(View.GONE);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_store, parent, false);
            return new ViewHolder(itemView);
        }

        /**
         * Logo and rating positions depend on the measured card size. The first bind of a holder
         * posts the work until after layout, when heights are real. Later binds reuse the cached
         * offsets and sizes at once.
         */
        @Override
        public void onBindViewHolder(@NonNull final HomeCollapsingFragment.StoreAdapter.ViewHolder holder, int position) {
            final Store store = stores.get(position);

            // The fast path needs this holder to have been laid out once and all three offsets
            // measured. A new holder always takes the posted path, even when the offsets are
            // already cached.
            if (holder.layoutApplied && coverOffsetX != 0 && coverOffsetY != 0 && logoOffset != 0) {
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(holder.root);
                constraintSet.constrainCircle(holder.logoImage.getId(), holder.coverImage.getId(), coverOffsetX, biasAngle);
                constraintSet.applyTo(holder.root);

                ConstraintSet ratingConstraintSet = new ConstraintSet();
                ratingConstraintSet.clone(holder.root);
                ratingConstraintSet.constrainCircle(holder.ratingBar.getId(), holder.logoImage.getId(), logoOffset, 180.0F);
                ratingConstraintSet.applyTo(holder.root);

                // Images are loaded at the cached reduced size, skipping Glide's memory cache,
                // with placeholders that show until the download completes.
                GlideApp.with(context).load(store.getThumbnailUrl())
                        .placeholder(R.drawable.storebannerbw).skipMemoryCache(true)
                        .override(bannerWidth, bannerHeight)
                        .into(holder.coverImage);

                GlideApp.with(context).load(store.getLogoUrl())
                        .placeholder(R.drawable.ic_store)
                        .skipMemoryCache(true)
                        .override(logoWidth, logoHeight)
                        .into(holder.logoImage);

                holder.layoutApplied = true;
            } else {
                // Runs after the cover image has been measured. Each cached size is computed only
                // while still 0, so the first card measured sets the values used for every later
                // card.
                holder.coverImage.post(new Runnable() {
                    @Override
                    public void run() {
                        // The logo's circle radius is half the cover height divided by cos 49°,
                        // and coverOffsetY is half the height times tan 49°. For a 200 px cover
                        // that gives 200 / 0.656 / 2 = 152 px and 200 × 1.150 / 2 = 115 px.
                        if (coverOffsetX == 0) {
                            // Height / cos(angle) / 2
                            coverOffsetX = (int) (((holder.coverImage.getHeight() / Math.cos(angleRadians)) / 2));
                        }
                        if (coverOffsetY == 0) {
                            // Height * tan(angle) / 2
                            coverOffsetY = (int) ((holder.coverImage.getHeight() * (Math.tan(angleRadians))) / 2);
                        }
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(holder.root);
                        constraintSet.constrainCircle(holder.logoImage.getId(), holder.coverImage.getId(), coverOffsetX, biasAngle);
                        constraintSet.applyTo(holder.root);

                        // The rating bar sits straight below the logo (angle 180) at half their
                        // combined heights. For an 80 px logo and a 20 px bar, the radius is 50
                        // px.
                        if (logoOffset == 0) {
                            logoOffset = (holder.logoImage.getHeight() + holder.ratingBar.getHeight()) / 2;
                        }
                        ConstraintSet ratingConstraintSet = new ConstraintSet();
                        ratingConstraintSet.clone(holder.root);
                        ratingConstraintSet.constrainCircle(holder.ratingBar.getId(), holder.logoImage.getId(), logoOffset, 180.0F);
                        ratingConstraintSet.applyTo(holder.root);

                        // The logo and rating bar become visible only after they have been
                        // constrained.
                        holder.logoImage.setVisibility(View.VISIBLE);
                        holder.ratingBar.setVisibility(View.VISIBLE);

                        Log.d(TAG, "\nstore: " + store.getName());
                        // Images are requested at 60% of the measured view size: a 1080 × 400 px
                        // cover asks for 648 × 240.
                        if (bannerWidth == 0) {
                            bannerWidth = (int) (holder.coverImage.getWidth() * 0.6);
                        }
                        if (bannerHeight == 0) {
                            bannerHeight = (int) (holder.coverImage.getHeight() * 0.6);
                        }
                        if (logoWidth == 0) {
                            logoWidth = (int) (holder.logoImage.getWidth() * 0.6);
                        }
                        if (logoHeight == 0) {
                            logoHeight = (int) (holder.logoImage.getHeight() * 0.6);
                        }
                        GlideApp.with(context).load(store.getThumbnailUrl())
                                .placeholder(R.drawable.storebannerbw).skipMemoryCache(true)
                                .override(bannerWidth, bannerHeight)
                                .into(holder.coverImage);

                        GlideApp.with(context).load(store.getLogoUrl())
                                .placeholder(R.drawable.ic_store)
                                .skipMemoryCache(true)
                                .override(logoWidth, logoHeight)
                                .into(holder.logoImage);

                        holder.layoutApplied = true;
                    }
                });
            }
            holder.nameText.setText(store.getName());
            holder.addressText.setText(store.getAddress());
            // The "[distance]" placeholder in the localized string is replaced with the store's
            // raw distance value.
            holder.distanceText.setText(getResources().getString(R.string.txt_distance_km)
                    .replace("[distance]", store.getDistance()));

            if (store.isFeatured()) {
                holder.featuredBadge.setVisibility(View.VISIBLE);
            } else {
                holder.featuredBadge.setVisibility(View.GONE);
            }

            // Overall comes as a string; a value that cannot be parsed leaves the rating as it was
            // and is only logged.
            try {
                holder.ratingBar.setRating(Float.parseFloat(store.getOverall()));
            } catch (Exception ex) {
                Log.e(TAG, "exception", ex);
            }

            // Passes the IDs, distance and rating to the details screen, and hides this fragment
            // instead of removing it, so the list is intact when the user comes back.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ClickUtils.isFastClick(1000)) {
                        Fragment fragment = new StoreDetailsFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("fragment_from", TAG);
                        bundle.putString("store_id", store.getStoreId());
                        bundle.putString("branch_id", store.getBranchId());
                        bundle.putString("distance", store.getDistance());
                        bundle.putString("rating", store.getOverall());
                        fragment.setArguments(bundle);
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.frame_container, fragment);
                        transaction.hide(HomeCollapsingFragment.this);
                        transaction.addToBackStack(TAG);
                        transaction.commit();
                    }
                }
            });
        }

        /**
         * Holds the card's views. The layouts looked up here without being stored are not used
         * after lookup.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            /**
             * Becomes true after the first posted layout pass for this holder, which lets later
             * binds take the fast path.
             */
            private boolean layoutApplied = false;
            private ConstraintLayout root;
            private ImageView coverImage;
            private ImageView logoImage;
            private ImageView featuredBadge;
            private RatingBar ratingBar;
            private TextView nameText, addressText, distanceText;

            public ViewHolder(View itemView) {
                super(itemView);
                root = (ConstraintLayout) itemView.findViewById(R.id.cl_parent);
                ConstraintLayout clInfo = (ConstraintLayout) itemView.findViewById(R.id.cl_info);
                coverImage = (ImageView) itemView.findViewById(R.id.iv_cover_photo);
                logoImage = (ImageView) itemView.findViewById(R.id.iv_store_logo);
                featuredBadge = (ImageView) itemView.findViewById(R.id.iv_featured);
                ratingBar = (RatingBar) itemView.findViewById(R.id.rb_store);
                LinearLayout storeInfoLayout = (LinearLayout) itemView.findViewById(R.id.ll_store_info);
                LinearLayout otherInfoLayout = (LinearLayout) itemView.findViewById(R.id.ll_other_info);
                nameText = (TextView) itemView.findViewById(R.id.tv_store_name);
                addressText = (TextView) itemView.findViewById(R.id.tv_store_address);
                distanceText = (TextView) itemView.findViewById(R.id.tv_distance);
            }
        }
    }

    /**
     * Fetches one page of nearby stores, up to ten rows from a given offset, optionally filtered
     * by a search term. Rows are parsed off the main thread into loadedStores, and onPostExecute
     * merges them into the shared list and updates the adapter.
     */
    private class getNearbyStoresTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService(getActivity());
        private final String action = storesAction;
        private final boolean showProgress, isSearch;
        private final String search, distance, offset;
        private final String latitude, longitude;
        private final ArrayList<Store> loadedStores = new ArrayList<>();
        private boolean replaceStores;

        /**
         * Runs on the thread that creates the task, so the radius, offset and coordinates are
         * fixed at that moment. A request built from a real fix marks usingLocation, which stops
         * loadStoresIfNeeded from issuing it again.
         */
        getNearbyStoresTask(boolean showProgress, boolean isSearch, String search, int offset) {
            this.showProgress = showProgress;
            this.isSearch = isSearch;
            this.search = search;
            distance = settingsManager.getRadius();
            this.offset = String.valueOf(offset);
            if (lastLocation != null) {
                latitude = String.valueOf(lastLocation.getLatitude());
                longitude = String.valueOf(lastLocation.getLongitude());
                usingLocation = true;
            } else {
                latitude = String.valueOf(defaultLatLng.latitude);
                longitude = String.valueOf(defaultLatLng.longitude);
            }
        }

        /**
         * Builds the request from scratch each time and posts it to the nearby-store endpoint. On
         * success, each row of "data" becomes a Store. Setting the shared list aside here and
         * merging it in onPostExecute keeps the adapter's list untouched off the main thread.
         */
        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("from", offset);
            // "from" is the offset and "to" is always 10, the page size the scroll listener's
            // multiple-of-10 check depends on.
            requestParams.addParam("to", String.valueOf(10));
            requestParams.addParam("lat", latitude);
            requestParams.addParam("long", longitude);
            requestParams.addParam("sDistance", distance);
            requestParams.addParam("search", search);
            // make a hit to the server
            response = webService.fetchEndpoint("/rest/nearbystore.php", requestParams);
            // A reply with no "success" entry makes get return null, and the toString call throws;
            // doInBackground does not catch that.
            storesSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (storesSuccess) {
                try {
                    jsonData = new JSONArray(response.get("data").toString());
                    if (jsonData.length() > 0) {
                        // The first non-empty reply to a new search replaces the list. Resetting
                        // storeOffset to 0 here makes onPostExecute build a new adapter rather
                        // than add rows to the old one.
                        if (searchRequested) {
                            replaceStores = true;
                            storeOffset = 0;
                            storeIndex = 0;
                            searchRequested = false;
                        }
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject jObj = jsonData.getJSONObject(i);
                            // storing each json item in variable
                            Store store = new Store(jObj);
                            loadedStores.add(store);
                        }
                        canLoadMore = true;
                    } else {
                        // An empty page stops further paging, except for the first reply to a new
                        // search: that case leaves canLoadMore as it was and is reported through
                        // the no-results dialog instead.
                        if (!isSearch || !searchRequested) {
                            canLoadMore = false;
                        }
                    }
                } catch (JSONException ex) {
                    Log.e(TAG, "exception", ex);
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * The flag is set before the request runs, so a scroll or location callback in the
         * meantime cannot start a second request.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoadingStores = true;
            if (showProgress) {
                CommonUtilities.showLoading(getActivity());
            }
        }

        /**
         * Clears the loading flag before anything else. Even when the fragment is no longer
         * attached, the next request is allowed to start and the loading dialog is dismissed.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            storeTaskDone = true;
            isLoadingStores = false;
            // The stores fetched in the background join the adapter's list here, on the main
            // thread, so no layout pass sees the list change before the adapter is told.
            if (replaceStores) {
                stores.clear();
            }
            stores.addAll(loadedStores);
            if (isAdded()) {
                try {
                    if (storesSuccess && loadedStores.size() > 0) {
                        // Offset 0 means a first page, a reset or a new search. The list gets a
                        // new layout manager, an empty recycled-view pool and a new adapter over
                        // the same stores list.
                        if (storeOffset == 0) {
                            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                            storeList.setLayoutManager(linearLayoutManager);
                            storeList.getRecycledViewPool().clear();
                            storeAdapter = new StoreAdapter(getContext(), stores);
                            storeList.setAdapter(storeAdapter);
                            storeAdapter.notifyDataSetChanged();
                        } else {
                            // New rows start right after the previous last index: with storeIndex
                            // 9 and ten new stores, rows 10 to 19 are inserted.
                            storeAdapter.notifyItemRangeInserted(storeIndex + 1, loadedStores.size());
                        }
                        // Records the new last index for the next page, for example 19 after two
                        // pages of ten.
                        storeIndex = stores.size() - 1;
                    } else {
                        // A search that found nothing ends search mode. The query is cleared
                        // before the dialog shows it, which is why the dialog uses the task's own
                        // copy.
                        if (isSearch) {
                            searchText = "";
                            searchRequested = false;
                            isSearching = false;
                            CommonUtilities.showNoResultsDialog(getActivity(), search);
                        }
                    }
                    // If a fix arrived while this request ran, the reload with real coordinates
                    // starts now.
                    loadStoresIfNeeded();
                } catch (Exception ex) {
                    Log.e(TAG, "exception", ex);
                }
            }
            // Dismisses the dialog shown by this task and by getCategoryTask, which leaves its
            // dialog open for the store request it starts.
            CommonUtilities.dismissLoading();
        }
    }

    /**
     * Loads all categories and splits them into essential ones and regular ones. Its onPostExecute
     * also starts a store request, so it is the route by which stores first load and are reloaded
     * on pull-to-refresh.
     */
    private class getCategoryTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService(getActivity());
        private final String action = categoryAction;

        /**
         * Both sAction and action carry "category". On success, new lists replace the old ones, so
         * a refresh never appends to the previous categories.
         */
        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);
            // make a hit to the server
            response = webService.fetchEndpoint("/rest/category.php", requestParams);
            categorySuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (categorySuccess) {
                try {
                    jsonData = new JSONArray(response.get("data").toString());
                    categories = new ArrayList<>();
                    essentialCategories = new ArrayList<>();
                    for (int i = 0; i < jsonData.length(); i++) {
                        JSONObject jObj = jsonData.getJSONObject(i);
                        Category category = new Category(jObj);
                        // Entries with an empty name, or the literal text "null", are dropped.
                        // "ESSENTIAL" entries, in any case, go to the essentials row and all
                        // others to the category row.
                        if (!TextUtils.isEmpty(category.getName()) && !category.getName().equalsIgnoreCase("null")) {
                            if (category.getType().equalsIgnoreCase("ESSENTIAL")) {
                                essentialCategories.add(category);
                            } else {
                                categories.add(category);
                            }
                        }
                    }
                } catch (JSONException ex) {
                    Log.e(TAG, "exception", ex);
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * This dialog is dismissed by a store task's onPostExecute when the fragment is attached,
         * or in this task's onPostExecute when it is not.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoading(getActivity());
        }

        /**
         * Starts a store request first, unless one is already running, so the list loads even if
         * the category reply failed. Each row is then shown only when it has items.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                // Uses the current offset and search state; after resetStores and clearSearch,
                // this is a fresh first page.
                if (!isLoadingStores) {
                    new getNearbyStoresTask(false, isSearching, searchText, storeOffset).execute();
                }
                try {
                    if (categorySuccess) {
                        // The essentials row is hidden when the list is empty, and also when
                        // parsing failed before the list was created.
                        if (essentialCategories == null || essentialCategories.isEmpty()) {
                            essentialLayout.setVisibility(View.GONE);
                        } else {
                            essentialLayout.setVisibility(View.VISIBLE);
                            setupEssentialPager();
                        }
                        if (categories == null || categories.isEmpty()) {
                            categoryLayout.setVisibility(View.GONE);
                            // Clearing the flag records that there is no category row to show.
                            categorySuccess = false;
                        } else {
                            categoryLayout.setVisibility(View.VISIBLE);
                            updateUsefulApps();
                        }
                    } else {
                        categoryLayout.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "exception", ex);
                }
            } else {
                CommonUtilities.dismissLoading();
            }
        }
    }

    /**
     * Shows one page of up to four category tiles per group built by setupCategoryPager. Tapping a
     * tile opens either the useful-apps screen or that category's store list.
     */
    private class CategoryAdapter extends PagerAdapter {

        private Context context;
        private ArrayList<ArrayList<Category>> bigCategoryList;
        private LayoutInflater inflater;

        public CategoryAdapter(Context context, ArrayList<ArrayList<Category>> bigCategoryList) {
            this.context = context;
            this.bigCategoryList = bigCategoryList;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Pages are plain views added to the container, so destroying one just removes that view.
         */
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return bigCategoryList.size();
        }

        /**
         * Each page is inflated fresh and filled slot by slot from its group. Slots beyond the
         * group's size keep their layout defaults and get no click listener.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.single_sliding_category, container, false);
            ConstraintLayout clRoot = (ConstraintLayout) view.findViewById(R.id.cl_root);
            ConstraintLayout clCategory1 = (ConstraintLayout) view.findViewById(R.id.cl_category_1);
            ConstraintLayout clCategory2 = (ConstraintLayout) view.findViewById(R.id.cl_category_2);
            ConstraintLayout clCategory3 = (ConstraintLayout) view.findViewById(R.id.cl_category_3);
            ConstraintLayout clCategory4 = (ConstraintLayout) view.findViewById(R.id.cl_category_4);
            ImageView ivCategory1 = (ImageView) view.findViewById(R.id.iv_category_1);
            ImageView ivCategory2 = (ImageView) view.findViewById(R.id.iv_category_2);
            ImageView ivCategory3 = (ImageView) view.findViewById(R.id.iv_category_3);
            ImageView ivCategory4 = (ImageView) view.findViewById(R.id.iv_category_4);
            TextView textCategory1 = (TextView) view.findViewById(R.id.tv_category_1);
            TextView textCategory2 = (TextView) view.findViewById(R.id.tv_category_2);
            TextView textCategory3 = (TextView) view.findViewById(R.id.tv_category_3);
            TextView textCategory4 = (TextView) view.findViewById(R.id.tv_category_4);

            ArrayList<Category> slidingCategories = bigCategoryList.get(position);
            for (int i = 0; i < slidingCategories.size(); i++) {
                Category category = slidingCategories.get(i);
                // Each tile gets its own listener over its own category. The target screen is
                // added over this fragment, which is hidden and kept on the back stack.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!ClickUtils.isFastClick(1000)) {
                            Fragment fragment;
                            if (category.getCategoryId().equalsIgnoreCase("ua101")) {
                                fragment = new UsefulAppsFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("fragment_from", TAG);
                                bundle.putSerializable("result", usefulAppResult);
                                fragment.setArguments(bundle);
                            } else {
                                fragment = new CategoryStoreFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("fragment_from", TAG);
                                bundle.putSerializable("category", category);
                                fragment.setArguments(bundle);
                            }
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.add(R.id.frame_container, fragment);
                            transaction.hide(HomeCollapsingFragment.this);
                            transaction.addToBackStack(TAG);
                            transaction.commit();
                        }
                    }
                };
                // The loop index chooses the slot, so the order within a group is the order in
                // categories.
                switch (i) {
                    case 0:
                        // Only the first slot checks for "ua101": updateUsefulApps always puts
                        // that tile at index 0, which is the first slot of the first page. It uses
                        // a bundled icon instead of a remote image.
                        if (category.getCategoryId().equalsIgnoreCase("ua101")) {
                            GlideApp.with(context).load(R.drawable.ic_useful_app).into(ivCategory1);
                        } else {
                            GlideApp.with(context).load(category.getImageUrl()).into(ivCategory1);
                        }
                        textCategory1.setText(TranslationUtils.translateCategory(getActivity(), category.getName()));
                        clCategory1.setOnClickListener(onClickListener);
                        break;
                    case 1:
                        GlideApp.with(context).load(category.getImageUrl()).into(ivCategory2);
                        textCategory2.setText(TranslationUtils.translateCategory(getActivity(), category.getName()));
                        clCategory2.setOnClickListener(onClickListener);
                        break;
                    case 2:
                        GlideApp.with(context).load(category.getImageUrl()).into(ivCategory3);
                        textCategory3.setText(TranslationUtils.translateCategory(getActivity(), category.getName()));
                        clCategory3.setOnClickListener(onClickListener);
                        break;
                    case 3:
                        GlideApp.with(context).load(category.getImageUrl()).into(ivCategory4);
                        textCategory4.setText(TranslationUtils.translateCategory(getActivity(), category.getName()));
                        clCategory4.setOnClickListener(onClickListener);
                        break;
                }
            }
            // Adding the view and returning it as the page key is what isViewFromObject relies on.
            container.addView(view, 0);
            return view;
        }

        /**
         * instantiateItem returns the page view itself as the key, so a page matches only its own
         * view.
         */
        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view.equals(object);
        }

        /**
         * Nothing is restored and saveState returns null, so the pager keeps no page state of its
         * own across recreation.
         */
        @Override
        public void restoreState(@Nullable Parcelable state, @Nullable ClassLoader loader) {

        }

        @Nullable
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * Same paging as CategoryAdapter but with three slots per page. Every tile opens the category
     * store list; there is no useful-apps case.
     */
    private class NeighbourhoodEssentialAdapter extends PagerAdapter {

        private Context context;
        private ArrayList<ArrayList<Category>> bigEssentialList;
        private LayoutInflater inflater;

        public NeighbourhoodEssentialAdapter(Context context, ArrayList<ArrayList<Category>> bigEssentialList) {
            this.context = context;
            this.bigEssentialList = bigEssentialList;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return bigEssentialList.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.single_sliding_neighbourhood_essential, container, false);
            ConstraintLayout clRoot = (ConstraintLayout) view.findViewById(R.id.cl_root);
            ConstraintLayout clEssential1 = (ConstraintLayout) view.findViewById(R.id.cl_essential_1);
            ConstraintLayout clEssential2 = (ConstraintLayout) view.findViewById(R.id.cl_essential_2);
            ConstraintLayout clEssential3 = (ConstraintLayout) view.findViewById(R.id.cl_essential_3);
            ImageView ivEssential1 = (ImageView) view.findViewById(R.id.iv_essential_1);
            ImageView ivEssential2 = (ImageView) view.findViewById(R.id.iv_essential_2);
            ImageView ivEssential3 = (ImageView) view.findViewById(R.id.iv_essential_3);
            TextView textEssential1 = (TextView) view.findViewById(R.id.tv_essential_1);
            TextView textEssential2 = (TextView) view.findViewById(R.id.tv_essential_2);
            TextView textEssential3 = (TextView) view.findViewById(R.id.tv_essential_3);

            ArrayList<Category> slidingEssentials = bigEssentialList.get(position);
            for (int i = 0; i < slidingEssentials.size(); i++) {
                Category category = slidingEssentials.get(i);
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!ClickUtils.isFastClick(1000)) {
                            Fragment fragment = new CategoryStoreFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("fragment_from", TAG);
                            bundle.putSerializable("category", category);
                            fragment.setArguments(bundle);
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.add(R.id.frame_container, fragment);
                            transaction.hide(HomeCollapsingFragment.this);
                            transaction.addToBackStack(TAG);
                            transaction.commit();
                        }
                    }
                };
                switch (i) {
                    case 0:
                        GlideApp.with(context).load(category.getImageUrl()).into(ivEssential1);
                        textEssential1.setText(TranslationUtils.translateCategory(getActivity(), category.getName()));
                        clEssential1.setOnClickListener(onClickListener);
                        break;
                    case 1:
                        GlideApp.with(context).load(category.getImageUrl()).into(ivEssential2);
                        textEssential2.setText(TranslationUtils.translateCategory(getActivity(), category.getName()));
                        clEssential2.setOnClickListener(onClickListener);
                        break;
                    case 2:
                        GlideApp.with(context).load(category.getImageUrl()).into(ivEssential3);
                        textEssential3.setText(TranslationUtils.translateCategory(getActivity(), category.getName()));
                        clEssential3.setOnClickListener(onClickListener);
                        break;
                }
            }
            container.addView(view, 0);
            return view;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(@Nullable Parcelable state, @Nullable ClassLoader loader) {

        }

        @Nullable
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * Replaces the ad list in place and builds a new adapter and indicator binding. With two or
     * more ads, it restarts both loops: the 5-second auto-advance and the 5-minute reload. Old
     * callbacks are removed first, so repeated calls never leave two loops running.
     */
    private void showCarousel(ArrayList<CarouselAd> tempAds) {
        carouselAds.clear();
        carouselAds.addAll(tempAds);
        advertisementAdapter = new AdvertisementAdapter(getActivity(), carouselAds);
        advertisementPager.setAdapter(advertisementAdapter);
        advertisementIndicator.setViewPager(advertisementPager);
        advertisementAdapter.notifyDataSetChanged();
        // Dots are shown only when there is more than one page to move between.
        advertisementIndicator.setVisibility(carouselAds.size() > 1 ? View.VISIBLE : View.GONE);
        if (carouselAds.size() > 1) {
            // Removing the old runnable before replacing the handler stops the previous loop;
            // without this, each reload would add another timer that advances the pager.
            if (carouselHandler != null) {
                carouselHandler.removeCallbacks(carouselRunnable);
                carouselRunning = false;
            }
            carouselHandler = new Handler();
            carouselRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "current item: " + advertisementPager.getCurrentItem());
                    // Advances one page every 5 seconds and wraps from the last page to 0: with
                    // three ads the order is 0, 1, 2, 0.
                    if (advertisementPager.getCurrentItem() == (advertisementAdapter.getCount() - 1)) {
                        advertisementPager.setCurrentItem(0, true);
                    } else {
                        advertisementPager.setCurrentItem(advertisementPager.getCurrentItem() + 1, true);
                    }
                    carouselHandler.postDelayed(this, 5000);
                }
            };

            // The reload loop calls loadCarouselAds every 300000 ms (5 minutes). Each reply calls
            // showCarousel again, which replaces this loop with a new one.
            if (refreshHandler != null) {
                refreshHandler.removeCallbacks(refreshRunnable);
            }
            refreshHandler = new Handler();
            refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "testrefresh");
                    loadCarouselAds();
                    refreshHandler.postDelayed(this, 300000);
                }
            };
            refreshHandler.postDelayed(refreshRunnable, 300000);

            // carouselRunning was cleared above when an old loop existed, so a fresh auto-advance
            // is always queued here.
            if (!carouselRunning) {
                carouselHandler.postDelayed(carouselRunnable, 5000);
                carouselRunning = true;
            }
        }
    }

    /**
     * Shows one image per ad. Tapping a remote ad opens its landing page; tapping a local ad opens
     * registration when no user is logged in.
     */
    private class AdvertisementAdapter extends PagerAdapter {

        private Context context;
        private ArrayList<CarouselAd> carouselAds;
        private LayoutInflater inflater;

        public AdvertisementAdapter(Context context, ArrayList<CarouselAd> carouselAds) {
            this.context = context;
            this.carouselAds = carouselAds;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return carouselAds.size();
        }

        /**
         * Remote ads load from their link, and local ads from getAdId. Both show a light grey
         * placeholder until the image arrives.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            View view = inflater.inflate(R.layout.single_sliding_image, container, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_image);
            final CarouselAd carouselAd = carouselAds.get(position);
            if (!carouselAd.isLocal()) {
                GlideApp.with(context).load(carouselAd.getLink())
                        .placeholder(R.color.colorLightGrey)
                        .into(imageView);
            } else {
                GlideApp.with(context).load(carouselAd.getAdId())
                        .placeholder(R.color.colorLightGrey)
                        .into(imageView);
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The user is read again at tap time, so a login made after this page was
                    // built is taken into account.
                    user = sessionManager.getUser(false);
                    if (carouselAd.isLocal()) {
                        if (user == null) {
                            if (!ClickUtils.isFastClick(1000)) {
                                Intent intent = new Intent(getActivity(), RegisterActivity.class);
                                startActivity(intent);
                            }
                        }
                    } else {
                        if (!TextUtils.isEmpty(carouselAd.getLandingUrl())) {
                            Uri uri = null;
                            if (!carouselAd.getLandingUrl().startsWith("https://") && !carouselAd.getLandingUrl().startsWith("http://")) {
                                try {
                                    uri = Uri.parse("http://" + carouselAds.get(position).getLandingUrl());
                                } catch (Exception ex) {
                                    CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_invalid_link));
                                }
                            } else {
                                uri = Uri.parse(carouselAds.get(position).getLandingUrl());
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    }
                }
            });
            container.addView(view, 0);
            return view;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(@Nullable Parcelable state, @Nullable ClassLoader loader) {

        }

        @Nullable
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * Fetches today's ads and keeps only those whose date window includes the current moment. An
     * empty result falls back to the built-in images.
     */
    private class getCarouselAdsTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService(getActivity());
        private ArrayList<CarouselAd> ads = new ArrayList<>();
        private final String action = carouselAction;
        /**
         * Today's date, formatted when the task is created, is sent as sDate.
         */
        private final String date = DateUtils.getCurrentDateFormatted("yyyy-MM-dd");

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("sDate", date);
            // make a hit to the server
            response = webService.fetchWebService(requestParams);
            carouselSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));
            if (carouselSuccess) {
                try {
                    jsonData = new JSONArray(response.get("data").toString());
                    for (int i = 0; i < jsonData.length(); i++) {
                        JSONObject jObj = jsonData.getJSONObject(i);
                        CarouselAd ad = new CarouselAd(jObj);
                        // An ad is kept when compareDates(now, start) is at least 0 and
                        // compareDates(now, end) is at most 0, so both ends of the window count as
                        // inside it.
                        if (DateUtils.compareDates(DateUtils.getCurrentDate(), ad.getStartDateTime()) >= 0
                                && DateUtils.compareDates(DateUtils.getCurrentDate(), ad.getEndDateTime()) <= 0) {
                            ads.add(ad);
                        }
                    }
                } catch (JSONException ex) {
                    Log.e(TAG, "exception", ex);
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
            // A reply that comes after the screen was closed is dropped: it has no activity to
            // show it, and the loops it would start would outlive the screen.
            if (!isAdded()) {
                return;
            }
            Log.d("size", String.valueOf(carouselAds.size()));
            // A failed request leaves ads empty, so it also falls back to the default images.
            if (!ads.isEmpty()) {
                showCarousel(ads);
            } else {
                loadDefaultCarousel();
            }
        }
    }

    /**
     * Pixel sizes for Glide requests. They are measured once from the first card laid out and
     * shared by every card after it; 0 means not yet measured.
     */
    private int bannerWidth = 0, bannerHeight = 0;
    private int logoWidth = 0, logoHeight = 0;
    /**
     * biasAngle is the angle, in degrees, at which the logo is placed on its circle around the
     * cover. angleRadians is 49° in radians and is used to compute the radius.
     */
    int biasAngle = 229;
    double angleRadians = Math.toRadians(49);
    /**
     * Radii measured once in the first card's posted layout pass. All three must be nonzero before
     * onBindViewHolder takes its fast path.
     */
    int coverOffsetX = 0, coverOffsetY = 0;
    int logoOffset = 0;

    //region Listener
    private int carouselPage = 0, essentialPage = 0, categoryPage = 0;
    /**
     * The last selected page of each pager, and the app bar's last vertical offset. These are read
     * together to decide whether pull-to-refresh is enabled.
     */
    private int appBarOffset = 0;
    //endregion
}
