package app.mobile.attendance.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The date format of the v4 server: local time, e.g. "2024-05-01T09:30:00".
 */
public class DateUtil {
    public static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    public static String format(Date date) {
        return new SimpleDateFormat(PATTERN, Locale.US).format(date);
    }

    public static Date parse(String text) throws ParseException {
        return new SimpleDateFormat(PATTERN, Locale.US).parse(text);
    }
}
