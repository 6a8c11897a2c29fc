package com.ralrito.crm.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringUtil {

    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern NUMERIC = Pattern.compile("^\\d+(\\.\\d+)?$");
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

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
        return str != null && PHONE.matcher(str).matches();
    }

    /**
     * 整数或小数
     */
    public static boolean isNumeric(String str) {
        return str != null && NUMERIC.matcher(str).matches();
    }

    /**
     * 解析 yyyy-MM-dd HH:mm:ss、yyyy-MM-dd HH:mm、yyyy-MM-dd 或毫秒数，无法解析时返回 null
     */
    public static Date parseDate(String str) {
        if (empty(str)) {
            return null;
        }
        str = str.trim();
        if (str.matches("\\d{10,}")) {
            return new Date(Long.parseLong(str));
        }
        for (String pattern : DATE_PATTERNS) {
            try {
                return new SimpleDateFormat(pattern).parse(str);
            } catch (ParseException e) {
                // 尝试下一种格式
            }
        }
        return null;
    }
}
