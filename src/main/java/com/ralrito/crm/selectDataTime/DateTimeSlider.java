package com.ralrito.crm.selectDataTime;

import android.content.Context;

import com.ralrito.crm.selectDataTime.labeler.TimeLabeler;

import java.util.Calendar;

/**
 * 选择日期和时间，分钟按TimeLabeler.MINUTEINTERVAL分段
 */
public class DateTimeSlider extends DateSlider {

    public DateTimeSlider(Context context, OnDateSetListener l, Calendar calendar) {
        super(context, l, calendar, null, null, true, true, TimeLabeler.MINUTEINTERVAL);
    }
}
