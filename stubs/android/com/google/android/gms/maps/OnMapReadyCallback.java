// Stand-in for the Google Maps ready callback: the real Maps SDK needs Google Play services, which this host lacks.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
