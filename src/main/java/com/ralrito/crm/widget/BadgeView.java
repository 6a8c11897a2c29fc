/*
 * Count badge that rewraps its target view when constructed. The target is swapped out of its
 * parent for a FrameLayout at the same index with the same layout params, the target fills that
 * frame, and the badge sits at its top right. Callers set the text and switch it with show and
 * hide.
 */
package com.ralrito.crm.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small red count badge at the top right corner of a target view. The target is put into a
 * FrameLayout that takes its place in the parent, and the badge is laid over it; it starts
 * hidden.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context, View target) {
        super(context);
        int padding = dp(4);
        setPadding(padding, 0, padding, 0);
        setTextColor(0xFFFFFFFF);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        setMinWidth(dp(18));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFE53935);
        background.setCornerRadius(dp(9));
        setBackgroundDrawable(background);

        // The target must already have a parent ViewGroup, or this cast or the next call fails.
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        // The target is removed before its container is added, so it never has two parents; index
        // and lp are read first so the container keeps the target's slot and size.
        parent.removeView(target);
        FrameLayout container = new FrameLayout(context);
        parent.addView(container, index, lp);
        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(18), Gravity.TOP | Gravity.RIGHT);
        badgeParams.setMargins(0, dp(2), dp(8), 0);
        container.addView(this, badgeParams);
        setVisibility(View.GONE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * Converts dp to pixels, truncating; at density 2.0, dp(9) is 18.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
