/*
 * Keeps the server address in memory and in the "config" shared preferences. domain is recomputed
 * from the address by UrlUtil.getHost whenever it changes. The class also holds cache-duration
 * constants in seconds.
 */
package com.ralrito.crm.config;

import android.content.Context;

import com.ralrito.crm.AppContext;
import com.ralrito.crm.util.UrlUtil;

/**
 * 系统配置：服务器地址（调试页面的设置）与缓存时间（秒）
 */
public class Config {

    private static final String PREFS = "config";
    private static final String KEY_URL_HOST = "url_host";

    public static boolean IS_DEBUG = true;

    /** 服务器地址的主机名，写入 Cookie 时用作 domain */
    public static String domain = "";

    /** 不使用缓存，总是请求服务器 */
    public static final Long COMMON_NO_CACHE = -1L;
    /** 缓存2分钟 */
    public static final Long COMMON_CACHE_2M = 2 * 60L;
    /** 缓存5分钟 */
    public static final Long COMMON_CACHE_5M = 5 * 60L;

    private static String urlHost;

    /**
     * 服务器地址：调试页面保存的值
     */
    public static String getUrlHost() {
        if (urlHost == null) {
            // Preferences are read only while urlHost is still null; after that the cached value
            // is returned.
            setHost(AppContext.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_URL_HOST, ""));
        }
        return urlHost;
    }

    public static void setUrlHost(String host) {
        setHost(host);
        // Memory is updated first, then commit() writes the preference synchronously before
        // returning.
        AppContext.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_URL_HOST, host).commit();
    }

    private static void setHost(String host) {
        urlHost = host;
        domain = UrlUtil.getHost(host);
    }
}
