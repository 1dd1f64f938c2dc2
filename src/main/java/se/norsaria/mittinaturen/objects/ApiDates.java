package se.norsaria.mittinaturen.objects;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The API's date format, "yyyy-MM-dd HH:mm:ss", read in the device time zone.
 */
class ApiDates {

    /**
     * Returns the parsed date, or previous when value is null or unparseable.
     */
    static Date parse(String value, Date previous) {
        if (value != null) {
            try {
                // A new format is made per call, since SimpleDateFormat instances are not
                // thread-safe and none is shared.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return previous;
    }

}
