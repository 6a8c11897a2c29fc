package com.ralrito.crm.selectDataTime;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import com.ralrito.crm.R;
import com.ralrito.crm.selectDataTime.labeler.TimeLabeler;

import java.util.Calendar;

/**
 * 日期/时间选择对话框：日期滚轮和时、分滚轮（分钟按间隔），点"确定"回调选中的时刻。
 * 子类决定显示哪些滚轮。
 */
public class DateSlider extends Dialog implements View.OnClickListener {

    public interface OnDateSetListener {
        void onDateSet(DateSlider view, Calendar selectedDate);
    }

    private OnDateSetListener onDateSetListener;
    private int minuteInterval;
    private DatePicker datePicker;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;

    /**
     * @param minTime 可为null
     * @param maxTime 可为null
     */
    protected DateSlider(Context context, OnDateSetListener l, Calendar initialTime, Calendar minTime,
                         Calendar maxTime, boolean showDate, boolean showTime, int minuteInterval) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cal_date_slider);
        onDateSetListener = l;
        this.minuteInterval = minuteInterval;

        datePicker = (DatePicker) findViewById(R.id.cal_slider_date);
        datePicker.setVisibility(showDate ? View.VISIBLE : View.GONE);
        if (minTime != null) {
            datePicker.setMinDate(minTime.getTimeInMillis());
        }
        if (maxTime != null) {
            datePicker.setMaxDate(maxTime.getTimeInMillis());
        }
        datePicker.init(initialTime.get(Calendar.YEAR), initialTime.get(Calendar.MONTH),
                initialTime.get(Calendar.DAY_OF_MONTH), null);

        findViewById(R.id.cal_slider_time).setVisibility(showTime ? View.VISIBLE : View.GONE);
        hourPicker = (NumberPicker) findViewById(R.id.cal_slider_hour);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(initialTime.get(Calendar.HOUR_OF_DAY));
        String[] minutes = TimeLabeler.minuteLabels(minuteInterval);
        minutePicker = (NumberPicker) findViewById(R.id.cal_slider_minute);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(minutes.length - 1);
        minutePicker.setDisplayedValues(minutes);
        minutePicker.setValue(initialTime.get(Calendar.MINUTE) / minuteInterval);

        findViewById(R.id.cal_slider_set).setOnClickListener(this);
        findViewById(R.id.cal_slider_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cal_slider_set) {
            Calendar selected = Calendar.getInstance();
            selected.clear();
            selected.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                    hourPicker.getValue(), minutePicker.getValue() * minuteInterval);
            onDateSetListener.onDateSet(this, selected);
        }
        dismiss();
    }
}
