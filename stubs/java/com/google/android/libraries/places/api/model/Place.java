// Stand-in for Place of the Places SDK (com.google.android.libraries.places:places), whose served
// versions lack the Autocomplete widget API the app uses: a picked place's name, address and
// coordinates (null when not asked for or not known). Geocoder gives no place id, so the ID field
// can be asked for but is never filled.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * No getId here, unlike the SDK's Place.
 */
public final class Place {
    /**
     * The SDK's Place.Field has many more values, such as PHONE_NUMBER and RATING.
     */
    public enum Field {
        ID, NAME, ADDRESS, LAT_LNG
    }

    private final String name;
    private final String address;
    private final LatLng latLng;

    private Place(Builder builder) {
        name = builder.name;
        address = builder.address;
        latLng = builder.latLng;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public static final class Builder {
        private String name;
        private String address;
        private LatLng latLng;

        private Builder() {
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setAddress(String address) {
            this.address = address;
            return this;
        }

        public Builder setLatLng(LatLng latLng) {
            this.latLng = latLng;
            return this;
        }

        public Place build() {
            return new Place(this);
        }
    }
}
