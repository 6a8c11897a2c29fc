/*
 * A plain holder of settings for one swipe-menu button. SwipeMenuListView reads these settings
 * when it hit-tests and draws the menu. The title is drawn only when it is non-null, and the icon
 * only once setIcon has been called.
 */
package com.android.core.lib.widget.leftslidedelete;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: its background, width in pixels, and a title and/or an icon.
 */
public class SwipeMenuItem {

    /**
     * Kept only to resolve the icon resource in setIcon.
     */
    private Context mContext;
    private Drawable background;
    private int width;
    private String title;
    private int titleSize;
    private int titleColor;
    private Drawable icon;

    public SwipeMenuItem(Context context) {
        this.mContext = context;
    }

    public Drawable getBackground() {
        return background;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Width in pixels. The list adds up the widths of all items; if the total is zero or less, no
     * swipe starts.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The title size in sp. */
    public int getTitleSize() {
        return titleSize;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * The drawable is loaded from the resource id at the moment of the call. No setter here takes
     * a Drawable directly.
     */
    public void setIcon(int resId) {
        this.icon = mContext.getResources().getDrawable(resId);
    }
}
