/*
 * Static helpers that read and write string and long values in one private SharedPreferences file
 * named share_data. getStr returns null for a missing key. Each setter applies a single edit with
 * commit, which writes synchronously before returning.
 */
package com.android.core.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 简单的键值存储
 */
public class SharedPreferenceUtil {

    private static final String FILE_NAME = "share_data";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getStr(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    public static void setValue(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static void setValue(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).commit();
    }
}
