package com.ralrito.crm.selectDataTime.labeler;

/**
 * 分钟选择的标签：按间隔分段，如间隔15为00、15、30、45
 */
public class TimeLabeler {

    /** DateTimeSlider的分钟间隔 */
    public static final int MINUTEINTERVAL = 15;

    public static String[] minuteLabels(int minuteInterval) {
        String[] labels = new String[60 / minuteInterval];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.format("%02d", i * minuteInterval);
        }
        return labels;
    }
}
