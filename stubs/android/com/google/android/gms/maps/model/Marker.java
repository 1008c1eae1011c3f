// Stand-in for the Google Maps marker: the real Maps SDK needs Google Play services, which this host lacks.
package com.google.android.gms.maps.model;

import android.view.View;

/**
 * A dot on the stand-in map view, which is redrawn when the marker moves.
 */
public class Marker {

    private LatLng position;
    private final boolean draggable;
    private final View map;

    public Marker(MarkerOptions options, View map) {
        position = options.getPosition();
        draggable = options.isDraggable();
        this.map = map;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.invalidate();
    }

    public boolean isDraggable() {
        return draggable;
    }
}
