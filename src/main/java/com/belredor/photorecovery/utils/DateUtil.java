package com.belredor.photorecovery.utils;

import java.text.SimpleDateFormat;

/**
 * Dates with a pattern; the plain yyyy-MM-dd form is app.util.DateFormatter.formatDate.
 */
public class DateUtil {

    public static String millis2String(long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(millis);
    }
}
