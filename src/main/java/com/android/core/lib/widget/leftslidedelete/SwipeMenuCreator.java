package com.android.core.lib.widget.leftslidedelete;

/**
 * Fills the menu that a row of a SwipeMenuListView reveals when swiped left.
 */
public interface SwipeMenuCreator {

    /**
     * Called with a new, empty menu each time a swipe starts.
     */
    void create(SwipeMenu menu);
}
