/*
 * Lets the user pick a search radius in kilometres with a seek bar and previews it as a red circle
 * on a Google map, centred on the device's last known location or on DEFAULT_LOCATION.
 * onCreateView binds the views, loads the stored radius and requests the map. onMapReady then
 * checks or asks for location permission and fetches the location. Each path that changes the
 * location, the permission or the radius redraws through updateLocationMarker and
 * drawRadiusCircle, which share googleMap, lastLocation, radius and radiusCircle. The tick button
 * saves the radius, broadcasts the change and pops back; both buttons show the toolbar again,
 * which onCreate hid.
 */
package com.ixririx.imerchant.Fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SettingsManager;

public class RadiusSettingFragment extends Fragment implements OnMapReadyCallback {

	public RadiusSettingFragment() {
	}

	public static final String TAG = RadiusSettingFragment.class.getSimpleName();

	private ImageButton btnLeft, btnRight;
	private TextView tvTitle, tvRadius, tvMin;
	private SeekBar sbRadius;
	private SupportMapFragment mapFragment;

	/**
	 * Set by requestLocationPermission or onRequestPermissionsResult. It decides whether
	 * fetchLastLocation asks for a location and whether the my-location layer is shown.
	 */
	private boolean hasLocationPermission = false;

	/**
	 * Null until onMapReady runs, so both drawing methods return early until then.
	 */
	private GoogleMap googleMap;

	// The geographical location where the device is currently located. That is, the last-known
	// location retrieved by the Fused Location Provider.
	private Location lastLocation;

	// Default location
	private final static LatLng DEFAULT_LOCATION = new LatLng(3.053396, 101.638271);

	private FusedLocationProviderClient fusedLocationClient;

	/**
	 * Kilometres. Once the user moves the bar it is at least 5, but the value loaded in initViews
	 * is not clamped.
	 */
	private int radius;

	/**
	 * Kept so drawRadiusCircle can remove the previous circle and the map shows only one.
	 */
	private Circle radiusCircle;

	private SettingsManager settingsManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settingsManager = new SettingsManager(getActivity().getApplicationContext());

		final Bundle bundle = getArguments();
		if (bundle != null) {
			final String fragmentFrom = bundle.getString("fragment_from");
			Log.d(TAG, "bundle: " + bundle);
		}

		// Created once here and used by every fetchLastLocation call.
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

		// Hide Toolbar
		CommonUtilities.sendHideToolbarBroadcast(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup vgContainer, Bundle bundle) {
		View v = inflater.inflate(R.layout.fragment_radius_setting, vgContainer, false);
		initViews(v);
		setupListeners();
		return v;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Reset first, so an unknown request code, a cancelled request or a denial all leave the
		// flag false. Code 1 matches the one sent by requestLocationPermission.
		hasLocationPermission = false;
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					hasLocationPermission = true;
				}
			}
		}

		// The marker is drawn before the circle because updateLocationMarker clears the whole map;
		// the other order would erase the new circle.
		updateLocationMarker();

		drawRadiusCircle();

		// Once granted, the device location is fetched as when permission was already held. A
		// screen rebuilt meanwhile has no map yet: its onMapReady fetches.
		if (googleMap != null) {
			fetchLastLocation();
		}
	}

	/**
	 * Shows or hides the my-location layer according to the permission flag. Without permission it
	 * forgets lastLocation, so the marker here and the circle drawn next both fall back to
	 * DEFAULT_LOCATION.
	 */
	private void updateLocationMarker() {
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
				lastLocation = null;
			}

			// The earlier marker goes. So does the circle, which every caller draws again next.
			googleMap.clear();
			if (lastLocation != null) {
				googleMap.addMarker(new MarkerOptions().position(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())));
			} else {
				googleMap.addMarker(new MarkerOptions().position(DEFAULT_LOCATION));
			}
		} catch (SecurityException e)  {
			Log.e(TAG, "exception", e);
		}
	}

	/**
	 * When permission is already held, the flag is set at once, so the fetchLastLocation call that
	 * follows in onMapReady goes ahead. Otherwise the system dialog opens and its answer arrives
	 * in onRequestPermissionsResult.
	 */
	private void requestLocationPermission() {
		if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			hasLocationPermission = true;
		} else {
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1);
		}
	}

	@SuppressLint("MissingPermission")
	private void fetchLastLocation() {
		try {
			if (hasLocationPermission) {
				// Get the best and most recent location of the device, which may be null in rare
				// cases when a location is not available.
				fusedLocationClient.getLastLocation().addOnCompleteListener(getActivity(), new OnCompleteListener<Location>() {
					@Override
					public void onComplete(@NonNull Task<Location> task) {
						// A failed task and a null location are handled alike: the camera goes to
						// DEFAULT_LOCATION and the my-location button is turned off.
						if (task.isSuccessful()) {
							// Set the map's camera position to the current location of the device.
							lastLocation = task.getResult();

							if (lastLocation != null) {
								googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(),
										lastLocation.getLongitude()), 5));
							} else {
								Log.d(TAG, "Current location is null. Using defaults.");
								Log.d(TAG, "Exception: %s", task.getException());
								googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LOCATION, 5));
								googleMap.getUiSettings().setMyLocationButtonEnabled(false);
							}
						} else {
							Log.d(TAG, "Current location is null. Using defaults.");
							Log.d(TAG, "Exception: %s", task.getException());
							googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LOCATION, 5));
							googleMap.getUiSettings().setMyLocationButtonEnabled(false);
						}

						updateLocationMarker();

						drawRadiusCircle();
					}
				});
			}
		} catch(SecurityException e)  {
			Log.e("Exception: %s", e.getMessage());
		}
	}

	private void setupListeners() {
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack(getActivity());
			}
		});

		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saved as a string; initViews reads it back with Double.parseDouble.
				settingsManager.setRadius(String.valueOf(radius));

				// Tells other local listeners to reload the radius before this screen is popped.
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.ixririx.imerchant.settings.update_radius"));

				goBack(getActivity());
			}
		});

		sbRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0 to 4 becomes 5, matching the 5 km minimum label, although the bar
				// itself can still show less.
				radius = progress;
				if (radius < 5) {
					radius = 5;
				}
				updateRadiusLabel();

				drawRadiusCircle();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	private void updateRadiusLabel() {
		// 200 or more reads as worldwide. For example, 150 fills the distance string with "150".
		if (radius >= 200) {
			tvRadius.setText(getResources().getString(R.string.txt_worldwide));
		} else {
			tvRadius.setText(getResources().getString(R.string.txt_distance_km).replace("[distance]", String.valueOf(radius)));
		}
	}

	private void drawRadiusCircle() {
		if (googleMap == null) {
			return;
		}

		if (radiusCircle != null) {
			radiusCircle.remove();
		}

		// The map zooms out as the radius grows: radius 5 gives 11 - 5/39 ≈ 10.87, and radius 200
		// gives about 5.87. The circle radius is radius * 1000 metres, so 5 becomes 5000 m.
		final float zoomLevel = 11f - (radius / 39f);
		if (lastLocation != null) {
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), zoomLevel));
			radiusCircle = googleMap.addCircle(new CircleOptions()
							.center(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))
							.radius(radius * 1000) // Radius in meters
							.strokeWidth(2.0f)
							.strokeColor(Color.RED)
							.fillColor(Color.argb(20, 200, 0, 0)));
		} else {
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LOCATION, zoomLevel));
			radiusCircle = googleMap.addCircle(new CircleOptions()
							.center(DEFAULT_LOCATION)
							.radius(radius * 1000) // Radius in meters
							.strokeWidth(2.0f)
							.strokeColor(Color.RED)
							.fillColor(Color.argb(20, 200, 0, 0)));
		}
	}

	private void initViews(View v) {
		btnLeft = (ImageButton) v.findViewById(R.id.ib_left);
		btnRight = (ImageButton) v.findViewById(R.id.ib_right);

		tvTitle = (TextView) v.findViewById(R.id.tv_title);
		tvRadius = (TextView) v.findViewById(R.id.tv_radius);
		tvMin = (TextView) v.findViewById(R.id.tv_min);

		sbRadius = (SeekBar) v.findViewById(R.id.sb_radius);

		mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_fragment);

		tvTitle.setText(getResources().getString(R.string.txt_radius_settings));

		btnLeft.setBackgroundResource(R.drawable.ic_arrow_back);
		btnRight.setBackgroundResource(R.drawable.ic_tick_white);
		btnRight.setVisibility(View.VISIBLE);

		tvMin.setText(getResources().getString(R.string.txt_distance_km).replace("[distance]", "5"));

		// A stored "12.7" becomes 12. The seek bar listener is not attached yet, so this
		// setProgress triggers no clamp and no redraw.
		radius = (int) Double.parseDouble(settingsManager.getRadius());
		sbRadius.setProgress(radius);

		// Called directly, since setProgress above did not reach the listener.
		updateRadiusLabel();

		// onMapReady is called back later; until then googleMap stays null.
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;

		// Get the current location of the device and set the position of the map.
		requestLocationPermission();
		// This only fetches when permission is already held. Otherwise, onRequestPermissionsResult
		// redraws around DEFAULT_LOCATION and, if the user grants it, fetches then.
		fetchLastLocation();
	}

	/**
	 * Static so both buttons can share it. It pops the top back stack entry and undoes the toolbar
	 * hiding done in onCreate.
	 */
	public static void goBack(FragmentActivity activity) {
		activity.getSupportFragmentManager().popBackStack();

		// Show Toolbar
		CommonUtilities.sendShowToolbarBroadcast(activity);
	}

}
