/*
 * Stand-in for Google Play services' maps MapsInitializer, for tests and local runs: there is
 * nothing to set up, so initialize always succeeds.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
        // Nothing to do: the stand-in map needs no services.
    }
}
