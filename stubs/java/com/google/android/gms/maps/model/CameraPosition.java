// Stand-in for play-services-maps CameraPosition: target, zoom, tilt and bearing (normalised to [0, 360)).
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        // No check that tilt lies in [0, 90], which the real constructor rejects otherwise.
        if (target == null) throw new NullPointerException("null camera target");
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = (bearing % 360 + 360) % 360;
    }

    public static Builder builder(CameraPosition camera) { return new Builder(camera); }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CameraPosition)) return false;
        CameraPosition c = (CameraPosition) o;
        return target.equals(c.target) && zoom == c.zoom && tilt == c.tilt && bearing == c.bearing;
    }

    @Override
    public int hashCode() { return java.util.Arrays.hashCode(new Object[]{target, zoom, tilt, bearing}); }

    @Override
    public String toString() { return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}"; }

    /**
     * Only bearing can be changed; the real builder also sets target, zoom and tilt.
     */
    public static final class Builder {
        private LatLng target;
        private float zoom, tilt, bearing;

        public Builder(CameraPosition camera) {
            target = camera.target;
            zoom = camera.zoom;
            tilt = camera.tilt;
            bearing = camera.bearing;
        }

        public Builder bearing(float bearing) { this.bearing = bearing; return this; }

        public CameraPosition build() { return new CameraPosition(target, zoom, tilt, bearing); }
    }
}
