/*
 * Stand-in for the platform's geocoding service, which a phone has behind android.location.Geocoder
 * and Robolectric has not: a Robolectric shadow that answers from a table of Swedish places
 * (places.tsv beside this file, read on first use). Named in robolectric.properties' shadows=.
 */
package geocoder;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class TableGeocoder {

    /** How far from a point a place may lie to be named for it. */
    public static final double NEAR_KM = 30;

    private static List<Address> places;

    /** Places whose name is the text (case-insensitive), then those whose name starts with it. */
    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
        String text = name.trim().toLowerCase(Locale.ROOT);
        List<Address> found = new ArrayList<Address>();
        for (Address place : places()) {
            if (place.getLocality().toLowerCase(Locale.ROOT).equals(text)) found.add(place);
        }
        for (Address place : places()) {
            String own = place.getLocality().toLowerCase(Locale.ROOT);
            if (!own.equals(text) && own.startsWith(text)) found.add(place);
        }
        return new ArrayList<Address>(found.subList(0, Math.min(max, found.size())));
    }

    /** The places within NEAR_KM of the point, nearest first. */
    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
        List<Address> near = new ArrayList<Address>();
        for (Address place : places()) {
            if (km(lat, lng, place) <= NEAR_KM) near.add(place);
        }
        near.sort(Comparator.comparingDouble(place -> km(lat, lng, place)));
        return new ArrayList<Address>(near.subList(0, Math.min(max, near.size())));
    }

    /** Distance in kilometres, as the app measures it (Location.distanceBetween). */
    private static double km(double lat, double lng, Address place) {
        float[] metres = new float[1];
        Location.distanceBetween(lat, lng, place.getLatitude(), place.getLongitude(), metres);
        return metres[0] / 1000.0;
    }

    private static synchronized List<Address> places() {
        if (places != null) return places;
        List<Address> read = new ArrayList<Address>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                TableGeocoder.class.getResourceAsStream("places.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null;) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\t");
                Address place = new Address(Locale.getDefault());
                place.setLocality(f[0]);
                place.setLatitude(Double.parseDouble(f[1]));
                place.setLongitude(Double.parseDouble(f[2]));
                read.add(place);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the places table", e);
        }
        return places = read;
    }
}
