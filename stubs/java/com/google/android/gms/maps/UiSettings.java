// Stand-in for play-services-maps UiSettings: keeps the map's UI switches.
package com.google.android.gms.maps;

/**
 * Only five setters and no getters, so switches set here cannot be read back as on the real class.
 */
public final class UiSettings {
    private boolean compassEnabled;
    private boolean rotateGesturesEnabled;
    private boolean tiltGesturesEnabled;
    private boolean zoomControlsEnabled;
    private boolean zoomGesturesEnabled;
    private boolean scrollGesturesEnabled;
    private boolean mapToolbarEnabled = true;

    UiSettings(GoogleMapOptions options) {
        compassEnabled = options.compassEnabled;
        rotateGesturesEnabled = options.rotateGesturesEnabled;
        tiltGesturesEnabled = options.tiltGesturesEnabled;
        zoomControlsEnabled = options.zoomControlsEnabled;
        zoomGesturesEnabled = options.zoomGesturesEnabled;
        scrollGesturesEnabled = options.scrollGesturesEnabled;
    }

    public void setCompassEnabled(boolean enabled) { compassEnabled = enabled; }

    public void setRotateGesturesEnabled(boolean enabled) { rotateGesturesEnabled = enabled; }

    public void setTiltGesturesEnabled(boolean enabled) { tiltGesturesEnabled = enabled; }

    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }

    public void setMapToolbarEnabled(boolean enabled) { mapToolbarEnabled = enabled; }
}
