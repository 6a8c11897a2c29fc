/*
 * Parses query parameters out of URL strings and signs a parameter map. url2map and getApiSign
 * both sort by key through TreeMap, so a map parsed from a URL can be signed as it is. getUrlParam
 * reuses url2map, and getHost relies on the platform Uri parser.
 */
package com.ralrito.crm.util;

import android.net.Uri;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * 地址参数与接口签名
 */
public class UrlUtil {

    /**
     * 地址中 ? 之后的参数，值保持原样（不解码），按参数名排序
     */
    public static Map<String, String> url2map(String url) {
        Map<String, String> map = new TreeMap<String, String>();
        int index = url.indexOf('?');
        if (index < 0) {
            return map;
        }
        // Splits the text after the first '?'. For "a?x=1&&y" the empty piece is skipped and y
        // maps to "", giving {x=1, y=}; a later duplicate key overwrites the earlier value.
        for (String pair : url.substring(index + 1).split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                map.put(pair, "");
            } else {
                // Only the first '=' splits, so "k=a=b" gives the value "a=b".
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    /**
     * 签名：参数按名称排序后拼成 k=v&k=v，取其 MD5（小写十六进制）
     */
    public static String getApiSign(Map<String, String> params) {
        StringBuilder content = new StringBuilder();
        // Copying into a TreeMap sorts the keys whatever map type is passed, so {b=2, a=1} becomes
        // "a=1&b=2" before hashing; a null value is appended as the text "null".
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (content.length() > 0) {
                content.append('&');
            }
            content.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(content.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff prints each byte as exactly two lowercase hex digits, so the
                // result has 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // MD5 and UTF-8 are required on every Java platform, so a failure is wrapped as an
            // unchecked exception and not declared.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 地址中的主机名，如 http://a.com:8080/x 为 a.com；没有时为空串
     */
    public static String getHost(String url) {
        String host = Uri.parse(url).getHost();
        return host == null ? "" : host;
    }

    /**
     * 地址中某个参数的值（不解码），没有时为 null
     */
    public static String getUrlParam(String url, String key) {
        return url2map(url).get(key);
    }
}
