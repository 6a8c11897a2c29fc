/*
 * Builds one month's grid in code: a weekday header, then 42 day cells starting on the Monday on
 * or before the 1st. mListData and mCells are parallel lists, so index i in both is the same day,
 * and each in-month cell's tag holds that index. A click updates the selection flags in mListData,
 * refreshCells repaints every cell from those flags, and then the host activity is told. The host
 * must implement both listener interfaces, and the fragment must be made with newInstance so its
 * arguments exist.
 */
package com.ralrito.crm.calendar.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrito.crm.R;
import com.ralrito.crm.calendar.data.CalendarDate;
import com.ralrito.crm.calendar.data.Solar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 一个月的月历（6周×7天，周一开始）。点本月的日期选中并通知宿主Activity（OnDateClickListener）；
 * 多选模式下再点已选日期取消选中（OnDateCancelListener）。今天蓝字，选中日蓝底白字。
 */
public class CalendarViewFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument keys written by newInstance and read back in onCreateView.
     */
    private static final String YEAR = "year";
    private static final String MONTH = "month";
    private static final String CHOICE_MODE_SINGLE = "choice_mode_single";

    public interface OnDateClickListener {
        void onDateClick(CalendarDate calendarDate);
    }

    public interface OnDateCancelListener {
        void onDateCancel(CalendarDate calendarDate);
    }

    private OnDateClickListener onDateClickListener;
    private OnDateCancelListener onDateCancelListener;
    /**
     * True makes a click clear every other selection; false lets clicks toggle dates on and off.
     */
    private boolean isChoiceModelSingle;
    /**
     * Rebuilt with fresh unselected dates each time the view is created, so selections are not
     * kept when the view is recreated.
     */
    private List<CalendarDate> mListData = new ArrayList<CalendarDate>();
    private List<TextView> mCells = new ArrayList<TextView>();

    /**
     * @param month 1-12
     */
    public static CalendarViewFragment newInstance(int year, int month, boolean isChoiceModelSingle) {
        CalendarViewFragment fragment = new CalendarViewFragment();
        Bundle args = new Bundle();
        args.putInt(YEAR, year);
        args.putInt(MONTH, month);
        args.putBoolean(CHOICE_MODE_SINGLE, isChoiceModelSingle);
        // The arguments Bundle outlives the fragment instance, so year, month and mode survive
        // recreation.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement both interfaces throws ClassCastException here.
        onDateClickListener = (OnDateClickListener) context;
        onDateCancelListener = (OnDateCancelListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int year = getArguments().getInt(YEAR);
        int month = getArguments().getInt(MONTH);
        isChoiceModelSingle = getArguments().getBoolean(CHOICE_MODE_SINGLE);
        Context context = inflater.getContext();

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(ContextCompat.getColor(context, R.color.cal_bg));
        LinearLayout names = new LinearLayout(context);
        // The names are laid out in array order, which has to match the Monday-first grid below.
        for (String name : getResources().getStringArray(R.array.cal_week_names)) {
            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setText(name);
            names.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(names);

        // 从本月1号所在周的周一开始排42天
        Calendar c = Calendar.getInstance();
        // clear() drops the time fields so that only the date is counted.
        c.clear();
        c.set(year, month - 1, 1);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, and (dow + 5) % 7 is the number of days
        // since Monday: Monday 2 gives 0, Wednesday 4 gives 2, Sunday 1 gives 6.
        c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        // 10 dp converted to pixels; a density of 2 gives 20 px.
        int pad = (int) (10 * getResources().getDisplayMetrics().density);
        mListData.clear();
        mCells.clear();
        // Six weeks are always enough: a 31-day month whose 1st is a Sunday needs 6 + 31 = 37
        // cells.
        for (int w = 0; w < 6; w++) {
            LinearLayout row = new LinearLayout(context);
            for (int d = 0; d < 7; d++) {
                Solar solar = new Solar(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
                // Only the month is compared, since a 42-day window can never reach the same month
                // in another year.
                CalendarDate date = new CalendarDate(solar, solar.solarMonth == month);
                TextView cell = new TextView(context);
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(0, pad, 0, pad);
                cell.setText(String.valueOf(solar.solarDay));
                // Only days of this month get a click listener; the tag is the index both lists
                // will use for this day.
                if (date.isInThisMonth()) {
                    cell.setTag(mListData.size());
                    cell.setOnClickListener(this);
                }
                mListData.add(date);
                mCells.add(cell);
                row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                // Calendar rolls across month and year ends by itself.
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
            root.addView(row);
        }
        refreshCells();
        return root;
    }

    private void refreshCells() {
        // Today is read again on every repaint.
        Calendar today = Calendar.getInstance();
        for (int i = 0; i < mCells.size(); i++) {
            CalendarDate date = mListData.get(i);
            TextView cell = mCells.get(i);
            Solar s = date.getSolar();
            boolean isToday = s.solarYear == today.get(Calendar.YEAR) && s.solarMonth == today.get(Calendar.MONTH) + 1
                    && s.solarDay == today.get(Calendar.DAY_OF_MONTH);
            int textColor;
            // The selected colour overrides the other-month and today colours; bold still marks
            // today.
            if (date.isSelect()) {
                cell.setBackgroundColor(ContextCompat.getColor(cell.getContext(), R.color.cal_selected_bg));
                textColor = R.color.cal_selected_text;
            } else {
                // Resetting to transparent clears the background left from an earlier selection,
                // since cells are repainted in place.
                cell.setBackgroundColor(0);
                textColor = !date.isInThisMonth() ? R.color.cal_day_other : isToday ? R.color.cal_today_text : R.color.cal_day_text;
            }
            cell.setTextColor(ContextCompat.getColor(cell.getContext(), textColor));
            cell.setTypeface(isToday ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
    }

    @Override
    public void onClick(View v) {
        // Only in-month cells have a tag and a listener, so the cast always finds an index.
        CalendarDate date = mListData.get((Integer) v.getTag());
        // In multi-select mode a second click on a selected date deselects it and reports a cancel
        // instead of a click.
        if (!isChoiceModelSingle && date.isSelect()) {
            date.setIsSelect(false);
            refreshCells();
            onDateCancelListener.onDateCancel(date);
            return;
        }
        // In single mode every date is cleared, the clicked one included, and then reselected, so
        // clicking the selected date reports it again.
        if (isChoiceModelSingle) {
            for (CalendarDate other : mListData) {
                other.setIsSelect(false);
            }
        }
        date.setIsSelect(true);
        refreshCells();
        // The host is told only after the repaint.
        onDateClickListener.onDateClick(date);
    }
}
