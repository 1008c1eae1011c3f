// Stand-in for the Places API place: Places is not served here; the stand-in picker returns only a position.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    /**
     * Only a position here; a Places API Place also carries an id, a name and an address.
     */
    LatLng getLatLng();
}
