/*
 * Turns a latitude and longitude into a place name using the platform Geocoder, falling back to
 * the localized unknown string when no name is found.
 */
package se.norsaria.mittinaturen.helpers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

import se.norsaria.mittinaturen.R;

public class MapHelper {

    public static String ConvertPointToLocation(float lat, float lng, Context context) {
        String _Location = context.getString(R.string.unknown);
        try {
            Geocoder gcd = new Geocoder(context, Locale.getDefault());
            // Asks for up to five candidate addresses, in the order the geocoder returns them; the
            // float arguments widen to double.
            List<Address> addresses = gcd.getFromLocation(lat, lng, 5);
            // The first address with a locality wins; failing that, the first whose feature name
            // is not a whole number is used, so "12" is skipped but "12A" is taken.
            for (Address address : addresses) {
                if (address.getLocality() != null) {
                    _Location = address.getLocality();
                    break;
                } else {
                    if (address.getFeatureName() != null) {
                        try {
                            //Some address features are housenumbers, avoid those
                            Integer.parseInt(address.getFeatureName());
                        } catch (NumberFormatException e) {
                            _Location = address.getFeatureName();
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            _Location = context.getString(R.string.unknown);
        }
        return _Location;
    }

}
