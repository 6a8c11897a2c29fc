/*
 * Draws a calendar that switches between a month grid and a single week row. It takes every date,
 * range and page position from a CalendarManager and rebuilds the title, toggle label and day
 * cells from it on each change. Clicks on the title, toggle, previous and next controls and taps
 * on day cells all go through onClick, which changes the manager and then calls populateLayout
 * again. Selected dates are reported to OnDateSelect from init, changeDate and day taps. The date
 * listener must be set, and the manager passed to init, before any of these run.
 */
package com.ralrito.crm.calendarAndWeek;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrito.crm.R;
import com.ralrito.crm.calendarAndWeek.manager.CalendarManager;
import com.ralrito.crm.calendarAndWeek.manager.Day;

import org.joda.time.LocalDate;
import org.json.JSONObject;

import java.util.List;

/**
 * 可在周/月之间切换的日历：标题行（上一页、年月标题、周/月切换、下一页）、星期行和日期格。
 * 今天蓝字，选中日蓝底白字，setArrayData中有数据的日期（键为yyyy-MM-dd）浅橙底。
 */
public class CollapseCalendarView extends LinearLayout implements View.OnClickListener {

    public interface OnDateSelect {
        void onDateSelected(LocalDate date);
    }

    public interface OnTitleClickListener {
        void onTitleClick();
    }

    protected CalendarManager mManager;
    protected OnDateSelect mDateSelectListener;
    private OnTitleClickListener mTitleClickListener;
    private JSONObject mArrayData;

    private TextView mTitleView;
    protected TextView mToggleView;
    private LinearLayout mWeeksView;

    public CollapseCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.cal_bg));
        LayoutInflater.from(context).inflate(R.layout.cal_collapse_calendar, this, true);
        mTitleView = (TextView) findViewById(R.id.cal_title);
        mToggleView = (TextView) findViewById(R.id.cal_toggle);
        mWeeksView = (LinearLayout) findViewById(R.id.cal_weeks);
        mTitleView.setOnClickListener(this);
        mToggleView.setOnClickListener(this);
        findViewById(R.id.cal_prev).setOnClickListener(this);
        findViewById(R.id.cal_next).setOnClickListener(this);

        LinearLayout names = (LinearLayout) findViewById(R.id.cal_week_names);
        // Each weekday label gets width 0 and weight 1, the same as the day cells below, so names
        // and days line up in equal columns.
        for (String name : getResources().getStringArray(R.array.cal_week_names)) {
            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setText(name);
            names.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /** 打开时选中的那一天也当作选中了日期通知出去 */
    public void init(CalendarManager manager) {
        mManager = manager;
        // Calls the listener without a null check, so setDateSelectListener must come first. init
        // does not draw anything, so populateLayout is still needed to fill the grid.
        mDateSelectListener.onDateSelected(manager.getSelectedDay());
    }

    public void setDateSelectListener(OnDateSelect listener) {
        mDateSelectListener = listener;
    }

    public void setTitleClickListener(OnTitleClickListener listener) {
        mTitleClickListener = listener;
    }

    /** 有数据的日期：键为yyyy-MM-dd的JSONObject，可为null */
    public void setArrayData(JSONObject json) {
        mArrayData = json;
    }

    /** 是否在公历日下显示农历日；调用方都传false，这个日历不显示农历 */
    public void showChinaDay(boolean show) {
    }

    /** 选中yyyy-MM-dd这一天并显示它所在的月或周，通知选中了这一天 */
    public void changeDate(String date) {
        // LocalDate.parse takes an ISO date; a string it cannot parse throws before the manager
        // changes.
        mManager.selectDay(LocalDate.parse(date));
        populateLayout();
        mDateSelectListener.onDateSelected(mManager.getSelectedDay());
    }

    /** 按管理器的当前状态重画标题和日期格 */
    public void populateLayout() {
        mTitleView.setText(mManager.getHeaderText());
        // The toggle label names the view a tap switches to: the week label in month view and the
        // month label in week view.
        mToggleView.setText(mManager.getState() == CalendarManager.State.MONTH ? R.string.cal_week : R.string.cal_month);
        // Every cell is rebuilt from scratch on each call, so no old tags or click listeners
        // survive a redraw.
        mWeeksView.removeAllViews();
        LocalDate today = LocalDate.now();
        for (List<Day> week : mManager.getWeeks()) {
            LinearLayout row = new LinearLayout(getContext());
            for (Day day : week) {
                LocalDate date = day.getDate();
                TextView cell = new TextView(getContext());
                cell.setGravity(Gravity.CENTER);
                // This is 8dp of vertical padding converted to pixels for the screen density.
                int pad = (int) (8 * getResources().getDisplayMetrics().density);
                cell.setPadding(0, pad, 0, pad);
                cell.setText(String.valueOf(date.getDayOfMonth()));
                // Cells from the neighbouring months in a month grid, and dates outside the
                // manager's min/max range, are disabled: they get grey text, no tag and no click
                // listener.
                boolean enabled = day.isCurrent() && mManager.isEnabled(date);
                int textColor = R.color.cal_day_text;
                // Colour precedence: the selected day always gets the selected colours, even when
                // disabled. Otherwise the disabled grey wins over today's colour. The mark
                // background is skipped for the selected day.
                if (date.equals(mManager.getSelectedDay())) {
                    cell.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.cal_selected_bg));
                    textColor = R.color.cal_selected_text;
                } else {
                    // Joda LocalDate.toString() gives yyyy-MM-dd, which matches the keys
                    // setArrayData expects.
                    if (mArrayData != null && mArrayData.has(date.toString())) {
                        cell.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.cal_mark_bg));
                    }
                    if (!enabled) {
                        textColor = R.color.cal_day_other;
                    } else if (date.equals(today)) {
                        textColor = R.color.cal_today_text;
                    }
                }
                // Today is bold whatever its colours, so a selected today shows bold on the
                // selected background.
                if (date.equals(today)) {
                    cell.setTypeface(Typeface.DEFAULT_BOLD);
                }
                cell.setTextColor(ContextCompat.getColor(getContext(), textColor));
                if (enabled) {
                    // onClick uses this LocalDate tag to tell a day cell apart from the header
                    // controls.
                    cell.setTag(date);
                    cell.setOnClickListener(this);
                }
                row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            mWeeksView.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /** 翻页之后调用 */
    protected void onPageChanged() {
    }

    @Override
    public void onClick(View v) {
        // Day cells have no id, so they never match these header ids and fall through to the tag
        // check.
        if (v.getId() == R.id.cal_title) {
            // There is no null check here, so setTitleClickListener must have been called before
            // the title can be tapped.
            mTitleClickListener.onTitleClick();
        } else if (v.getId() == R.id.cal_toggle) {
            // Switching views redraws the calendar but reports no date, because the selected day
            // is unchanged.
            mManager.toggleView();
            populateLayout();
        } else if (v.getId() == R.id.cal_prev) {
            // prev and next return false at the edge of the allowed range; in that case nothing is
            // redrawn and onPageChanged is not called.
            if (mManager.prev()) {
                populateLayout();
                onPageChanged();
            }
        } else if (v.getId() == R.id.cal_next) {
            if (mManager.next()) {
                populateLayout();
                onPageChanged();
            }
        } else if (v.getTag() instanceof LocalDate) {
            LocalDate date = (LocalDate) v.getTag();
            // selectDay also moves the shown span to the one holding the date. In month view a
            // tapped date is always inside the shown month, because only current cells are
            // clickable.
            mManager.selectDay(date);
            populateLayout();
            mDateSelectListener.onDateSelected(date);
        }
    }
}
