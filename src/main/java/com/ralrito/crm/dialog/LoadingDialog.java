/*
 * Shows a message with a rotating image while work runs, and touches outside it do not close it.
 * All instances share showingCount, so isDialogShowing reports whether any loading box is open.
 */
package com.ralrito.crm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.ralrito.crm.R;

/**
 * 加载中提示框
 */
public class LoadingDialog extends Dialog {

    /** 正在显示的加载框个数 */
    private static int showingCount = 0;

    private TextView messageView;
    private View loadingView;

    public LoadingDialog(Context context) {
        super(context, R.style.toast_dialog);
        setContentView(R.layout.layout_custom_dialog_toast);
        messageView = (TextView) findViewById(R.id.message);
        loadingView = findViewById(R.id.loading);
        setCanceledOnTouchOutside(false);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    @Override
    public void show() {
        // Showing an already visible dialog is ignored, so the count rises once per appearance:
        // two dialogs shown make it 2, and dismissing one leaves 1.
        if (!isShowing()) {
            super.show();
            showingCount++;
            loadingView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.img_rotate));
        }
    }

    @Override
    public void dismiss() {
        // Dismissing a hidden dialog does not lower the count, and the rotation is cleared only
        // when the dialog was on screen.
        if (isShowing()) {
            showingCount--;
            loadingView.clearAnimation();
        }
        super.dismiss();
    }

    public static boolean isDialogShowing() {
        return showingCount > 0;
    }
}
