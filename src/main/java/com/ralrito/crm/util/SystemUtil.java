/*
 * Supplies the device id, network state and app version name to the rest of the app. getDeviceId
 * tries three sources in turn, each only when the one before gave an empty result. The last source
 * saves the number it makes, so later calls on the same install return the same id.
 */
package com.ralrito.crm.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.ralrito.crm.AppContext;

import java.util.UUID;

/**
 * 设备与网络
 */
public class SystemUtil {

    /**
     * 设备号：IMEI，取不到时用 ANDROID_ID，再取不到时用本机保存的随机号
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        String deviceId = null;
        try {
            // Any exception from the library call is swallowed so the two fallbacks below still
            // run.
            deviceId = com.android.core.lib.util.SystemUtil.getDeviceId(context);
        } catch (Exception e) {
            // 没有权限或系统不再提供 IMEI
        }
        if (StringUtil.empty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (StringUtil.empty(deviceId)) {
            SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
            deviceId = preferences.getString("device_id", null);
            if (deviceId == null) {
                // A random UUID with its hyphens removed gives 32 hex characters; commit writes it
                // at once, so the next call reads it back from the "device" preferences instead of
                // making a new one.
                deviceId = UUID.randomUUID().toString().replace("-", "");
                preferences.edit().putString("device_id", deviceId).commit();
            }
        }
        return deviceId;
    }

    public static boolean isNetworkAvailable(Context context) {
        return com.android.core.lib.util.SystemUtil.isNetworkAvailable(context);
    }

    /**
     * 应用版本名
     */
    public static String getVersion() {
        try {
            AppContext context = AppContext.getInstance();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any failure, such as a package lookup that throws, gives an empty string rather than
            // null.
            return "";
        }
    }
}
