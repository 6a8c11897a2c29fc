/*
 * An immutable date paired with the flag getWeeks computes from isShown; the calendar view uses
 * that flag to grey out and disable cells outside the shown span.
 */
package com.ralrito.crm.calendarAndWeek.manager;

import org.joda.time.LocalDate;

/**
 * 日历中的一天；current表示它属于当前显示的月（周视图中都为true）
 */
public class Day {

    private final LocalDate mDate;
    private final boolean mCurrent;

    public Day(LocalDate date, boolean current) {
        mDate = date;
        mCurrent = current;
    }

    public LocalDate getDate() {
        return mDate;
    }

    public boolean isCurrent() {
        return mCurrent;
    }
}
