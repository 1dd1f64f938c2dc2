/*
 * Stand-in for Google Play services' maps CameraPosition, for tests and local runs: where the map
 * looks (target) and how close (zoom; 0 shows the whole world in one 256 px tile, each step
 * doubles the scale). Built with CameraPosition.Builder.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        if (target == null) {
            throw new NullPointerException("null camera target");
        }
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }

    public static final class Builder {

        private LatLng target;
        private float zoom;

        public Builder() {
        }

        public Builder target(LatLng location) {
            this.target = location;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        /** Throws NullPointerException when no target was given. */
        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
