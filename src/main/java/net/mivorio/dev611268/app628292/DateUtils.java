/*
 * Converts between Date and the fixed-width UTC text stored in the feed tables. Because every
 * field from year down to second is zero-padded, plain string order equals time order. parse reads
 * back exactly what format writes.
 */
package net.mivorio.dev611268.app628292;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as stored in the feed database: UTC text that sorts in time order.
 */
public final class DateUtils {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    private DateUtils() {
    }

    private static SimpleDateFormat format() {
        // A new formatter per call keeps threads from sharing one SimpleDateFormat, whose format
        // and parse keep mutable state.
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Non-lenient parsing rejects out-of-range fields, such as month 13, instead of rolling
        // them over.
        format.setLenient(false);
        return format;
    }

    public static String format(Date date) {
        return format().format(date);
    }

    public static String formatNow() {
        return format(new Date());
    }

    /**
     * Returns null for text that is not a stored date.
     */
    public static Date parse(String text) {
        try {
            return format().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
