/*
 * Stand-in for Google Play services' maps Marker, for tests and local runs: a marker placed on a
 * GoogleMap by addMarker. It keeps a copy of the options' position, title and snippet, and hands
 * showInfoWindow/hideInfoWindow/remove to the map that made it.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    /**
     * What a marker needs from the map that owns it. Plumbing for the stand-in GoogleMap (which
     * lives in another package); the app does not use it.
     */
    public interface Owner {
        void showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);

        void remove(Marker marker);
    }

    private final Owner owner;
    private final LatLng position;
    private final String title;
    private final String snippet;

    /** Made by the stand-in GoogleMap.addMarker; the app does not call it. */
    public Marker(MarkerOptions options, Owner owner) {
        this.owner = owner;
        this.position = options.getPosition() != null ? options.getPosition() : new LatLng(0, 0);
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /**
     * Shows this marker's info window, closing any other. Calling it again while shown asks the
     * map's InfoWindowAdapter for the view anew.
     */
    public void showInfoWindow() {
        owner.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        owner.hideInfoWindow(this);
    }

    /** Takes the marker (and its info window, if shown) off the map. */
    public void remove() {
        owner.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{title=" + title + ", position=" + position + "}";
    }
}
