/*
 * Forwards error and info messages to LogUtil at the same level.
 */
package com.ralrito.crm;

import com.ralrito.crm.util.LogUtil;

/**
 * 日志输出（同 LogUtil）
 */
public class TLog {

    public static void e(String msg) {
        LogUtil.e(msg);
    }

    public static void i(String msg) {
        LogUtil.i(msg);
    }
}
