/*
 * Reads a whole input stream as UTF-8 text by handing it to FileUtil.
 */
package com.ralrito.crm.util;

import java.io.InputStream;

/**
 * 文本读取（UTF-8）
 */
public class TxtReaderUtil {

    public static String getString(InputStream in) {
        return FileUtil.readFileInString(in, "UTF-8");
    }
}
