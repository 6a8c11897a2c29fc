package com.ralrito.crm.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * An entry of a popup menu: its title and, optionally, its icon.
 */
public class ActionItem {

    public Drawable mDrawable;
    public CharSequence mTitle;

    public ActionItem(Context context, String title, int drawableId) {
        this.mTitle = title;
        // The drawable is shared, not copied. MenuPopup.addAction later sets its bounds.
        this.mDrawable = context.getResources().getDrawable(drawableId);
    }

    /**
     * mDrawable stays null, and MenuPopup then shows the title without an icon.
     */
    public ActionItem(Context context, String title) {
        this.mTitle = title;
    }
}
