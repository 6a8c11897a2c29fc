/*
 * Wraps a date, always passing true as the base constructor's second argument.
 */
package com.ralrito.crm.weekreportcalendar.manager;

import org.joda.time.LocalDate;

/**
 * 周报日历中的一天
 */
public class Day extends com.ralrito.crm.calendarAndWeek.manager.Day {

    public Day(LocalDate date) {
        super(date, true);
    }
}
