/*
 * Moves keyboard focus on an EditText, showing or hiding the soft keyboard along with it, and
 * formats millisecond timestamps as month-day hour:minute.
 */
package com.ralrito.crm.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ralrito.crm.IBaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FocusUtil extends IBaseActivity {
    public static void lostFocus(EditText editText) {
        editText.clearFocus();
        final InputMethodManager inputManagers = (InputMethodManager) editText.getContext().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputManagers.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * The keyboard request is posted to the view's queue so it runs after requestFocus, and the
     * cursor is placed after the last character.
     */
    public static void getFocus(final EditText etName) {
        etName.requestFocus();
        etName.post(new Runnable() {

            @Override
            public void run() {
                final InputMethodManager inputManager = (InputMethodManager) etName.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(etName, 0);
            }
        });
        etName.setSelection(etName.getText().length());
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatDateTime(long time) {
        // Zero is treated as no time and yields an empty string instead of the epoch formatted as
        // MM-dd HH:mm.
        if (0 == time) {
            return "";
        }
        SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
        return mDateFormat.format(new Date(time));
    }
}
