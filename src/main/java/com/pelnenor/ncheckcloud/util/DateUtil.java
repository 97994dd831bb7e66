package com.pelnenor.ncheckcloud.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formats shared with the server and the date arithmetic the screens need.
 */
public class DateUtil {

    public static final DateFormat YMD_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final DateFormat YMDHMSS_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    // Adds the given number of seconds (negative goes back in time)
    public static Date addTime(Date date, long seconds) {
        return new Date(date.getTime() + seconds * 1000);
    }
}
