/*
 * Lays out a list of Model rows, each showing its type name and current name, above cancel and
 * confirm buttons in a full-width dialog with no title bar. Row taps and both buttons report
 * through the same OnDialogItemClickListener and are told apart by position: rows pass their
 * index, and buttons pass -1 with their view id. showDropDown opens a separate ListPopupWindow of
 * Model choices under any anchor view. A pick there is reported through
 * OnDialogItemSelectClickListener. The rows come from the caller's own list, which the adapter
 * reads live and getModelList returns.
 */
package com.ralrito.crm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrito.crm.R;
import com.ralrito.crm.entity.Model;

import java.util.List;

/**
 * A filter dialog: one row per condition (its type name and the current choice), and cancel /
 * confirm buttons. Row taps and button taps go to OnDialogItemClickListener (the buttons by their
 * ids cancel_button and confirm_button); the caller then opens a drop-down of choices under a
 * row with showDropDown, whose picks go to OnDialogItemSelectClickListener.
 */
public class SpinnerSelectListDialog extends Dialog {

    private List<Model> modelList;
    private OnDialogItemClickListener onDialogItemClickListener;
    private OnDialogItemSelectClickListener onDialogItemSelectClickListener;

    public SpinnerSelectListDialog(Context context, final List<Model> modelList) {
        super(context);
        this.modelList = modelList;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widgets_spinner_select_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ListView listView = (ListView) findViewById(R.id.widgets_spinner_list);
        // The adapter keeps no copy; it reads modelList each time it is asked for a count or a
        // row.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return modelList.size();
            }

            @Override
            public Object getItem(int position) {
                return modelList.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Row ids equal positions, so a tap on row n arrives as position n with id n.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled through convertView, and both texts are set on every call so a
                // reused row never keeps old values.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.widgets_spinner_select_item, parent, false);
                }
                Model model = modelList.get(position);
                ((TextView) convertView.findViewById(R.id.widgets_spinner_type)).setText(model.getObjTypeName());
                ((TextView) convertView.findViewById(R.id.layout_custom_dialog_item_name)).setText(model.getObjName());
                return convertView;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onDialogItemClickListener != null) {
                    onDialogItemClickListener.onItemClick(view, position, id);
                }
            }
        });

        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDialogItemClickListener != null) {
                    // Buttons pass position -1 and their view id in the id slot. For example,
                    // confirm arrives as (view, -1, R.id.confirm_button), while a tap on the third
                    // row arrives as (view, 2, 2).
                    onDialogItemClickListener.onItemClick(v, -1, v.getId());
                }
            }
        };
        findViewById(R.id.cancel_button).setOnClickListener(buttonListener);
        findViewById(R.id.confirm_button).setOnClickListener(buttonListener);
    }

    public List<Model> getModelList() {
        // Returns the same list the constructor received and the adapter shows, not a copy.
        return modelList;
    }

    /**
     * Shows the given choices (by name) in a drop-down under anchor; a pick goes to the select
     * listener set at the time of the tap, and closes the drop-down.
     */
    public void showDropDown(View anchor, List<Model> list) {
        // Each call makes a new popup, which is dismissed after a pick. It is modal, so it takes
        // focus and a touch outside closes it.
        final ListPopupWindow popup = new ListPopupWindow(getContext());
        popup.setAnchorView(anchor);
        popup.setModal(true);
        popup.setAdapter(new ArrayAdapter<Model>(getContext(), android.R.layout.simple_list_item_1, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // ArrayAdapter's own getView fills the text from the item's toString(); here it is
                // replaced with getObjName.
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getObjName());
                return view;
            }
        });
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onDialogItemSelectClickListener != null) {
                    // position indexes the list passed to this call, not modelList, and
                    // parent.getItemAtPosition(position) returns the Model that was picked.
                    onDialogItemSelectClickListener.onItemSelectClick(parent, view, position, id);
                }
                // The popup closes after the listener runs, whether or not a listener is set.
                popup.dismiss();
            }
        });
        popup.show();
    }

    public void setOnDialogItemClickListener(OnDialogItemClickListener onDialogItemClickListener) {
        this.onDialogItemClickListener = onDialogItemClickListener;
    }

    public void setOnDialogItemSelectClickListener(OnDialogItemSelectClickListener onDialogItemSelectClickListener) {
        this.onDialogItemSelectClickListener = onDialogItemSelectClickListener;
    }

    public interface OnDialogItemClickListener {
        void onItemClick(View view, int position, long id);
    }

    public interface OnDialogItemSelectClickListener {
        void onItemSelectClick(AdapterView<?> parent, View view, int position, long id);
    }
}
