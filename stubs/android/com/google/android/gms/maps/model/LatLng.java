// Stand-in for the Google Maps position: the real Maps SDK needs Google Play services, which this host lacks.
package com.google.android.gms.maps.model;

/**
 * Latitude is clamped to [-90, 90] and longitude wrapped into [-180, 180).
 */
public class LatLng {

    /**
     * No equals or hashCode here, so two LatLngs with the same values are not equal, unlike Google
     * Maps' LatLng.
     */
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = longitude >= -180 && longitude < 180 ? longitude : ((longitude + 180) % 360 + 360) % 360 - 180;
    }
}
