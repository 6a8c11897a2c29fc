// Stands in for the AigeStudio DatePicker library's month calendar view.
package cn.aigestudio.datepicker.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.aigestudio.datepicker.cons.DPMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A month grid of day cells with a title and previous/next month buttons. A tap on a day reports
 * that day as a one-element list in yyyy-MM-dd form.
 */
public class DatePicker extends LinearLayout {

    public interface OnDateSelectedListener {
        void onDateSelected(List<String> date);
    }

    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};

    private final TextView title;
    private final TextView[] cells = new TextView[42];
    private int year, month, day;
    private OnDateSelectedListener onDateSelectedListener;

    public DatePicker(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        LinearLayout head = new LinearLayout(context);
        TextView prev = cell(context, "<");
        title = cell(context, "");
        title.setTypeface(Typeface.DEFAULT_BOLD);
        TextView next = cell(context, ">");
        head.addView(prev, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        head.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5));
        head.addView(next, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(head);
        prev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(-1);
            }
        });
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(1);
            }
        });

        LinearLayout week = new LinearLayout(context);
        for (String w : WEEK) {
            TextView tv = cell(context, w);
            tv.setTextColor(Color.GRAY);
            week.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(week);

        for (int r = 0; r < 6; r++) {
            LinearLayout row = new LinearLayout(context);
            for (int c = 0; c < 7; c++) {
                final TextView tv = cell(context, "");
                tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDayClick((Integer) v.getTag());
                    }
                });
                cells[r * 7 + c] = tv;
                row.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(row);
        }

        Calendar today = Calendar.getInstance();
        setDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE));
    }

    private static TextView cell(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        tv.setPadding(0, pad, 0, pad);
        tv.setTextColor(Color.BLACK);
        return tv;
    }

    /** Shows the month of the given date (month 1-12) with that day marked. */
    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        refresh();
    }

    /** SINGLE is the only mode this picker has. */
    public void setMode(DPMode mode) {
    }

    /** This picker shows no deferred (lunar) text, so there is nothing to switch. */
    public void setDeferredDisplay(boolean deferredDisplay) {
    }

    /** This picker shows no holidays, so there is nothing to switch. */
    public void setHolidayDisplay(boolean holidayDisplay) {
    }

    public void setOnDateSelectedListener(OnDateSelectedListener onDateSelectedListener) {
        this.onDateSelectedListener = onDateSelectedListener;
    }

    private void moveMonth(int delta) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1 + delta, 1);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = 0;
        refresh();
    }

    private void refresh() {
        title.setText(year + "年" + month + "月");
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        int first = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < cells.length; i++) {
            TextView tv = cells[i];
            int d = i - first + 1;
            boolean inMonth = d >= 1 && d <= days;
            tv.setText(inMonth ? String.valueOf(d) : "");
            tv.setTag(d);
            tv.setEnabled(inMonth);
            tv.setBackgroundColor(inMonth && d == day ? Color.rgb(0x3F, 0x9F, 0xE0) : Color.TRANSPARENT);
            tv.setTextColor(inMonth && d == day ? Color.WHITE : Color.BLACK);
        }
    }

    private void onDayClick(int d) {
        day = d;
        refresh();
        List<String> selected = new ArrayList<String>();
        selected.add(String.format(Locale.US, "%04d-%02d-%02d", year, month, d));
        if (onDateSelectedListener != null) {
            onDateSelectedListener.onDateSelected(selected);
        }
    }
}
