package com.android.core.lib.util;

/**
 * 字符串工具
 */
public class StringUtils {

    /**
     * null 或 "null" 显示为空串
     */
    public static String empty2Nothing(String str) {
        // Case is ignored, so "NULL" and "Null" also become "".
        return (str == null || "null".equalsIgnoreCase(str)) ? "" : str;
    }
}
