package org.caldeto.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stores dates as text that sorts in time order, to the second, in UTC.
 */
public class DateConverter {

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static Date parseDate(String text) throws ParseException {
        return format().parse(text);
    }

    public static String formatDate(Date date) {
        return format().format(date);
    }
}
