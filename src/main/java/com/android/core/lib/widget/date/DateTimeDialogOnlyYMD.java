/*
 * A dialog without a title holding one DatePicker that starts at today. The calendar view beside
 * the spinners is shown or hidden as requested, and the caller decides whether the back key and
 * outside touches close it. OK reports the picked day at midnight in the default time zone, and
 * either button then dismisses the dialog.
 */
package com.android.core.lib.widget.date;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;

import com.android.core.lib.R;

import java.util.Calendar;
import java.util.Date;

/**
 * 年月日选择对话框，从今天开始，确定时回调选中日期（0点）
 */
public class DateTimeDialogOnlyYMD extends Dialog implements View.OnClickListener {

    public interface MyOnDateSetListener {
        void onDateSet(Date date);
    }

    private MyOnDateSetListener mListener;
    private DatePicker datePicker;

    /**
     * @param isCalendarViewShown    滚轮旁是否同时显示月历
     * @param cancelable             返回键能否关闭
     * @param canceledOnTouchOutside 点击外部能否关闭
     */
    public DateTimeDialogOnlyYMD(Context context, MyOnDateSetListener listener, boolean isCalendarViewShown,
                                 boolean cancelable, boolean canceledOnTouchOutside) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_date_picker_dialog);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        mListener = listener;

        Calendar c = Calendar.getInstance();
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        datePicker.setCalendarViewShown(isCalendarViewShown);
        // No change listener is needed, because the value is read only when OK is tapped.
        datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);

        findViewById(R.id.cancelButton).setOnClickListener(this);
        findViewById(R.id.okButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.okButton) {
            Calendar c = Calendar.getInstance();
            // Without clear() the Calendar would keep the current time of day. Clearing it makes
            // the Date midnight at the start of the picked day.
            c.clear();
            c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            mListener.onDateSet(c.getTime());
        }
        dismiss();
    }
}
