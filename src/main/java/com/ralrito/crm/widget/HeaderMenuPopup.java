package com.ralrito.crm.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

/**
 * The sub-menu of a bottom menu button: the same list popup as MenuPopup, shown above the
 * button and centred on it.
 */
public class HeaderMenuPopup extends MenuPopup {

    public HeaderMenuPopup(Context context, int width, int height) {
        super(context, width, height);
    }

    @Override
    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // The list is measured at the popup's width with unbounded height, which gives its content
        // height before it is shown.
        mList.measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // This centres the popup on the anchor. For example, an anchor at x 100 and 200 wide, with
        // a popup 300 wide, gives x 50.
        int x = location[0] + (anchor.getWidth() - getWidth()) / 2;
        // The popup's bottom edge meets the anchor's top. This uses the list's measured height,
        // not the height set on the popup.
        int y = location[1] - mList.getMeasuredHeight();
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }
}
