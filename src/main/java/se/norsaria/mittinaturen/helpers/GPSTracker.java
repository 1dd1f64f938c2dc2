package se.norsaria.mittinaturen.helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Tracks the device position over the GPS and network providers.
 */
public class GPSTracker implements LocationListener {

    private static final String TAG = "GPSTracker";
    // at most one update a minute, and only after moving 10 meters
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60;
    /**
     * In meters.
     */
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private final LocationManager locationManager;
    private Location location;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Requests updates from the enabled providers and returns the last known GPS location, else
     * the network one, else the last location reported to this tracker; null when none is
     * known.
     */
    public Location getLocation() {
        try {
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (isNetworkEnabled) {
                // Updates are delivered on the main looper, so this may be called from a thread
                // without a looper. Asking again with the same listener replaces the earlier
                // request.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
            }
            if (isGPSEnabled) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
            }
            // The GPS fix is preferred over the network one.
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) {
                last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            // With no last-known fix, the location kept from earlier updates is returned.
            if (last != null) {
                location = last;
            }
        } catch (SecurityException e) {
            // Location permission was not granted.
            Log.e(TAG, "No location permission", e);
        }
        // Null until some provider has produced a fix.
        return location;
    }

    /**
     * True when the GPS or the network provider is enabled.
     */
    public boolean canGetLocation() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Stops the location updates requested by getLocation().
     */
    public void stopUsingGPS() {
        // One listener serves both providers, so this stops both.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
