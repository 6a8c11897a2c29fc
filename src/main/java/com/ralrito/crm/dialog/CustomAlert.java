/*
 * Builds a dialog with no title bar from a layout holding a title, a message, a positive button
 * and a negative button. The Builder only collects texts and listeners. create makes the dialog,
 * fills in the texts and wires each button whose text was given. Each listener receives the dialog
 * and the matching BUTTON_POSITIVE or BUTTON_NEGATIVE code.
 */
package com.ralrito.crm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ralrito.crm.R;

/**
 * An alert with a title, a message and up to two buttons, made through its Builder. A button only
 * calls its listener; the listener decides whether the alert closes.
 */
public class CustomAlert extends Dialog {

    public CustomAlert(Context context) {
        super(context);
        // requestWindowFeature has to run before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widgets_custom_alert);
    }

    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public CustomAlert create() {
            // Each create call makes a new dialog from the builder's current values, so one
            // builder can produce several alerts.
            final CustomAlert alert = new CustomAlert(context);
            ((TextView) alert.findViewById(R.id.widgets_alert_title)).setText(title);
            ((TextView) alert.findViewById(R.id.widgets_alert_message)).setText(message);
            bindButton(alert, (Button) alert.findViewById(R.id.widgets_alert_positive), positiveText,
                    positiveListener, DialogInterface.BUTTON_POSITIVE);
            bindButton(alert, (Button) alert.findViewById(R.id.widgets_alert_negative), negativeText,
                    negativeListener, DialogInterface.BUTTON_NEGATIVE);
            return alert;
        }

        private void bindButton(final CustomAlert alert, Button button, String text,
                                final DialogInterface.OnClickListener listener, final int which) {
            // A button with no text is left as the layout defines it, and no click handler is set
            // on it here.
            if (text == null) {
                return;
            }
            button.setText(text);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Passing which lets one listener serve both buttons and tell them apart.
                        listener.onClick(alert, which);
                    } else {
                        // A button given text but no listener simply closes the alert.
                        alert.dismiss();
                    }
                }
            });
        }
    }
}
