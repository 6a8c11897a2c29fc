package com.ralrito.crm.selectDataTime;

import android.content.Context;

import java.util.Calendar;

/**
 * 选择日期（年月日），可限定范围
 */
public class DefaultDateSlider extends DateSlider {

    public DefaultDateSlider(Context context, OnDateSetListener l, Calendar calendar) {
        this(context, l, calendar, null, null);
    }

    public DefaultDateSlider(Context context, OnDateSetListener l, Calendar calendar, Calendar minTime, Calendar maxTime) {
        super(context, l, calendar, minTime, maxTime, true, false, 1);
    }
}
