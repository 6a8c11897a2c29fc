/*
 * Shows short messages in two ways. The showToast overloads build a fresh CustomToastAlert dialog,
 * show it and post a delayed dismiss on a Handler, optionally reporting the dismissal to an
 * OnToastDismissListener; exceptions are printed, not thrown. singleToast instead reuses one
 * static system Toast built from the Application registered in CoreAppContext, so a new message
 * replaces the text of the current one.
 */
package com.android.core.lib.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import com.android.core.lib.context.CoreAppContext;
import com.android.core.lib.widget.dialog.CustomToastAlert;

/**
 * Toast工具类
 */
public class ToastUtil {

    //Toast对象
    private static Toast toast = null;

    /**
     * 显示提示语(Toast)
     *
     * @param context 上下文
     * @param msg     提示信息
     */
    public static void showToast(final Context context, final String msg) {
        showToast(context, msg, 1000);
    }

    /**
     * 显示提示语(Toast)
     *
     * @param context 上下文
     * @param msg     提示信息
     */
    public static void showToast(final Context context, final int msg) {
        showToast(context, context.getResources().getString(msg), 1000);
    }

    /**
     * 显示提示语(Toast)
     *
     * @param context  上下文
     * @param msg      提示信息
     * @param duration 显示时间 毫秒
     */
    public static void showToast(final Context context, final String msg, final int duration) {
        try {
            // This local shadows the static Toast field, so these overloads never touch the Toast
            // that singleToast shares.
            final CustomToastAlert toast = new CustomToastAlert(context);
            toast.setMessage(msg);
            toast.show();

            // new Handler() binds to the calling thread's Looper, so callers must be on a looper
            // thread such as the main thread. The dismiss runs there after duration ms.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        toast.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, duration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示提示语(Toast)
     *
     * @param context              上下文
     * @param msg                  提示信息
     * @param toastDismissListener 显示消失时调用的方法
     */
    public static void showToast(final Context context, String msg, OnToastDismissListener toastDismissListener) {
        // Uses a 500 ms default, shorter than the 1000 ms default of the other overloads.
        showToast(context, msg, 500, toastDismissListener);
    }

    /**
     * 显示提示语(Toast)
     *
     * @param context              上下文
     * @param msg                  提示信息
     * @param duration             显示时间 毫秒
     * @param toastDismissListener 显示消失时调用的方法
     */
    public static void showToast(final Context context, String msg, int duration, final OnToastDismissListener toastDismissListener) {
        try {
            final CustomToastAlert toast = new CustomToastAlert(context);
            toast.setMessage(msg);
            toast.show();
            // The listener fires whenever the dialog is dismissed, including by the delayed
            // dismiss below. It must be non-null, because it is invoked without a check.
            toast.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    toastDismissListener.onDismiss();
                }
            });

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        toast.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, duration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call creates the Toast, and later calls only change its text and show it again, so
     * rapid calls update one toast instead of queueing several.
     */
    public static void singleToast(String msg) {
        if (toast == null) {
            toast = Toast.makeText(CoreAppContext.getApplication().getApplicationContext(), msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    public static void singleToast(int msg) {
        // Resolves the string resource first, then follows the same reuse path as
        // singleToast(String).
        String com_msg = CoreAppContext.getApplication().getApplicationContext().getString(msg);
        if (toast == null) {
            toast = Toast.makeText(CoreAppContext.getApplication().getApplicationContext(), com_msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(com_msg);
        }
        toast.show();
    }


    /**
     * 消息自动消失监听
     */
    public interface OnToastDismissListener {

        /**
         * 显示完成
         */
        void onDismiss();
    }
}
