// Stand-in for play-services-maps Marker: a marker on a GoogleMap stand-in, keeping its state until removed.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> owner;
    private LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private boolean flat;
    private float rotation;
    private boolean visible = true;

    /** Made by GoogleMap.addMarker, which passes the map's marker list. */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        if (options.getPosition() == null) throw new IllegalArgumentException("no position");
        this.owner = owner;
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
        flat = options.isFlat();
        owner.add(this);
    }

    public void remove() { owner.remove(this); }

    public void setPosition(LatLng position) {
        if (position == null) throw new NullPointerException("a marker needs a position");
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }

    public void setFlat(boolean flat) { this.flat = flat; }

    public void setRotation(float rotation) { this.rotation = rotation; }

    public float getRotation() { return rotation; }

    /**
     * Visibility, rotation, flatness and icon are only stored here; unlike a Maps SDK marker,
     * nothing is ever drawn.
     */
    public void setVisible(boolean visible) { this.visible = visible; }
}
