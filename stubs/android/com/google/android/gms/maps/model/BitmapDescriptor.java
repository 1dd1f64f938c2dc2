/*
 * Stand-in for Google Play services' maps BitmapDescriptor, for tests and local runs: an opaque
 * marker icon handle. The stand-in draws every marker the same, so it only remembers the hue it
 * was made with.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
