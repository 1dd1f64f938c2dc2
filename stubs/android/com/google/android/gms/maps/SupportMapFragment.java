/*
 * Stand-in for Google Play services' maps SupportMapFragment, for tests and local runs: a
 * support-library fragment (it can be inflated from a layout <fragment> tag) whose view is a plain
 * map surface. Its GoogleMap exists from construction on, so getMap() never returns null, and is
 * shown on the surface once the view is created.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private MapSurface surface;

    public SupportMapFragment() {
    }

    /** The fragment's map; never null, also before the view exists. */
    public final GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        surface = new MapSurface(inflater.getContext(), map);
        map.attachSurface(surface);
        return surface;
    }

    @Override
    public void onDestroyView() {
        if (surface != null) {
            map.detachSurface(surface);
            surface = null;
        }
        super.onDestroyView();
    }
}
