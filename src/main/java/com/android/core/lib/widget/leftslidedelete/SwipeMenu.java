package com.android.core.lib.widget.leftslidedelete;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons a swiped row reveals, left to right.
 */
public class SwipeMenu {

    private List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        // This is the live list, not a copy; its order is the on-screen order of the buttons.
        return mItems;
    }
}
