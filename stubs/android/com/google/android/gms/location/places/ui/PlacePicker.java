// Stand-in for the Places API picker: Places is not served here, so PlacePickerActivity picks a position instead.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {

    /**
     * The place in a result of PlacePickerActivity, or null if the result holds none.
     */
    public static Place getPlace(Intent data, Context context) {
        if (data == null || !data.hasExtra(PlacePickerActivity.LATITUDE)) {
            return null;
        }
        final LatLng latLng = new LatLng(data.getDoubleExtra(PlacePickerActivity.LATITUDE, 0),
                data.getDoubleExtra(PlacePickerActivity.LONGITUDE, 0));
        return new Place() {
            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    public static class IntentBuilder {

        /**
         * Never throws here: the picker needs no Google Play services.
         */
        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(activity, PlacePickerActivity.class);
        }
    }
}
