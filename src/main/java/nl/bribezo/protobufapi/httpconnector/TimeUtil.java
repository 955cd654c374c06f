package nl.bribezo.protobufapi.httpconnector;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times as the API sends and the screens show them.
 */
public final class TimeUtil {

    /**
     * The current time in milliseconds since the epoch, as the change time of a status update.
     */
    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * The clock time of a date in the device's time zone, such as "09:05".
     */
    public static String parseTime(Date date) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(date);
    }
}
