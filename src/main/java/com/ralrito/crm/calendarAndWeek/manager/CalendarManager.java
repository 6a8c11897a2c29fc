/*
 * Holds the state behind the collapsible calendar: the selected day, the allowed range, and
 * whether a month or a Monday-to-Sunday week is shown. mActive marks the start of the shown span.
 * selectDay, toggleView and page keep mActive on a month's 1st or a week's Monday. activeEnd
 * derives the span's last day from it, and getWeeks lays that span out as full seven-day rows for
 * drawing.
 */
package com.ralrito.crm.calendarAndWeek.manager;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.List;

/**
 * 日历状态：选中的日期、可选范围、当前显示的月或周（周一开始）
 */
public class CalendarManager {

    public enum State {
        MONTH, WEEK
    }

    public interface OnMonthChangeListener {
        void monthChange(String headerText, LocalDate selected);
    }

    private State mState;
    private LocalDate mSelected;
    private final LocalDate mMinDate;
    private final LocalDate mMaxDate;
    /** 当前显示的月的1号或周的周一 */
    private LocalDate mActive;
    private OnMonthChangeListener mMonthChangeListener;

    public CalendarManager(LocalDate selected, State state, LocalDate minDate, LocalDate maxDate) {
        mSelected = selected;
        mState = state;
        mMinDate = minDate;
        mMaxDate = maxDate;
        setActive(selected);
    }

    private void setActive(LocalDate date) {
        // Joda's withDayOfWeek(MONDAY) stays within the same Monday-to-Sunday week, so a Sunday
        // moves back six days to its Monday.
        mActive = mState == State.MONTH ? date.withDayOfMonth(1) : date.withDayOfWeek(DateTimeConstants.MONDAY);
    }

    private LocalDate activeEnd() {
        return mState == State.MONTH ? mActive.plusMonths(1).minusDays(1) : mActive.plusDays(6);
    }

    public State getState() {
        return mState;
    }

    public LocalDate getSelectedDay() {
        return mSelected;
    }

    public void setMonthChangeListener(OnMonthChangeListener listener) {
        mMonthChangeListener = listener;
    }

    public boolean isEnabled(LocalDate date) {
        return !date.isBefore(mMinDate) && !date.isAfter(mMaxDate);
    }

    /** 日期是否在当前显示的月或周内 */
    public boolean isShown(LocalDate date) {
        // Both ends of the span are inclusive.
        return !date.isBefore(mActive) && !date.isAfter(activeEnd());
    }

    /** 月视图与周视图互换，显示包含选中日期的月或周（选中日期不在显示范围时取当前范围的开始） */
    public void toggleView() {
        LocalDate anchor = isShown(mSelected) ? mSelected : mActive;
        mState = mState == State.MONTH ? State.WEEK : State.MONTH;
        setActive(anchor);
    }

    public String getHeaderText() {
        // In a week that spans two months, the title follows the selected day. For example, Monday
        // the 29th to Sunday the 4th with Thursday the 2nd selected shows the later month.
        return (isShown(mSelected) ? mSelected : mActive).toString("yyyy年M月");
    }

    /** 选中日期并显示它所在的月或周 */
    public void selectDay(LocalDate date) {
        mSelected = date;
        setActive(date);
    }

    public boolean next() {
        return page(1);
    }

    public boolean prev() {
        return page(-1);
    }

    /** 翻到下一个（-1为上一个）月或周，选中日期随之移动，通知月份变化 */
    private boolean page(int step) {
        LocalDate active = mState == State.MONTH ? mActive.plusMonths(step) : mActive.plusWeeks(step);
        LocalDate end = mState == State.MONTH ? active.plusMonths(1).minusDays(1) : active.plusDays(6);
        // A page is refused only when it lies wholly outside [min, max]. A span that merely
        // overlaps the range is still shown, with its out-of-range days disabled by isEnabled.
        if (active.isAfter(mMaxDate) || end.isBefore(mMinDate)) {
            return false;
        }
        // The selection keeps its place in the new span and is then clamped into range. For
        // example, with max on the 10th of next month, a selected 20th paged forward becomes that
        // 10th.
        LocalDate selected = mState == State.MONTH ? mSelected.plusMonths(step) : mSelected.plusWeeks(step);
        if (selected.isBefore(mMinDate)) {
            selected = mMinDate;
        } else if (selected.isAfter(mMaxDate)) {
            selected = mMaxDate;
        }
        mSelected = selected;
        mActive = active;
        if (mMonthChangeListener != null) {
            // The listener runs only after mSelected and mActive are both updated, so the header
            // text it receives matches the new page.
            mMonthChangeListener.monthChange(getHeaderText(), mSelected);
        }
        return true;
    }

    /** 当前显示的各周，每周7天；月视图中不属于本月的天current为false */
    public List<List<Day>> getWeeks() {
        List<List<Day>> weeks = new ArrayList<List<Day>>();
        LocalDate end = activeEnd();
        // In month view the 1st need not be a Monday, so rows start at the Monday of its week. A
        // month starting on a Wednesday opens with two days of the previous month, marked not
        // current.
        LocalDate day = mActive.withDayOfWeek(DateTimeConstants.MONDAY);
        // Only whole rows are added, so a month gives 4 to 6 weeks and a week view gives exactly
        // one row, since mActive is a Monday and the end is a Sunday.
        while (!day.isAfter(end)) {
            List<Day> week = new ArrayList<Day>();
            for (int i = 0; i < 7; i++) {
                week.add(new Day(day, isShown(day)));
                day = day.plusDays(1);
            }
            weeks.add(week);
        }
        return weeks;
    }
}
