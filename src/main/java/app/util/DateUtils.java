/*
 * Static date helpers for getting the year, strictly parsing strings and adding days, each
 * building its own formatter or calendar per call.
 */
package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtils {

    /**
     * 返回日期的年
     */
    public static String formatYear(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
        return simpleDateFormat.format(date);
    }

    /**
     * 字符串转日期
     *
     * @param value   时间
     * @param pattern 格式
     */
    public static Date parseDate(String value, String pattern) {
        if (value != null) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
                // Non-lenient parsing rejects out-of-range fields, e.g. month 13 with pattern
                // "yyyy-MM" fails instead of rolling into the next year.
                dateFormat.setLenient(false);
                return dateFormat.parse(value);
            } catch (ParseException e) {
            }
        }
        // Null input and unparseable text both end here and return null.
        return null;
    }

    /**
     * 添加天
     */
    public static Date addDays(Date date, int days) {
        // GMT has no daylight-saving shifts, so each added day is exactly 24 hours; negative
        // counts move backward.
        Calendar calendar = GregorianCalendar.getInstance(TimeZone
                .getTimeZone("GMT"));
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

}
