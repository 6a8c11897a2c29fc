/*
 * Shows a dialog without a title in which a date picker page and a 24-hour time picker page sit in
 * a two-page ViewPager. Two header buttons show the current selection as yyyy-MM-dd and HH:mm.
 * Both pickers' change listeners call showSelected, which rebuilds the Date from the pickers
 * through getSelected, so the labels stay in step with the pickers. A tap on a header button
 * switches the page, and the page-change listener marks the matching button selected. OK passes
 * getSelected to the listener and dismisses; Cancel only dismisses.
 */
package com.android.core.lib.widget.date;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.android.core.lib.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期+时间选择对话框：日期页和时间页放在一个ViewPager里，上方两个按钮显示选中的日期和时间并切换页面，
 * 确定时回调选中的时刻
 */
public class DateTimeDialog extends Dialog implements View.OnClickListener {

    /**
     * Callback for OK; the Date it receives has zero seconds and milliseconds.
     */
    public interface MyOnDateSetListener {
        void onDateSet(Date date);
    }

    private MyOnDateSetListener mListener;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private ViewPager contentViewPager;
    private Button dateButton;
    private Button timeButton;

    /**
     * @param date 初始时刻，为null时取当前时间
     */
    public DateTimeDialog(Context context, Date date, MyOnDateSetListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_date_time_picker_dialog);
        mListener = listener;

        // Starts from the current time and is replaced by date when one is given, so both pickers
        // open at that moment.
        Calendar c = Calendar.getInstance();
        if (date != null) {
            c.setTime(date);
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        // Both pages are inflated once, outside the pager, so the adapter can add the same views
        // back whenever it recreates a page.
        final View datePage = inflater.inflate(R.layout.view_date_picker_layout, null);
        final View timePage = inflater.inflate(R.layout.view_time_picker_layout, null);
        datePicker = (DatePicker) datePage.findViewById(R.id.datePicker);
        timePicker = (TimePicker) timePage.findViewById(R.id.timePicker);
        dateButton = (Button) findViewById(R.id.dateButton);
        timeButton = (Button) findViewById(R.id.timeButton);
        // The listener is attached through init, so every later date change refreshes the button
        // labels.
        datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        showSelected();
                    }
                });
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                showSelected();
            }
        });
        // First fill of the labels, because the listeners fire only on later changes.
        showSelected();

        contentViewPager = (ViewPager) findViewById(R.id.contentViewPager);
        contentViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Exactly two pages: index 0 is the date picker and index 1 the time picker.
                // onClick and the page listener rely on these indexes.
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page View itself as its key, hence the identity
                // comparison.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = position == 0 ? datePage : timePage;
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removing the view lets instantiateItem add the same instance again later; a view
                // that still has a parent cannot be added.
                container.removeView((View) object);
            }
        });

        contentViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                dateButton.setSelected(position == 0);
                timeButton.setSelected(position == 1);
            }
        });
        // Page 0 is shown first, and the page listener does not fire for the initial page, so the
        // date button is marked selected by hand.
        dateButton.setSelected(true);
        dateButton.setOnClickListener(this);
        timeButton.setOnClickListener(this);
        findViewById(R.id.cancelButton).setOnClickListener(this);
        findViewById(R.id.okButton).setOnClickListener(this);
    }

    /**
     * clear() zeroes the seconds, the milliseconds and every field not set below, so a pick of
     * 14:07 gives exactly 14:07:00.000. The picker's month is zero-based like Calendar's and
     * passes through unchanged.
     */
    private Date getSelected() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        return c.getTime();
    }

    private void showSelected() {
        Date date = getSelected();
        // A new formatter is built on each call and formats in the device's default locale and
        // time zone.
        dateButton.setText(new SimpleDateFormat("yyyy-MM-dd").format(date));
        timeButton.setText(new SimpleDateFormat("HH:mm").format(date));
    }

    /**
     * Toggles visibility so that one control can both open and close the dialog.
     */
    public void hideOrShow() {
        if (isShowing()) {
            dismiss();
        } else {
            show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dateButton) {
            contentViewPager.setCurrentItem(0);
        } else if (v.getId() == R.id.timeButton) {
            contentViewPager.setCurrentItem(1);
        } else if (v.getId() == R.id.cancelButton) {
            dismiss();
        } else if (v.getId() == R.id.okButton) {
            // The pickers are read at tap time, so the reported value matches the labels the user
            // saw.
            mListener.onDateSet(getSelected());
            dismiss();
        }
    }
}
