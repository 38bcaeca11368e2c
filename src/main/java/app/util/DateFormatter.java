/*
 * Formats millisecond timestamps as year-month-day strings through one shared static
 * SimpleDateFormat.
 */
package app.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * 功能：日期工具
 */
public class DateFormatter {
    public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public static String formatDate(long time) {
        return dateFormat.format(time);
    }
}
