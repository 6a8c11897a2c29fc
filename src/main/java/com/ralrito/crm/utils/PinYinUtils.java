/*
 * Lowercases the output of CharacterParser.getSelling, including any characters it leaves
 * unconverted.
 */
package com.ralrito.crm.utils;

import com.ralrito.crm.widget.sort.CharacterParser;

/**
 * 汉字转拼音首字母
 */
public class PinYinUtils {

    /**
     * 每个汉字换成拼音首字母（小写），如 "张三" 为 "zs"（CharacterParser 的结果转小写）
     */
    public static String getPinYin(String str) {
        return CharacterParser.getInstance().getSelling(str).toLowerCase();
    }
}
