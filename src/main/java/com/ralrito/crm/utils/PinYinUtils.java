package com.ralrito.crm.utils;

import java.nio.charset.Charset;

/**
 * 汉字转拼音首字母（GB2312 一级汉字按读音排序，按区位码区间取首字母）
 */
public class PinYinUtils {

    private static final Charset GB2312 = Charset.forName("GB2312");

    /** 各首字母在 GB2312 中的起始区位码 */
    private static final int[] STARTS = {1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212, 3472, 3635,
            3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};
    private static final char[] LETTERS = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l', 'm', 'n',
            'o', 'p', 'q', 'r', 's', 't', 'w', 'x', 'y', 'z'};

    /**
     * 每个汉字换成拼音首字母（小写），其他字符不变，如 "张三" 为 "zs"
     */
    public static String getPinYin(String str) {
        if (str == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (char c : str.toCharArray()) {
            result.append(firstLetter(c));
        }
        return result.toString();
    }

    private static char firstLetter(char c) {
        if (c < 0x80) {
            return c;
        }
        byte[] bytes = String.valueOf(c).getBytes(GB2312);
        if (bytes.length != 2) {
            return c;
        }
        int code = ((bytes[0] & 0xff) - 160) * 100 + ((bytes[1] & 0xff) - 160);
        for (int i = 0; i < LETTERS.length; i++) {
            if (code >= STARTS[i] && code < STARTS[i + 1]) {
                return LETTERS[i];
            }
        }
        return c;
    }
}
