package com.ralrito.crm.weekreportcalendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ralrito.crm.calendarAndWeek.CollapseCalendarView;
import com.ralrito.crm.calendarAndWeek.manager.CalendarManager;

/**
 * 周报的周日历：只按周翻页，打开、翻页和changeDate都当作选中了新的日期通知出去
 */
public class WeekReportCalendarView extends CollapseCalendarView {

    public WeekReportCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mToggleView.setVisibility(View.GONE);
    }

    /** 打开时的那一周也当作选中了日期通知出去 */
    @Override
    public void init(CalendarManager manager) {
        super.init(manager);
        onPageChanged();
    }

    @Override
    public void changeDate(String date) {
        super.changeDate(date);
        onPageChanged();
    }

    @Override
    protected void onPageChanged() {
        mDateSelectListener.onDateSelected(mManager.getSelectedDay());
    }
}
