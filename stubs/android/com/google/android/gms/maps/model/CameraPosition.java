// Stand-in for the Google Maps camera position: the real Maps SDK needs Google Play services, which this host lacks.
package com.google.android.gms.maps.model;

public class CameraPosition {

    /**
     * Only the target is kept here; Google Maps' CameraPosition also carries zoom, tilt and
     * bearing.
     */
    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
