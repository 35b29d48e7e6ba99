// Stand-in for play-services-maps SupportMapFragment on the support library: its view is a MapView stand-in sharing the fragment's GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.map = new GoogleMap(options);
        return fragment;
    }

    private GoogleMap map() {
        if (map == null) map = new GoogleMap(null);
        return map;
    }

    public void getMapAsync(OnMapReadyCallback callback) { map().deliverTo(callback); }

    /** The pre-2016 accessor the app still calls; the stand-in's map is ready at once. */
    public GoogleMap getMap() { return map(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(inflater.getContext(), map());
    }
}
