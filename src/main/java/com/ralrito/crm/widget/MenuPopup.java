/*
 * Header popup menu built in code. Each added ActionItem becomes a row in a vertical LinearLayout,
 * the popup shows under the anchor at the right of the screen, and a tap on a row dismisses it
 * before telling the listener. Subclasses reuse mList, mContext and dp, and may override show to
 * place the popup elsewhere.
 */
package com.ralrito.crm.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The "more" menu of a page header: a popup below the anchor, at the right edge of the screen,
 * listing its actions (icon and title). A tap on an action closes the popup and tells the
 * listener the action and its index.
 */
public class MenuPopup extends PopupWindow {

    protected Context mContext;
    protected LinearLayout mList;
    private OnItemOnClickListener mItemOnClickListener;

    public MenuPopup(Context context, int width, int height) {
        super(context);
        this.mContext = context;
        mList = new LinearLayout(context);
        mList.setOrientation(LinearLayout.VERTICAL);
        setContentView(mList);
        setWidth(width);
        setHeight(height);
        // Focusable and outside-touchable together with a background drawable let a tap outside or
        // Back dismiss the popup.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0xEE333333));
    }

    public void addAction(ActionItem action) {
        // The row's index is the child count when it is added, so positions follow addAction order
        // from 0, and the listener receives that fixed number.
        final int position = mList.getChildCount();
        final ActionItem item = action;

        int padding = dp(12);
        TextView view = new TextView(mContext);
        view.setText(action.mTitle);
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(padding, padding, padding * 2, padding);
        if (action.mDrawable != null) {
            // setCompoundDrawables needs bounds set first; here the icon is drawn 20dp square.
            action.mDrawable.setBounds(0, 0, dp(20), dp(20));
            view.setCompoundDrawables(action.mDrawable, null, null, null);
            view.setCompoundDrawablePadding(padding);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The listener is read at tap time, so it may be set before or after items are
                // added; with none set, a tap only closes the menu.
                if (mItemOnClickListener != null) {
                    mItemOnClickListener.onItemClick(item, position);
                }
            }
        });
        mList.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public void setItemOnClickListener(OnItemOnClickListener onItemOnClickListener) {
        this.mItemOnClickListener = onItemOnClickListener;
    }

    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // With TOP|RIGHT gravity, x is measured from the right edge and y from the top, so the
        // menu's top meets the anchor's bottom, 8dp in from the right.
        showAtLocation(anchor, Gravity.TOP | Gravity.RIGHT, dp(8), location[1] + anchor.getHeight());
    }

    /**
     * Converts dp to pixels, truncating.
     */
    protected int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                mContext.getResources().getDisplayMetrics());
    }

    public interface OnItemOnClickListener {
        void onItemClick(ActionItem item, int position);
    }
}
