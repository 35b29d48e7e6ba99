// Stand-in for play-services-maps GoogleMap: draws nothing; keeps the markers, polylines, camera, style and settings it is given.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * No call checks for the main thread, as the real map does.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings;
    private final int mapType;
    private final int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private MapStyleOptions style;

    GoogleMap(GoogleMapOptions options) {
        GoogleMapOptions o = options == null ? new GoogleMapOptions() : options;
        mapType = o.mapType;
        uiSettings = new UiSettings(o);
    }

    /** Hands the map to the callback on the main thread, as getMapAsync does. */
    void deliverTo(final OnMapReadyCallback callback) {
        MAIN.post(new Runnable() {
            @Override public void run() { callback.onMapReady(GoogleMap.this); }
        });
    }

    public Marker addMarker(MarkerOptions options) { return new Marker(options, markers); }

    public Polyline addPolyline(PolylineOptions options) { return new Polyline(options, polylines); }

    public void moveCamera(CameraUpdate update) { camera = update.apply(camera); }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        // The move is instant and onFinish runs before this returns, whereas the real map calls it
        // once the animation ends.
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    public CameraPosition getCameraPosition() { return camera; }

    public UiSettings getUiSettings() { return uiSettings; }

    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        // Always reports success; the real map returns false when the style cannot be parsed.
        return true;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    /** With nothing to render, the map counts as loaded right after the current main-thread work. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null) return;
        MAIN.post(new Runnable() {
            @Override public void run() { callback.onMapLoaded(); }
        });
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
