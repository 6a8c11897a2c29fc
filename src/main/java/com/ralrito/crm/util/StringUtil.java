package com.ralrito.crm.util;

import java.util.Date;

/**
 * 字符串工具
 */
public class StringUtil {

    /**
     * null、空白或 "null" 为空
     */
    public static boolean empty(Object obj) {
        if (obj == null) {
            return true;
        }
        String str = obj.toString().trim();
        return str.length() == 0 || "null".equalsIgnoreCase(str);
    }

    public static boolean notEmpty(Object obj) {
        return !empty(obj);
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * 为空时返回默认值
     */
    public static String doEmpty(String str, String defaultValue) {
        return empty(str) ? defaultValue : str;
    }

    /**
     * 手机号：1 开头的 11 位数字
     */
    public static boolean isPhone(String str) {
        return str.matches("1[3-9]\\d{9}");
    }

    /**
     * 整数或小数
     */
    public static boolean isNumeric(String str) {
        return str.matches("\\d+(\\.\\d+)?");
    }

    /**
     * 解析 yyyy-MM-dd HH:mm:ss，无法解析时返回 null
     */
    public static Date parseDate(String str) {
        return DateFormatUtil.parse(str, "yyyy-MM-dd HH:mm:ss");
    }
}
