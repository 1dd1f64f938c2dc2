/*
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException, for tests and local
 * runs: the app only catches it around MapsInitializer.initialize, which in the stand-in never
 * throws it.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    private static final long serialVersionUID = 1L;
}
