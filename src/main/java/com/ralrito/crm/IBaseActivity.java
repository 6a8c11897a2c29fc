/*
 * Base activity for the app's pages. onCreate registers the activity with ActivityManager, creates
 * the shared main-thread handler on first use, and wires up the back button of the common header
 * when the layout has one. setHeaderTitle and setRightText fill other header views found by id,
 * and onRightPressed is the hook for the right-hand text. showLoading and hideLoading manage one
 * LoadingDialog per activity, which is hidden again in onDestroy. A MESSAGE_SESSION_EXPIRED
 * message sent to the global handler logs the user out and opens the login route in a new, cleared
 * task.
 */
package com.ralrito.crm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.android.core.lib.util.ToastUtil;
import com.ralrito.crm.dialog.LoadingDialog;
import com.ralrito.crm.util.ARouterUtil;
import com.ralrito.crm.util.ActivityManager;

/**
 * 页面基类：公共头部（返回、标题、右侧文字）、加载框、全局消息处理
 */
public class IBaseActivity extends FragmentActivity {

    /** 登录过期 */
    public static final int MESSAGE_SESSION_EXPIRED = -9999;

    /**
     * Static and created once, so every page posts to the same main-looper handler. It is null
     * until the first IBaseActivity runs onCreate.
     */
    protected static Handler globalHandler;

    protected Activity mActivity = this;

    protected View commonBackButon;

    private LoadingDialog loadingDialog;

    private boolean swipeBackEnable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getInstance().addActivity(this);
        if (globalHandler == null) {
            globalHandler = new IBaseGlobalHandler();
        }
        // 子类先 setContentView 再调用本方法；没有公共头部的页面不设置返回按钮
        commonBackButon = findViewById(R.id.id_common_header_left_return);
        // findViewById returns null when the layout lacks the header. Such pages get no header
        // back button, and the back key is their only way back.
        if (commonBackButon != null) {
            commonBackButon.setVisibility(View.VISIBLE);
            commonBackButon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityManager.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity goes away; a dialog still showing on a
        // destroyed activity's window leaks that window.
        hideLoading();
        ActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    public static Handler getGlobalHandler() {
        return globalHandler;
    }

    public void setHeaderTitle(String title) {
        TextView titleView = (TextView) findViewById(R.id.id_common_header_center_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * 显示头部右侧文字，点击时调用 onRightPressed
     */
    public void setRightText(String text) {
        // Each call replaces the click listener, so repeated calls do not stack handlers.
        TextView rightView = (TextView) findViewById(R.id.id_common_header_right_text);
        if (rightView != null) {
            rightView.setText(text);
            rightView.setVisibility(View.VISIBLE);
            rightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRightPressed();
                }
            });
        }
    }

    /**
     * 头部右侧文字被点击
     */
    protected void onRightPressed() {
    }

    public void showLoading(String message) {
        // A dialog shown on a finishing activity can fail because of its window token, so the call
        // is skipped.
        if (isFinishing()) {
            return;
        }
        // Created lazily and reused; later calls only change its text and show it again.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void setSwipeBackEnable(boolean enable) {
        this.swipeBackEnable = enable;
    }

    /**
     * 全局消息：-9999 登录已过期，退出登录并打开登录页
     */
    public static class IBaseGlobalHandler extends Handler {

        public IBaseGlobalHandler() {
            // Bound to the main looper, so handleMessage runs on the UI thread whichever thread
            // sends the message, as the toast and the navigation require.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_SESSION_EXPIRED) {
                AppContext.getInstance().logout();
                ToastUtil.singleToast("登录已过期，请重新登录");
                // CLEAR_TASK together with NEW_TASK removes the current task's activities, so back
                // cannot return to pages from the expired session. NEW_TASK is also required when
                // an activity is started from a context that is not an activity.
                ARouterUtil.build("/eyaoren/login").withFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).navigation();
            }
        }
    }
}
