/*
 * Date helpers that create a fresh SimpleDateFormat per call for any given pattern, and reuse one
 * fixed-pattern instance for compact current-time stamps.
 */
package com.ralrito.crm.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateFormatUtil {

    private final static SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSS");

    public static Date getCurrDate() {
        return new Date();
    }

    /**
     * A formatting failure is printed and yields an empty string instead of propagating.
     */
    public static String format(Date date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        String result = "";
        try {
            result = format.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null when the string does not match the pattern.
     */
    public static Date parse(String str, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        Date date = null;
        try {
            date = format.parse(str);
        } catch (Exception e) {
        }
        return date;
    }

    public static String getCurrTimeStr() {
        return format.format(new Date());
    }

    /**
     * Compares yyyy-MM-dd strings in the default time zone, so any time on the same calendar day
     * counts.
     */
    public static boolean isToDay(Date date) {
        String day = format(date, "yyyy-MM-dd");
        String today = format(new Date(), "yyyy-MM-dd");
        return day.equals(today);
    }

    /**
     * A timestamp from today shows as hour:minute, e.g. 09:05; older ones show month and day.
     */
    public static String getMessageTimeStr(long time) {
        String str;
        if (isToDay(new Date(time))) {
            str = format(new Date(time), "HH:mm");
        } else {
            str = format(new Date(time), "MM月dd日");
        }
        return str;
    }
   
}
