/*
 * Extends the shared calendar manager only to list the seven days of the selected week.
 */
package com.ralrito.crm.weekreportcalendar.manager;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.List;

/**
 * 周报日历的状态，另给出选中日期所在的一周（周一到周日）
 */
public class CalendarManager extends com.ralrito.crm.calendarAndWeek.manager.CalendarManager {

    public CalendarManager(LocalDate selected, State state, LocalDate minDate, LocalDate maxDate) {
        super(selected, state, minDate, maxDate);
    }

    public List<Day> getWeekDataList() {
        List<Day> days = new ArrayList<Day>();
        // withDayOfWeek(MONDAY) stays inside the same Monday-to-Sunday week, so a selected Sunday
        // maps back six days, not forward one. The loop then adds 0 to 6 days to get Monday
        // through Sunday.
        LocalDate monday = getSelectedDay().withDayOfWeek(DateTimeConstants.MONDAY);
        for (int i = 0; i < 7; i++) {
            days.add(new Day(monday.plusDays(i)));
        }
        return days;
    }
}
