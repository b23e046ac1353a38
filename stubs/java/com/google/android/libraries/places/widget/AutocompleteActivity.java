// Stand-in for AutocompleteActivity of the Places SDK (com.google.android.libraries.places:places),
// whose served versions lack this widget API: a plain search screen, built in code, that looks the
// typed text up with android.location.Geocoder, lists the matches and returns the tapped one
// (RESULT_OK, read with Autocomplete.getPlaceFromIntent). A failed look-up returns RESULT_ERROR with
// a Status (Autocomplete.getStatusFromIntent); Back returns RESULT_CANCELED.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Searches only when Search is pressed, while the SDK's screen lists predictions as the user
 * types.
 */
public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    private List<String> fields;
    private Geocoder geocoder;
    private EditText queryEdit;
    private LinearLayout resultList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fields = Arrays.asList(getIntent().getStringArrayExtra(Autocomplete.EXTRA_FIELDS));
        geocoder = new Geocoder(this);

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        LinearLayout searchBar = new LinearLayout(this);
        queryEdit = new EditText(this);
        queryEdit.setHint("Search");
        queryEdit.setSingleLine(true);
        queryEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        queryEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search();
                return true;
            }
        });
        searchBar.addView(queryEdit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Button searchButton = new Button(this);
        searchButton.setText("Search");
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        searchBar.addView(searchButton);
        root.addView(searchBar);

        ScrollView scrollView = new ScrollView(this);
        resultList = new LinearLayout(this);
        resultList.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(resultList);
        root.addView(scrollView);

        setContentView(root);
    }

    /**
     * Looks the typed text up off the main thread and lists up to 5 matches (with the listener
     * form of Geocoder from API 33, which replaces the blocking one).
     */
    private void search() {
        final String query = queryEdit.getText().toString().trim();
        if (query.isEmpty()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(query, 5, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(final List<Address> addresses) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResults(addresses);
                        }
                    });
                }

                @Override
                public void onError(final String errorMessage) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            returnError(errorMessage);
                        }
                    });
                }
            });
            return;
        }
        new AsyncTask<Void, Void, List<Address>>() {
            private IOException error;

            @Override
            protected List<Address> doInBackground(Void... voids) {
                try {
                    return geocoder.getFromLocationName(query, 5);
                } catch (IOException e) {
                    error = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Address> addresses) {
                if (error != null) {
                    returnError(error.getMessage());
                } else {
                    showResults(addresses);
                }
            }
        }.execute();
    }

    private void returnError(String message) {
        // Every failure is reported as CommonStatusCodes.NETWORK_ERROR with the Geocoder's
        // message; the SDK's errors carry their own Places status codes.
        setResult(RESULT_ERROR, new Intent().putExtra(Autocomplete.EXTRA_STATUS,
                new Status(CommonStatusCodes.NETWORK_ERROR, message)));
        finish();
    }

    private void showResults(List<Address> addresses) {
        resultList.removeAllViews();
        if (addresses == null || addresses.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("No results");
            resultList.addView(empty);
            return;
        }
        for (final Address address : addresses) {
            List<String> lines = new ArrayList<>();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                lines.add(address.getAddressLine(i));
            }
            final String fullAddress = TextUtils.join(", ", lines);
            final String name = address.getFeatureName() != null ? address.getFeatureName() : fullAddress;

            TextView row = new TextView(this);
            row.setText(name + "\n" + fullAddress);
            row.setPadding(0, 24, 0, 24);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnPlace(name, fullAddress, address);
                }
            });
            resultList.addView(row);
        }
    }

    /**
     * Only the asked fields go into the result.
     */
    private void returnPlace(String name, String fullAddress, Address address) {
        Intent data = new Intent();
        if (fields.contains(Place.Field.NAME.name())) {
            data.putExtra(Autocomplete.EXTRA_PLACE_NAME, name);
        }
        if (fields.contains(Place.Field.ADDRESS.name())) {
            data.putExtra(Autocomplete.EXTRA_PLACE_ADDRESS, fullAddress);
        }
        if (fields.contains(Place.Field.LAT_LNG.name()) && address.hasLatitude() && address.hasLongitude()) {
            data.putExtra(Autocomplete.EXTRA_PLACE_LAT_LNG, new double[]{address.getLatitude(), address.getLongitude()});
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
