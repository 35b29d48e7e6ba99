// Stand-in for play-services-maps CameraUpdate: a camera move, applied by the GoogleMap stand-in.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int width, height, padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int width, int height, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /** A bounds move centres the bounds and levels the camera (bearing and tilt 0); with nothing rendered the zoom stays. */
    CameraPosition apply(CameraPosition current) {
        return position != null ? position : new CameraPosition(bounds.getCenter(), current.zoom, 0, 0);
    }
}
