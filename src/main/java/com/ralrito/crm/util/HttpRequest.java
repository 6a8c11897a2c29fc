package com.ralrito.crm.util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步 HTTP 请求（需在子线程调用）
 */
public class HttpRequest {

    /**
     * GET：url?param，返回响应内容，出错时返回空串
     */
    public static String sendGet(String url, String param) {
        try {
            String requestUrl = (param == null || param.length() == 0) ? url : url + "?" + param;
            HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            connection.setRequestProperty("accept", "*/*");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            return FileUtil.readFileInString(connection.getInputStream(), "UTF-8");
        } catch (Exception e) {
            LogUtil.e("GET 请求出现异常：" + e);
            return "";
        }
    }

    /**
     * POST：param 为 k=v&k=v 形式的表单内容，返回响应内容，出错时返回空串
     */
    public static String sendPost(String url, String param) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(param.getBytes("UTF-8"));
            out.close();
            return FileUtil.readFileInString(connection.getInputStream(), "UTF-8");
        } catch (Exception e) {
            LogUtil.e("POST 请求出现异常：" + e);
            return "";
        }
    }
}
