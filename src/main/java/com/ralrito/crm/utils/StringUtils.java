/*
 * Thin wrappers over the app's and a library's empty-string helpers. filteEmpty goes through
 * isEmpty, so it returns "" exactly when StringUtil.empty holds, and otherwise the input
 * unchanged.
 */
package com.ralrito.crm.utils;

import com.ralrito.crm.util.StringUtil;

/**
 * 字符串工具
 */
public class StringUtils {

    /**
     * null、空白或 "null" 为空
     */
    public static boolean isEmpty(String str) {
        return StringUtil.empty(str);
    }

    /**
     * null 或 "null" 变为空串
     */
    public static String filteNull(String str) {
        return com.android.core.lib.util.StringUtils.empty2Nothing(str);
    }

    /**
     * 为空（见 isEmpty）时变为空串
     */
    public static String filteEmpty(String str) {
        return isEmpty(str) ? "" : str;
    }
}
