/*
 * Shows the given strings as a plain list in a dialog with no title bar, pinned to the bottom of
 * the screen at full width, with a cancel button. Item taps are forwarded with their position and
 * id to the listener set by setOnDialogItemClickListener. Taps made while no listener is set do
 * nothing.
 */
package com.ralrito.crm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralrito.crm.R;

/**
 * A dialog at the bottom of the screen listing the given items and a cancel button. A tap on an
 * item goes to the listener, which closes the dialog itself.
 */
public class CustomListDialog extends Dialog {

    private OnDialogItemClickListener onDialogItemClickListener;

    public CustomListDialog(Context context, String[] items) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widgets_custom_list_dialog);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ListView listView = (ListView) findViewById(R.id.widgets_dialog_list);
        // simple_list_item_1 shows each string as given, and position indexes straight into items.
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The field is read at tap time, so the listener may be set at any point after
                // construction.
                if (onDialogItemClickListener != null) {
                    onDialogItemClickListener.onItemClick(view, position, id);
                }
            }
        });
        findViewById(R.id.widgets_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This uses cancel() rather than dismiss(), so an OnCancelListener on the dialog
                // also hears the cancel button, just as it hears the back key.
                cancel();
            }
        });
    }

    public void setOnDialogItemClickListener(OnDialogItemClickListener onDialogItemClickListener) {
        this.onDialogItemClickListener = onDialogItemClickListener;
    }

    public interface OnDialogItemClickListener {
        void onItemClick(View view, int position, long id);
    }
}
