/*
 * Parses date strings by trying two patterns in turn, and formats dates with the first pattern.
 * Both run in the Europe/Amsterdam time zone with the US locale. parse returns the first
 * successful result and throws only when every pattern fails.
 */
package nl.bribezo.goov_new.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO-8601 formatted datetime parsing
 *
 */

public abstract class DateUtil {
    /**
     * The order is the order of attempts. The second pattern also takes a 'T' separator and a zone
     * offset, and a parsed offset wins over the Amsterdam zone.
     */
    private static final String[] ISO_8601 = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ssX"};
    private static final String FORMAT = ISO_8601[0];

    public static Date parse(String s) throws ParseException {
        for(String format : ISO_8601)
        {
            // A new SimpleDateFormat is made per call because instances are not thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
            try {
                return sdf.parse(s);
            } catch (ParseException e) {
            }
        }
        throw new ParseException("Could not parse string '" + s + "' as date.", -1);
    }

    public static String format(Date d)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
        return sdf.format(d);
    }
}
