/*
 * Stand-in for Google Play services' maps Projection, for tests and local runs: converts between
 * map coordinates and pixels on the map surface for one camera position and surface size (Web
 * Mercator, a 256 px square world at zoom 0 that doubles with each zoom step, camera target at
 * the surface's centre). A snapshot: it does not follow later camera moves.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private static final double TILE_SIZE = 256.0;
    /** Web Mercator's latitude limit, where the square world ends. */
    private static final double MAX_LATITUDE = 85.05112877980659;

    private final int width;
    private final int height;
    private final double worldSize;
    private final double centerX;
    private final double centerY;

    /**
     * Only target and zoom are used here; the real projection also follows the camera's bearing
     * and tilt.
     */
    Projection(CameraPosition camera, int width, int height) {
        this.width = width;
        this.height = height;
        this.worldSize = TILE_SIZE * Math.pow(2.0, camera.zoom);
        this.centerX = worldX(camera.target.longitude);
        this.centerY = worldY(camera.target.latitude);
    }

    /** Pixel position on the surface of the given point (may lie outside the surface). */
    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - centerX;
        // Use the copy of the world nearest to the camera target.
        if (dx > worldSize / 2) {
            dx -= worldSize;
        } else if (dx < -worldSize / 2) {
            dx += worldSize;
        }
        double dy = worldY(location.latitude) - centerY;
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    /** The map point under the given pixel of the surface. */
    public LatLng fromScreenLocation(Point point) {
        return latLngAt(point.x, point.y);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northeast = latLngAt(width, 0);
        LatLng southwest = latLngAt(0, height);
        if (width >= worldSize) {
            // The whole width of the world is in view.
            northeast = new LatLng(northeast.latitude, 180.0);
            southwest = new LatLng(southwest.latitude, -180.0);
        }
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    LatLng latLngAt(double x, double y) {
        double wx = centerX + (x - width / 2.0);
        double wy = centerY + (y - height / 2.0);
        wy = Math.max(0.0, Math.min(worldSize, wy));
        double longitude = wx / worldSize * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * wy / worldSize))));
        return new LatLng(latitude, longitude);
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * worldSize;
    }
}
