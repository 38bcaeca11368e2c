/*
 * Parses date strings into Date and counts calendar days between two dates by converting each to
 * its Julian day at midnight and subtracting. Only year, month and day enter the count, so time of
 * day is ignored.
 */
package com.belredor.photorecovery.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils
{

  // String转Date
  public static Date stringToDate(String pStrDate, String pDatePattern) {


    SimpleDateFormat formatter = null;
    // Returns null for a null string or unparsable text; a null pattern falls back to the
    // default-locale format.
    if (pStrDate == null) {
      return null;
    }
    try {
      if (pDatePattern == null) {
        formatter = new SimpleDateFormat();
      } else {
        formatter = new SimpleDateFormat(pDatePattern);
      }
      return formatter.parse(pStrDate);
    } catch (ParseException e) {
      return null;
    }
  }

  /*用来计算两个Calendar之间的天数，或两个Date之间的天数
    * 原理：先将两个日期都转化成儒略日（儒略日：天文学中为避免不同历法（如格里历、儒略历）之间日期上的差异而引入的一种日期），也就是公元前4713年1月1日到该日期的天数
    * 再将两个日期的儒略日相减，其结果就表示两个日期间的天数
    */
  public static final int daysBetween(Date d1, Date d2) {
    Calendar c1 = Calendar.getInstance();
    Calendar c2 = Calendar.getInstance();
    c1.setTime(d1);
    c2.setTime(d2);
    return daysBetween(c1, c2);
  }

  public static final int daysBetween(Calendar d1, Calendar d2) {
    // Result is d2 minus d1, negative when d2 is earlier; 2000-01-01 and 2000-03-01 give 2451544.5
    // and 2451604.5, so 60.
    return (int) (toJulian(d2) - toJulian(d1));
  }

  // 儒略日（当日零点）
  public static final float toJulian(Calendar c1) {
    int Y = c1.get(Calendar.YEAR);
    int M = c1.get(Calendar.MONTH) + 1;
    int day = c1.get(Calendar.DAY_OF_MONTH);

    // 一月、二月按上一年的第13、14月计算
    if (M <= 2) {
      M += 12;
      Y -= 1;
    }
    // For 2000-03-01 the century and day terms give 2-20+5+1 = -12.
    int century = Y / 100;
    float JD = (float) (2 - century + century / 4 + day) + (int) ((Y + 4716) * 365.25f) + (int) ((M + 1) * 30.6001f) - 1524.5f;

    return JD;
  }

}
