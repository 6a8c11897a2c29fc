/*
 * A Dialog styled as toast_dialog whose content is a single message TextView. setMessage replaces
 * that text, and the code that shows the dialog must also dismiss it.
 */
package com.android.core.lib.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.android.core.lib.R;

/**
 * 以对话框显示的提示语（ToastUtil 使用，由它定时关闭）
 */
public class CustomToastAlert extends Dialog {

    private TextView messageView;

    public CustomToastAlert(Context context) {
        super(context, R.style.toast_dialog);
        setContentView(R.layout.layout_custom_dialog_toast_alert);
        messageView = (TextView) findViewById(R.id.message);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }
}
