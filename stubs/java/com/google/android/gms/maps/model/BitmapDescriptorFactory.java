// Stand-in for play-services-maps BitmapDescriptorFactory: makes descriptors that keep their source.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Only three of the real ten hue constants; descriptors record their source and load no image.
 */
public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;
    public static final float HUE_GREEN = 120.0f;
    public static final float HUE_VIOLET = 270.0f;

    private BitmapDescriptorFactory() { }

    public static BitmapDescriptor fromResource(int resourceId) { return new BitmapDescriptor(resourceId, null, Float.NaN); }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        if (bitmap == null) throw new NullPointerException("null bitmap");
        return new BitmapDescriptor(0, bitmap, Float.NaN);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        if (hue < 0 || hue >= 360) throw new IllegalArgumentException("hue must be in [0, 360)");
        return new BitmapDescriptor(0, null, hue);
    }
}
