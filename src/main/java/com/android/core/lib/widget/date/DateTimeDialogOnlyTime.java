/*
 * A dialog without a title holding one TimePicker. It opens at the current hour and minute, in 12-
 * or 24-hour form as requested, and the caller decides whether the back key and outside touches
 * close it. On OK it combines the picked hour and minute with today's date at zero seconds and
 * passes that Date to the listener. A tap on either button then dismisses it.
 */
package com.android.core.lib.widget.date;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TimePicker;

import com.android.core.lib.R;

import java.util.Calendar;
import java.util.Date;

/**
 * 时分选择对话框，从当前时间开始，确定时回调今天的该时刻
 */
public class DateTimeDialogOnlyTime extends Dialog implements View.OnClickListener {

    public interface MyOnDateSetListener {
        void onDateSet(Date date);
    }

    private MyOnDateSetListener mListener;
    private TimePicker timePicker;

    /**
     * @param is24HourView           是否24小时制
     * @param cancelable             返回键能否关闭
     * @param canceledOnTouchOutside 点击外部能否关闭
     */
    public DateTimeDialogOnlyTime(Context context, MyOnDateSetListener listener, boolean is24HourView,
                                  boolean cancelable, boolean canceledOnTouchOutside) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_time_picker_dialog);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        mListener = listener;

        // Read once here only to seed the picker. The date part of the result is taken again when
        // OK is tapped.
        Calendar c = Calendar.getInstance();
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        timePicker.setIs24HourView(is24HourView);
        timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(c.get(Calendar.MINUTE));

        findViewById(R.id.cancelButton).setOnClickListener(this);
        findViewById(R.id.okButton).setOnClickListener(this);
    }

    public void hideOrShow() {
        if (isShowing()) {
            dismiss();
        } else {
            show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.okButton) {
            // A fresh Calendar at tap time, so the date is the day OK is pressed, not the day the
            // dialog was built. Example: picking 09:30 gives that day at 09:30:00.000.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            c.set(Calendar.MINUTE, timePicker.getCurrentMinute());
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            mListener.onDateSet(c.getTime());
        }
        // Both buttons dismiss the dialog; only OK reports a value.
        dismiss();
    }
}
