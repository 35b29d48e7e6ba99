// Stand-in for play-services-maps MapView: a plain FrameLayout holding a GoogleMap stand-in; the lifecycle calls have nothing to do.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Lifecycle calls do nothing and nothing is drawn, so forwarding them, which the real view needs,
 * has no effect here.
 */
public class MapView extends FrameLayout {
    private final GoogleMap map;

    public MapView(Context context) { this(context, (AttributeSet) null); }

    public MapView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        map = new GoogleMap(null);
    }

    MapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
    }

    public void getMapAsync(OnMapReadyCallback callback) { map.deliverTo(callback); }

    public void onCreate(Bundle savedInstanceState) { }

    public void onStart() { }

    public void onResume() { }

    public void onPause() { }

    public void onStop() { }

    public void onDestroy() { }

    public void onLowMemory() { }

    public final void onSaveInstanceState(Bundle outState) { }
}
