/*
 * Static helpers for device and connectivity queries. A static initializer runs once when the
 * class loads: it executes the shell mount command and parses the output to find a storage mount
 * point, which getExtendedStoragePath then returns. The network checks go through
 * ConnectivityManager, and isNetworkAvailable combines the Wi-Fi and mobile checks.
 * isServiceRunning scans ActivityManager's service list, and exec runs a command to completion.
 */
package com.android.core.lib.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * 系统方法类
 */
public class SystemUtil {
    /**
     * 扩展SD卡存储路径
     */
    private static String EXTENDED_STORAGE_PATH = "";

    static {
        // Class loading blocks until the mount output has been read. Any exception is logged and
        // leaves the path as "".
        try {
            Process process = Runtime.getRuntime().exec("mount");
            InputStream in = process.getInputStream();
            InputStreamReader inputStream = new InputStreamReader(in);
            String line = "";
            String pathSet = "";
            BufferedReader bufferedReader = new BufferedReader(
                    inputStream);

            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("secure"))
                    continue;
                if (line.contains("asec"))
                    continue;

                // "fat" also matches vfat, and the mount point is column 1 when the line is split
                // on single spaces. Example: the lines "/dev/fuse /storage/emulated fuse" then
                // "/dev/block/vold/179:65 /storage/sdcard1 vfat" build pathSet "/storage/emulated
                // /storage/sdcard1".
                if (line.contains("fat")) {
                    String columns[] = line.split(" ");
                    if (columns != null && columns.length > 1) {
                        if (pathSet.equals("")) {

                            pathSet = pathSet.concat(columns[1]);
                        } else {
                            pathSet = pathSet.concat(" " + columns[1]);
                        }
                    }
                } else if (line.contains("fuse")) {
                    String columns[] = line.split(" ");
                    if (pathSet.equals("")) {
                        pathSet = pathSet.concat(columns[1]);
                    } else {
                        pathSet = pathSet.concat(" " + columns[1]);
                    }
                }
            }
            // Only the second collected mount point is kept, so the example above gives
            // /storage/sdcard1. A single match leaves the path empty.
            if (!pathSet.equals("") && pathSet.contains(" ")) {
                EXTENDED_STORAGE_PATH = pathSet.split(" ")[1];
            }
        } catch (Exception e) {
            LogUtil.e(e.toString(), e);
        }
    }


    /**
     * 判断一个服务是否运行
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. serviceName must be the full class
        // name, because it is compared with getClassName.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : serviceList) {
            if (serviceName.equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取设备号
     */
    @SuppressWarnings("static-access")
    public static String getDeviceId(Context context) {
        // Returns whatever TelephonyManager reports, which can be null; reading it needs the
        // phone-state permission.
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * Blocks the calling thread until the command exits, then destroys the process in finally. The
     * exit code is not returned, and failures are logged instead of thrown.
     */
    public static void exec(String[] command) {
        Process process = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            process = pb.start();// 启动进程
            if (null == process) {
                return;
            }
            process.waitFor();// 等待命令执行完
        } catch (Exception e) {
            LogUtil.e(e.toString(), e);
        } finally {
            if (null != process) {
                process.destroy();// 终止进程
                process = null;
            }
        }
    }

    /**
     * 检查GPRS网络链接是否可用
     */
    public static boolean isGPRSAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // 无移动网络的设备上为null
        if (mobileInfo == null) {
            return false;
        }
        NetworkInfo.State gprs = mobileInfo.getState();
        // CONNECTING also counts as available, so true does not mean traffic can flow yet.
        return gprs == NetworkInfo.State.CONNECTED || gprs == NetworkInfo.State.CONNECTING;
    }

    /**
     * 检查WIFI网络链接是否可用
     */
    public static boolean isWifiAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // 无WIFI的设备上为null
        if (wifiInfo == null) {
            return false;
        }
        NetworkInfo.State wifi = wifiInfo.getState();
        return wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING;
    }

    /**
     * 检测所有网络链接是否可用
     */
    public static boolean isNetworkAvailable(Context context) {
        // Wi-Fi is checked first, and mobile is checked only if Wi-Fi is neither connected nor
        // connecting.
        return isWifiAvailable(context) || isGPRSAvailable(context);
    }

    /**
     * 判断SD卡是否可用
     */
    public static boolean isSDCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 外部存储器路径
     */
    public static String getExternalStoragePath() {
        // Primary external storage directory, returned even when isSDCardAvailable is false.
        return Environment.getExternalStorageDirectory().toString();
    }

    /**
     * 扩展SD卡存储路径
     */
    public static String getExtendedStoragePath() {
        // Empty when the mount scan failed or found fewer than two candidate mounts.
        return EXTENDED_STORAGE_PATH;
    }

    /**
     * 硬件名称
     */
    public static String getDevice() {
        return Build.DEVICE;
    }

    /**
     * 判断网络是否是2G/3G <判断流程如下 ：
     * <p>
     * 1. 检测mobNetInfo != null 是否背false;若为false表示不是 2g/3g 网络.
     * </p>
     * <p>
     * 2. 检测activeNetInfo != null && activeNetInfo.isAvailable() &&
     * activeNetInfo.isConnected() 是否都为false;若为true表示不是 2g/3g 网络.
     * </p>
     * <p>
     * 3. 检测 type ==
     * ConnectivityManager.TYPE_WIFI是否成立 ;若为true表示不是 2g/3g 网络.
     * </p>
     * <p>
     * 通过以上步骤的检测,可以判断出用户确实是在使用 2g/3g 网络.
     * </p>
     */
    public static boolean is2or3G(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) { // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
            NetworkInfo mobNetInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE); // 检测手机网络连接状态
            NetworkInfo activeNetInfo = connectivityManager
                    .getActiveNetworkInfo(); // 获取当前的网络连接信息
            // True only when an active network exists, is available and connected, and is not
            // Wi-Fi, and the device has mobile network info. Any other non-Wi-Fi active type
            // therefore also returns true when mobile info exists.
            return activeNetInfo != null
                    && activeNetInfo.isAvailable()
                    && activeNetInfo.isConnected()
                    && activeNetInfo.getType() != ConnectivityManager.TYPE_WIFI
                    && mobNetInfo != null;
        }
        return false;
    }


}
