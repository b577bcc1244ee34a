/*
 * Stand-in for the maker's juno library (not served by any registry): juno.util.Dates,
 * written from the callers in src/main/java. Note the argument orders: parseDate(value, pattern)
 * but parse(pattern, value).
 */
package juno.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class Dates {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private Dates() {
    }

    public static String format(String pattern) {
        return format(pattern, new Date());
    }

    public static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String dateTimeFormat(Date date) {
        return format(DATE_TIME, date);
    }

    public static String dateTimeFormat(long millis) {
        return format(DATE_TIME, new Date(millis));
    }

    /** Today at 00:00:00.000, local time. */
    public static Calendar calendarWithoutTime() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static Date parseDate(String value, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(value);
    }

    public static Date parse(String pattern, String value) throws ParseException {
        return parseDate(value, pattern);
    }
}
