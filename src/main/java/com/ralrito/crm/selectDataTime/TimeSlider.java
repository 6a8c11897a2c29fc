package com.ralrito.crm.selectDataTime;

import android.content.Context;

import java.util.Calendar;

/**
 * 选择时间（时、分），分钟按minuteInterval分段
 */
public class TimeSlider extends DateSlider {

    public TimeSlider(Context context, OnDateSetListener l, Calendar calendar, int minuteInterval) {
        super(context, l, calendar, null, null, false, true, minuteInterval);
    }
}
