package com.ralrito.crm.utils;

/**
 * 字符串工具
 */
public class StringUtils {

    /**
     * null、空白或 "null" 为空
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0 || "null".equalsIgnoreCase(str.trim());
    }

    /**
     * null 或 "null" 变为空串
     */
    public static String filteNull(String str) {
        return (str == null || "null".equalsIgnoreCase(str)) ? "" : str;
    }

    /**
     * 为空（见 isEmpty）时变为空串
     */
    public static String filteEmpty(String str) {
        return isEmpty(str) ? "" : str;
    }
}
