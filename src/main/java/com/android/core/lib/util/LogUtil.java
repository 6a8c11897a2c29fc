/*
 * Thin wrappers over android.util.Log that tag every message "corelog", so one logcat filter on
 * that tag shows all of this library's output.
 */
package com.android.core.lib.util;

import android.util.Log;

/**
 * 日志输出工具
 */
public class LogUtil {

    private static final String LOG_TAG = "corelog";

    public static void d(String msg) {
        Log.d(LOG_TAG, msg);
    }

    public static void i(String msg) {
        Log.i(LOG_TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(LOG_TAG, msg, tr);
    }

    public static void e(String msg) {
        Log.e(LOG_TAG, msg);
    }
}
