// Stand-in for the maps library's GoogleMap: keeps the markers, circles, camera and map type of
// one map, and hands taps on its view to the click listeners. Not the real library.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float MIN_ZOOM = 0f;
    private static final float MAX_ZOOM = 21f;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Circle> circles = new ArrayList<Circle>();
    private final UiSettings uiSettings = new UiSettings();
    private int nextMarkerId;
    private int nextCircleId;
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private View view;

    GoogleMap() {
    }

    /**
     * The view that shows this map. It is redrawn on every change; null while there is none.
     */
    void setView(View view) {
        this.view = view;
        redraw();
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        RemoveAction action = new RemoveAction(markers);
        Marker marker = new Marker("m" + nextMarkerId++, options, action);
        action.item = marker;
        markers.add(marker);
        redraw();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        RemoveAction action = new RemoveAction(circles);
        Circle circle = new Circle("c" + nextCircleId++, options, action);
        action.item = circle;
        circles.add(circle);
        redraw();
        return circle;
    }

    /**
     * A copy of the markers now on the map, oldest first.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /**
     * A copy of the circles now on the map, oldest first.
     */
    public List<Circle> getCircles() {
        return new ArrayList<Circle>(circles);
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        redraw();
    }

    /**
     * Moves the camera at once; the stand-in does not animate.
     */
    public void animateCamera(CameraUpdate update) {
        CameraPosition next = update.applyTo(camera);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        camera = new CameraPosition(next.target, zoom);
        redraw();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * The stand-in draws no device position, so the switch is taken and left.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * A tap on a marker. If no listener takes it (none set, or it returns false), the camera
     * centres on the marker.
     */
    void clickMarker(Marker marker) {
        boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!consumed) {
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
    }

    /**
     * A tap on the map away from any marker.
     */
    void clickMap(LatLng latLng) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(latLng);
        }
    }

    private class RemoveAction implements Runnable {
        private final List<?> list;
        private Object item;

        RemoveAction(List<?> list) {
            this.list = list;
        }

        @Override
        public void run() {
            if (list.remove(item)) {
                redraw();
            }
        }
    }
}
