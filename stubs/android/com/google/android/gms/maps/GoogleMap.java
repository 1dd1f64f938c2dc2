/*
 * Stand-in for Google Play services' GoogleMap, for tests and local runs: keeps the camera, map
 * type, markers, the shown info window and the listeners, and shows them on the map surface of its
 * SupportMapFragment once that has a view. Nothing is drawn beyond plain views: each marker is a
 * small child view of the surface (tag = the Marker, content description "marker: <title>"), the
 * info window is a child view with tag "infowindow" (content description "info window"), and the
 * my-location control is a Button with content description "my location". Clicking those views,
 * or tapping the surface elsewhere, reaches the listeners the way a user's tap would.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    /**
     * The real GoogleMap also has MAP_TYPE_NONE (0) and MAP_TYPE_TERRAIN (3); these are not
     * defined here, and showMapType draws them like normal.
     */
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    /** Surface size used for the projection while the surface has no size (or no view) yet. */
    static final int DEFAULT_WIDTH = 320;
    static final int DEFAULT_HEIGHT = 480;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        /** Return true when handled; false lets the map show the marker's info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener {
        /** Return true when handled; false lets the map do its default (nothing, here). */
        boolean onMyLocationButtonClick();
    }

    public interface InfoWindowAdapter {
        /** The whole info window, or null to fall back to getInfoContents. */
        View getInfoWindow(Marker marker);

        /** The info window's contents, or null for the default title/snippet text. */
        View getInfoContents(Marker marker);
    }

    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2f).build();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private final List<Marker> markers = new ArrayList<Marker>();
    private Marker infoWindowMarker;

    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMapClickListener onMapClickListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    private MapSurface surface;

    private final Marker.Owner markerOwner = new Marker.Owner() {
        @Override
        public void showInfoWindow(Marker marker) {
            showInfoWindowFor(marker);
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (marker == infoWindowMarker) {
                GoogleMap.this.hideInfoWindow();
            }
        }

        @Override
        public void remove(Marker marker) {
            removeMarker(marker);
        }
    };

    GoogleMap() {
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves the camera at once (no animation) and then calls the camera-change listener. */
    public final void animateCamera(CameraUpdate update) {
        camera = update.position;
        if (surface != null) {
            surface.placeChildren();
        }
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(camera);
        }
    }

    public final Projection getProjection() {
        int width = surface != null && surface.getWidth() > 0 ? surface.getWidth() : DEFAULT_WIDTH;
        int height = surface != null && surface.getHeight() > 0 ? surface.getHeight() : DEFAULT_HEIGHT;
        return new Projection(camera, width, height);
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markerOwner);
        markers.add(marker);
        if (surface != null) {
            surface.addMarkerView(marker);
        }
        return marker;
    }

    /** Removes every marker and the info window. */
    public final void clear() {
        markers.clear();
        infoWindowMarker = null;
        if (surface != null) {
            surface.hideInfoWindow();
            surface.removeAllMarkerViews();
        }
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        mapType = type;
        if (surface != null) {
            surface.showMapType(type);
        }
    }

    /** Shows (true) or hides (false) the my-location control on the surface. */
    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (surface != null) {
            surface.setMyLocationButtonShown(enabled);
        }
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public final void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // ---- Surface plumbing (package-private) ----

    void attachSurface(MapSurface newSurface) {
        surface = newSurface;
        for (Marker marker : markers) {
            newSurface.addMarkerView(marker);
        }
        newSurface.showMapType(mapType);
        newSurface.setMyLocationButtonShown(myLocationEnabled);
        if (infoWindowMarker != null) {
            showInfoWindowFor(infoWindowMarker);
        }
    }

    void detachSurface(MapSurface oldSurface) {
        if (surface == oldSurface) {
            surface = null;
        }
    }

    /** A click on a marker's view. */
    void markerClicked(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        boolean handled = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        // A false return only shows the info window here; the real map also moves the camera to
        // the marker.
        if (!handled) {
            showInfoWindowFor(marker);
        }
    }

    /** A click on the info window's view. */
    void infoWindowClicked(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** A tap on the surface away from markers, info window and controls; closes the info window. */
    void surfaceTapped(float x, float y) {
        LatLng point = getProjection().latLngAt(x, y);
        hideInfoWindow();
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    /** A click on the my-location control. */
    void myLocationClicked() {
        if (onMyLocationButtonClickListener != null) {
            onMyLocationButtonClickListener.onMyLocationButtonClick();
        }
        // Default handling (the listener returned false or there is none): the stand-in has no
        // location of its own, so the camera stays where it is.
    }

    private void showInfoWindowFor(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        infoWindowMarker = marker;
        if (surface == null) {
            // Built when the surface is attached.
            return;
        }
        View content = infoWindowView(marker, surface.getContext());
        if (content == null) {
            infoWindowMarker = null;
            surface.hideInfoWindow();
        } else {
            surface.showInfoWindow(marker, content);
        }
    }

    private void hideInfoWindow() {
        infoWindowMarker = null;
        if (surface != null) {
            surface.hideInfoWindow();
        }
    }

    private void removeMarker(Marker marker) {
        if (!markers.remove(marker)) {
            return;
        }
        if (marker == infoWindowMarker) {
            hideInfoWindow();
        }
        if (surface != null) {
            surface.removeMarkerView(marker);
        }
    }

    /** Asks the adapter (window, then contents), else shows title and snippet; null for nothing. */
    private View infoWindowView(Marker marker, Context context) {
        if (infoWindowAdapter != null) {
            View view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                // Contents are used bare here, as the whole window; the real map puts them inside
                // its default window frame.
                view = infoWindowAdapter.getInfoContents(marker);
            }
            if (view != null) {
                return view;
            }
        }
        String title = marker.getTitle();
        String snippet = marker.getSnippet();
        if (title == null && snippet == null) {
            return null;
        }
        TextView text = new TextView(context);
        StringBuilder sb = new StringBuilder();
        if (title != null) {
            sb.append(title);
        }
        if (snippet != null) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(snippet);
        }
        text.setText(sb.toString());
        text.setBackgroundColor(0xFFFFFFFF);
        text.setTextColor(0xFF000000);
        text.setPadding(12, 8, 12, 8);
        return text;
    }
}
