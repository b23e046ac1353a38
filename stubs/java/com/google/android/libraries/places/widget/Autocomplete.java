// Stand-in for Autocomplete of the Places SDK (com.google.android.libraries.places:places), whose
// served versions lack this widget API: builds the intent for the search screen
// (AutocompleteActivity) and reads the place or the error Status from its result.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {
    /**
     * Request: the names of the asked Place.Field values (String[]).
     */
    static final String EXTRA_FIELDS = "places/fields";
    /**
     * Result (RESULT_OK): the place's fields; the coordinates as double[]{latitude, longitude}.
     */
    static final String EXTRA_PLACE_NAME = "places/place_name";
    static final String EXTRA_PLACE_ADDRESS = "places/place_address";
    static final String EXTRA_PLACE_LAT_LNG = "places/place_lat_lng";
    /**
     * Result (AutocompleteActivity.RESULT_ERROR): the Status.
     */
    static final String EXTRA_STATUS = "places/status";

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {
        double[] latLng = intent.getDoubleArrayExtra(EXTRA_PLACE_LAT_LNG);
        return Place.builder()
                .setName(intent.getStringExtra(EXTRA_PLACE_NAME))
                .setAddress(intent.getStringExtra(EXTRA_PLACE_ADDRESS))
                .setLatLng(latLng != null ? new LatLng(latLng[0], latLng[1]) : null)
                .build();
    }

    public static Status getStatusFromIntent(Intent intent) {
        return intent.getParcelableExtra(EXTRA_STATUS);
    }

    /**
     * Only mode and fields are taken; the SDK's IntentBuilder also sets an initial query, country,
     * type filter and location bias.
     */
    public static class IntentBuilder {
        private final List<Place.Field> fields;

        /**
         * @param mode FULLSCREEN opens the plain search screen
         * @param fields the fields that the picked place carries; the others stay null
         */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            // The mode is dropped; in the SDK, OVERLAY and FULLSCREEN open different screens.
            this.fields = fields;
        }

        public Intent build(Context context) {
            String[] names = new String[fields.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = fields.get(i).name();
            }
            return new Intent(context, AutocompleteActivity.class).putExtra(EXTRA_FIELDS, names);
        }
    }
}
