/*
 * Stand-in for Google Play services' maps VisibleRegion, for tests and local runs: only the
 * bounding box of what the map surface shows.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
