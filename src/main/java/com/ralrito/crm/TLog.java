package com.ralrito.crm;

import android.util.Log;

/**
 * 日志输出
 */
public class TLog {

    private static final String TAG = "crm";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
