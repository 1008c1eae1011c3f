// Stand-in for the Google Maps map: the real Maps SDK needs Google Play services, which this host lacks.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain view with no tiles: the camera and markers live in memory, markers are drawn as dots.
 * The view's centre is the camera target, and a pixel spans 360 / (256 * 2^zoom) degrees per dp
 * on both axes. A tap is a map click there; a draggable marker follows a finger that starts on it.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    final View view;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private final List<Marker> markers = new ArrayList<>();
    private OnMapClickListener mapClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerDragListener markerDragListener;

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        if (update.zoom != null) {
            zoom = update.zoom;
        }
        view.invalidate();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(new CameraPosition(target));
        }
    }

    /**
     * Moves at once: nothing is animated here.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /**
     * Only the normal map exists here.
     */
    public void setMapType(int type) {
    }

    /**
     * No my-location layer is drawn here.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    private double degreesPerPixel() {
        return 360.0 / (256 * Math.pow(2, zoom) * view.getResources().getDisplayMetrics().density);
    }

    private LatLng toLatLng(float x, float y) {
        double d = degreesPerPixel();
        // Latitude is linear in y here, unlike the Mercator projection of Google Maps, where a
        // degree of latitude takes more pixels away from the equator.
        return new LatLng(target.latitude - (y - view.getHeight() / 2f) * d,
                target.longitude + (x - view.getWidth() / 2f) * d);
    }

    private float toX(LatLng position) {
        return (float) (view.getWidth() / 2f + (position.longitude - target.longitude) / degreesPerPixel());
    }

    private float toY(LatLng position) {
        return (float) (view.getHeight() / 2f - (position.latitude - target.latitude) / degreesPerPixel());
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private class MapView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float radius = 8 * getResources().getDisplayMetrics().density;
        private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        private Marker touched;
        private boolean dragging;
        private float downX, downY;

        MapView(Context context) {
            super(context);
            setBackgroundColor(0xFFE5E3DF);
            paint.setColor(Color.RED);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (Marker marker : markers) {
                canvas.drawCircle(toX(marker.getPosition()), toY(marker.getPosition()), radius, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    downX = x;
                    downY = y;
                    touched = markerAt(x, y);
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // A drag starts as soon as the finger moves past the touch slop, unlike Google
                    // Maps, where a marker must be long-pressed before it can be dragged.
                    if (touched != null && !dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
                        dragging = true;
                        if (markerDragListener != null) markerDragListener.onMarkerDragStart(touched);
                    }
                    if (dragging) {
                        touched.setPosition(toLatLng(x, y));
                        if (markerDragListener != null) markerDragListener.onMarkerDrag(touched);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        if (markerDragListener != null) markerDragListener.onMarkerDragEnd(touched);
                    } else if (mapClickListener != null) {
                        mapClickListener.onMapClick(toLatLng(x, y));
                    }
                    touched = null;
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    touched = null;
                    dragging = false;
                    return true;
            }
            return super.onTouchEvent(event);
        }

        /**
         * The topmost draggable marker within three dot radii of the point, or null.
         */
        private Marker markerAt(float x, float y) {
            for (int i = markers.size() - 1; i >= 0; i--) {
                Marker marker = markers.get(i);
                if (marker.isDraggable() && Math.hypot(toX(marker.getPosition()) - x, toY(marker.getPosition()) - y) < 3 * radius) {
                    return marker;
                }
            }
            return null;
        }
    }
}
