/*
 * Shows the stores passed in the fragment arguments as map markers and opens a details screen for
 * a tapped store. onCreate reads the arguments and hides the activity toolbar. onCreateView
 * inflates the layout and asks the child SupportMapFragment for its map. Later, onMapReady keeps
 * that map, checks the location permission, registers the info-window listener and adds the
 * markers. hasLocationPermission is written by requestLocationPermission and
 * onRequestPermissionsResult and read by updateMapMarkers. Going back pops the back stack and may
 * show the toolbar again, depending on the static fromFragment.
 */
package com.ixririx.imerchant.Fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixririx.imerchant.Model.Store;
import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.ClickUtils;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SessionManager;

import java.util.ArrayList;

/**
 * Shows the stores from the "stores" argument as markers, each tagged with its Store. onInfoWindowClick(Marker)
 * opens StoreDetailsFragment for that tag.
 */
public class NearbyStoreMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {
    public static final String TAG = NearbyStoreMapFragment.class.getSimpleName();
    /**
     * Static, so it keeps the value from the latest instance created with arguments, which lets
     * the static returnToPrevious read it without an instance.
     */
    private static String fromFragment;
    private SessionManager sessionManager;
    private ArrayList<Store> stores;
    private ImageButton backButton;
    private TextView titleView;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;

    /**
     * Starts false and becomes true only when a grant is seen; updateMapMarkers uses it to choose
     * whether the my-location layer and button are shown.
     */
    private boolean hasLocationPermission = false;

    private void initViews(View view) {
        backButton = view.findViewById(R.id.ib_left);
        titleView = view.findViewById(R.id.tv_title);
        // The layout must hold a SupportMapFragment with this id, because its map is requested
        // below.
        mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_fragment));

        titleView.setText(getResources().getString(R.string.txt_merchants_nearby));
        backButton.setBackgroundResource(R.drawable.ic_arrow_back);

        // The map arrives later through onMapReady; until then googleMap stays null and
        // updateMapMarkers returns at once.
        mapFragment.getMapAsync(this);
    }

    /**
     * Sets the flag right away when the permission is already granted; otherwise it only asks, and
     * the answer arrives in onRequestPermissionsResult under request code 1.
     */
    private void requestLocationPermission() {
        int permission = ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        boolean hasPermission = permission == PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            hasLocationPermission = true;
        } else {
            // Request location permission.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    private void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shared with returnToPrevious callers elsewhere, so the back button and any other
                // exit restore the toolbar the same way.
                returnToPrevious(getActivity());
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.setSessionFlag(false);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            fromFragment = bundle.getString("fragment_from");
            // The value must be an ArrayList; a missing key leaves stores null, which
            // updateMapMarkers treats like an empty list.
            stores = (ArrayList<Store>) bundle.getSerializable("stores");
            Log.d(TAG, "bundle: " + bundle);
        }
        // Hidden on every creation; returnToPrevious is where it is shown again.
        CommonUtilities.sendHideToolbarBroadcast(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nearby_store_map, container, false);
        initViews(view);
        setupBackButton();
        return view;
    }

    /**
     * Applies the map settings first and then adds one marker per store, so zoom controls and the
     * location layer are set even when there are no stores.
     */
    private void updateMapMarkers() {
        if (googleMap == null) {
            return;
        }
        try {
            if (hasLocationPermission) {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            } else {
                googleMap.setMyLocationEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            }
            googleMap.setTrafficEnabled(false);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            if (stores == null || stores.isEmpty()) {
                return;
            }

            // Each store is parsed in its own try, so a bad coordinate skips only that store. For
            // example, with latitudes "abc" and "1.5", only the second store gets a marker.
            for (int i = 0; i < stores.size(); i++) {
                try {
                    Store store = stores.get(i);
                    LatLng latLng = new LatLng(Double.parseDouble(store.getLatitude()), Double.parseDouble(store.getLongitude()));
                    // The camera moves only for index 0, so if the first store fails to parse, the
                    // camera is never moved.
                    if (i == 0) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f));
                    }
                    CustomInfoWindow customInfoWindow = new CustomInfoWindow(getActivity());
                    googleMap.setInfoWindowAdapter(customInfoWindow);

                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(latLng)
                            .title(store.getName())
                            .snippet(store.getAddress());

                    // The Store tag is required, because onInfoWindowClick(Marker) and the info window cast it
                    // back.
                    googleMap.addMarker(markerOptions).setTag(store);
                } catch (Exception e) {
                    // The store is fetched again by index because the local store variable is out
                    // of scope in the catch.
                    Log.e(TAG, "error at: " + stores.get(i).getName());
                    Log.e(TAG, "exception", e);
                }
            }
        } catch (SecurityException e) {
            // A SecurityException from the location calls ends the whole update, so no markers are
            // added in that case.
            Log.e(TAG, "exception", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reset first, so a denial or a cancelled request with an empty grantResults leaves the
        // flag false.
        hasLocationPermission = false;

        // Request code 1 matches the one used in requestLocationPermission.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            hasLocationPermission = true;
            // The map was ready when onMapReady asked, so its my-location layer is turned on here.
            // A screen rebuilt meanwhile has no map yet: its onMapReady reads the grant.
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Checked (and asked for, once) before updateMapMarkers so an already-granted permission
        // is reflected in the first update.
        requestLocationPermission();
        // Registered before updateMapMarkers so taps work on every marker added.
        if (googleMap != null) {
            googleMap.setOnInfoWindowClickListener(this);
        }
        updateMapMarkers();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Taps that ClickUtils reports as coming within 1000 ms are ignored, so repeated taps do
        // not stack several details screens.
        if (!ClickUtils.isFastClick(1000)) {
            // Every marker added in updateMapMarkers carries its Store as the tag.
            Store store = ((Store) marker.getTag());
            StoreDetailsFragment storeDetailsFragment = new StoreDetailsFragment();

            Bundle bundle = new Bundle();
            bundle.putString("fragment_from", TAG);
            // Only identifiers and display values are passed, so StoreDetailsFragment works from
            // these strings rather than from the Store object.
            bundle.putString("store_id", store.getStoreId());
            bundle.putString("branch_id", store.getBranchId());
            bundle.putString("distance", store.getDistance());
            bundle.putString("rating", store.getOverall());

            storeDetailsFragment.setArguments(bundle);

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            // Adding and hiding, rather than replacing, keeps this fragment and its map alive.
            // Popping the back-stack entry shows it again unchanged.
            transaction.add(R.id.frame_container, storeDetailsFragment);
            transaction.hide(NearbyStoreMapFragment.this);
            transaction.addToBackStack(TAG);
            transaction.commit();
        }
    }

    public static void returnToPrevious(FragmentActivity activity) {
        // Reverses the latest back-stack transaction, for example the one added in
        // onInfoWindowClick.
        activity.getSupportFragmentManager().popBackStack();
        // The main screen is restored unless this map was opened from CategoryStoreFragment.
        if (!CategoryStoreFragment.TAG.equals(fromFragment))
            CommonUtilities.sendShowToolbarBroadcast(activity);
    }

    /**
     * Builds the contents of the info window from the Store tag rather than from the marker's
     * title and snippet.
     */
    private class CustomInfoWindow implements GoogleMap.InfoWindowAdapter {
        private Context context;
        LayoutInflater inflater;

        private CustomInfoWindow(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame, so the Maps API calls getInfoContents
            // for the inner view.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // No parent is passed because the Maps API renders this view itself.
            View item_view = inflater.inflate(R.layout.info_window_nearby_store, null);
            TextView store_name = item_view.findViewById(R.id.tv_store_name);
            TextView store_address = item_view.findViewById(R.id.tv_store_address);

            Store storeModel = ((Store) marker.getTag());

            // A name that is empty or equal to "null" in any case is skipped, so the layout's own
            // text stays in the view.
            if (!TextUtils.isEmpty(storeModel.getName()) && !storeModel.getName().equalsIgnoreCase("null"))
                store_name.setText(storeModel.getName());

            if (!TextUtils.isEmpty(storeModel.getAddress()) && !storeModel.getAddress().equalsIgnoreCase("null"))
                store_address.setText(storeModel.getAddress());

            return item_view;
        }
    }
}
