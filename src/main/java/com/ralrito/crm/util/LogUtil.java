/*
 * Thin wrappers over android.util.Log that write debug, info and error messages, optionally with a
 * throwable, under one fixed tag.
 */
package com.ralrito.crm.util;

import android.util.Log;

public class LogUtil {
    private static final String LOG_TAG = "testlog";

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
