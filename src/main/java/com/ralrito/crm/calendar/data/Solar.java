/*
 * A year, month and day in public mutable fields, with no checks.
 */
package com.ralrito.crm.calendar.data;

/**
 * 公历日期，月份从1开始
 */
public class Solar {
    public int solarYear;
    /**
     * Calendar months start at 0, so callers add 1 when building a Solar.
     */
    public int solarMonth;
    public int solarDay;

    public Solar(int solarYear, int solarMonth, int solarDay) {
        this.solarYear = solarYear;
        this.solarMonth = solarMonth;
        this.solarDay = solarDay;
    }
}
