/*
 * Week-only variant of CollapseCalendarView. It hides the toggle view, and each page change
 * reports the manager's selected day through the date listener.
 */
package com.ralrito.crm.weekreportcalendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ralrito.crm.calendarAndWeek.CollapseCalendarView;

/**
 * 周报的周日历：只按周翻页，翻页也当作选中了新的日期通知出去
 */
public class WeekReportCalendarView extends CollapseCalendarView {

    public WeekReportCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mToggleView.setVisibility(View.GONE);
    }

    @Override
    protected void onPageChanged() {
        // mDateSelectListener must be set before the first page change, since it is not
        // null-checked here.
        mDateSelectListener.onDateSelected(mManager.getSelectedDay());
    }
}
