// Stand-in for play-services-maps GoogleMapOptions: the initial map type and UI settings.
package com.google.android.gms.maps;

/**
 * Covers only map type and six UI switches; the real options also carry the camera, lite mode and
 * more.
 */
public final class GoogleMapOptions {
    int mapType = GoogleMap.MAP_TYPE_NORMAL;
    boolean compassEnabled = true;
    boolean rotateGesturesEnabled = true;
    boolean tiltGesturesEnabled = true;
    boolean zoomControlsEnabled = true;
    boolean zoomGesturesEnabled = true;
    boolean scrollGesturesEnabled = true;

    public GoogleMapOptions mapType(int mapType) { this.mapType = mapType; return this; }

    public GoogleMapOptions compassEnabled(boolean enabled) { compassEnabled = enabled; return this; }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) { rotateGesturesEnabled = enabled; return this; }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) { tiltGesturesEnabled = enabled; return this; }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; return this; }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) { zoomGesturesEnabled = enabled; return this; }

    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) { scrollGesturesEnabled = enabled; return this; }
}
