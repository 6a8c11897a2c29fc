package com.ralrito.crm.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 文件读取
 */
public class FileUtil {

    /**
     * 按给定编码把流读成字符串，并关闭流；出错时返回空串
     */
    public static String readFileInString(InputStream in, String charset) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            in.close();
            return out.toString(charset);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
