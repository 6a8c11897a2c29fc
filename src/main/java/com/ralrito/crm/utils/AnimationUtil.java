/*
 * Applies the app's slide transitions to an activity. Each method takes effect only when called
 * right after startActivity or finish.
 */
package com.ralrito.crm.utils;

import android.app.Activity;

import com.ralrito.crm.R;

/**
 * 页面切换动画
 */
public class AnimationUtil {

    /**
     * 打开新页面：从右侧推入
     */
    public static void pushActivityAnimation(Activity activity) {
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * 返回：向右侧退出
     */
    public static void popActivityAnimation(Activity activity) {
        activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
}
