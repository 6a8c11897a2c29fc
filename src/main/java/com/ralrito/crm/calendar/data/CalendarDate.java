/*
 * Pairs a Solar date with a fixed in-month flag and a changeable selected flag;
 * CalendarViewFragment flips the selection on taps and repaints from it.
 */
package com.ralrito.crm.calendar.data;

/**
 * 月历中的一格：公历日期、是否属于本月、是否选中
 */
public class CalendarDate {

    private Solar solar;
    private boolean isInThisMonth;
    private boolean isSelect;

    public CalendarDate(Solar solar, boolean isInThisMonth) {
        this.solar = solar;
        this.isInThisMonth = isInThisMonth;
    }

    public Solar getSolar() {
        return solar;
    }

    public boolean isInThisMonth() {
        return isInThisMonth;
    }

    public boolean isSelect() {
        return isSelect;
    }

    /**
     * Selection starts false; only this setter changes it.
     */
    public void setIsSelect(boolean isSelect) {
        this.isSelect = isSelect;
    }
}
