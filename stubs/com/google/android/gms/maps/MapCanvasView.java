// Stand-in map view for the maps library stand-in (not a class of the real library): draws a
// GoogleMap as plain shapes in Web Mercator around the camera, and turns taps into marker or map
// clicks. Not the real library.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * A tap goes to tap(): the nearest marker within HIT_DP of the point is clicked; otherwise the map
 * is clicked at the point that fromScreenPoint gives, which undoes toScreenPoint's projection
 * around the camera's target and zoom.
 */
public class MapCanvasView extends View {
    private static final double TILE_DP = 256;              // world width in dp at zoom 0
    private static final double MAX_LAT = 85.05112878;      // Web Mercator latitude limit
    private static final double EARTH_RADIUS_M = 6378137;
    private static final float MARKER_DP = 10;
    private static final float HIT_DP = 24;

    private final GoogleMap map;
    private final float density;
    private final int touchSlop;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX, downY, tapX, tapY;
    private boolean hasTap;
    private boolean moved;

    public MapCanvasView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    public GoogleMap getMap() {
        return map;
    }

    /*
    * Projection
    * */

    private static double worldSize(float zoom) {
        return TILE_DP * Math.pow(2, zoom);
    }

    private static double worldX(double lng, double world) {
        return (lng + 180) / 360 * world;
    }

    private static double worldY(double lat, double world) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    /**
     * Where a point is drawn, in view pixels.
     */
    public PointF toScreenPoint(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        double world = worldSize(camera.zoom);
        double dx = worldX(latLng.longitude, world) - worldX(camera.target.longitude, world);
        // Take the nearer copy of the world across the 180th meridian.
        if (dx > world / 2) {
            dx -= world;
        } else if (dx < -world / 2) {
            dx += world;
        }
        double dy = worldY(latLng.latitude, world) - worldY(camera.target.latitude, world);
        return new PointF((float) (getWidth() / 2f + dx * density), (float) (getHeight() / 2f + dy * density));
    }

    /**
     * The point under a view pixel.
     */
    public LatLng fromScreenPoint(float x, float y) {
        CameraPosition camera = map.getCameraPosition();
        double world = worldSize(camera.zoom);
        double wx = worldX(camera.target.longitude, world) + (x - getWidth() / 2f) / density;
        double wy = worldY(camera.target.latitude, world) + (y - getHeight() / 2f) / density;
        double lng = wx / world * 360 - 180;
        lng = ((lng + 180) % 360 + 360) % 360 - 180;
        wy = Math.max(0, Math.min(world, wy));
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world))));
        return new LatLng(lat, lng);
    }

    private float metresToPixels(double metres, double lat) {
        double world = worldSize(map.getCameraPosition().zoom);
        double metresPerDp = Math.cos(Math.toRadians(lat)) * 2 * Math.PI * EARTH_RADIUS_M / world;
        return (float) (metres / metresPerDp * density);
    }

    /*
    * Taps
    * */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    // A drag only cancels the tap, and the camera does not follow it, unlike the
                    // real map, which pans on a drag.
                    moved = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    tapX = event.getX();
                    tapY = event.getY();
                    hasTap = true;
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * A click without a touch point (for example from accessibility) taps the view centre.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        float x = hasTap ? tapX : getWidth() / 2f;
        float y = hasTap ? tapY : getHeight() / 2f;
        hasTap = false;
        tap(x, y);
        return true;
    }

    private void tap(float x, float y) {
        Marker hit = null;
        double best = HIT_DP * density;
        for (Marker marker : map.getMarkers()) {
            PointF p = toScreenPoint(marker.getPosition());
            double d = Math.hypot(p.x - x, p.y - y);
            if (d <= best) {
                best = d;
                hit = marker;
            }
        }
        if (hit != null) {
            map.clickMarker(hit);
        } else {
            map.clickMap(fromScreenPoint(x, y));
        }
    }

    /*
    * Drawing
    * */

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean satellite = map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE;
        // A flat colour is drawn where the real map draws tiles for its map type.
        canvas.drawColor(satellite ? Color.rgb(0x2F, 0x4F, 0x2F) : Color.rgb(0xF2, 0xEC, 0xDC));

        paint.setStyle(Paint.Style.STROKE);
        for (Circle circle : map.getCircles()) {
            CircleOptions c = circle.getOptions();
            PointF p = toScreenPoint(c.getCenter());
            paint.setColor(c.getStrokeColor());
            paint.setStrokeWidth(c.getStrokeWidth());
            canvas.drawCircle(p.x, p.y, metresToPixels(c.getRadius(), c.getCenter().latitude), paint);
        }

        paint.setTextSize(12 * density);
        for (Marker marker : map.getMarkers()) {
            PointF p = toScreenPoint(marker.getPosition());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.HSVToColor(new float[]{marker.getHue(), 1f, 1f}));
            canvas.drawCircle(p.x, p.y, MARKER_DP * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(p.x, p.y, MARKER_DP * density, paint);
            if (marker.getTitle() != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(satellite ? Color.WHITE : Color.BLACK);
                canvas.drawText(marker.getTitle(), p.x + (MARKER_DP + 4) * density, p.y + 4 * density, paint);
            }
        }
    }
}
