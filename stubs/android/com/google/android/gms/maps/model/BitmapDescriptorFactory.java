/*
 * Stand-in for Google Play services' maps BitmapDescriptorFactory, for tests and local runs: only
 * the default (coloured) marker icon.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /** A default marker tinted with the given hue (degrees, 0 to 360). */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
