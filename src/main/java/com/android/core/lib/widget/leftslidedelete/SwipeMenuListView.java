/*
 * Drives a swipe menu per row from dispatchTouchEvent with a small state machine. On a down, the
 * code decides whether a menu is open. A move past the touch slop becomes either a vertical scroll
 * left to ListView or a leftward swipe that builds the menu through startSwipe. The up then
 * settles the row open or closed. Only one row carries a menu at a time. Its position, menu, total
 * width and revealed offset are shared by the touch code, applyOffset, menuIndexAt and
 * dispatchDraw. Rows move by translationX without being laid out again, and the buttons are
 * painted straight onto the list's canvas in the gap a shifted row leaves on the right.
 */
package com.android.core.lib.widget.leftslidedelete;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows can be swiped left to reveal a menu made by the SwipeMenuCreator. A tap
 * on a menu button calls the OnMenuItemClickListener with the row position, the menu and the
 * button index; the menu closes unless the listener returns true. Any other touch while a menu
 * is open only closes it. The adapter is not wrapped, so getAdapter() returns the one set.
 * Inside a ScrollView (unbounded height) the list measures all its rows.
 */
public class SwipeMenuListView extends ListView {

    /**
     * The states: NONE means the gesture is undecided; SCROLL hands it to ListView; SWIPE drags a
     * row; MENU means the down landed on a button of an open menu; CLOSE means it landed elsewhere
     * while a menu was open.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_SCROLL = 1;
    private static final int TOUCH_SWIPE = 2;
    private static final int TOUCH_MENU = 3;
    private static final int TOUCH_CLOSE = 4;

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;

    /**
     * How far a finger must move before a drag counts as a scroll or a swipe.
     */
    private final int mTouchSlop;
    private final Paint mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mTouchState = TOUCH_NONE;
    private float mDownX;
    private float mDownY;
    /**
     * Adapter position under the last down, used to choose the row to swipe.
     */
    private int mDownPosition = INVALID_POSITION;

    /** The row whose menu is shown (being swiped or open), its menu and how far it is revealed. */
    private int mMenuPosition = INVALID_POSITION;
    private SwipeMenu mMenu;
    private int mMenuWidth;
    /**
     * Revealed pixels of the menu, from 0 (closed) to mMenuWidth (fully open).
     */
    private int mOffset;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.mOnMenuItemClickListener = onMenuItemClickListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A ScrollView measures its child with an UNSPECIFIED height, under which ListView sizes
        // itself to about one row. An AT_MOST spec with a huge size makes it measure every row.
        // The shift by 2 keeps the size clear of the top two bits, where MeasureSpec stores the
        // mode.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                // Recorded for every down; it is INVALID_POSITION when the touch falls outside any
                // row.
                mDownPosition = pointToPosition((int) x, (int) y);
                // While a menu is open, the whole gesture is consumed here and never reaches
                // ListView, so no item click or scroll happens. A down off the buttons closes the
                // menu at once.
                if (mMenuPosition != INVALID_POSITION) {
                    mTouchState = menuIndexAt(x, y) >= 0 ? TOUCH_MENU : TOUCH_CLOSE;
                    if (mTouchState == TOUCH_CLOSE) {
                        closeMenu();
                    }
                    return true;
                }
                mTouchState = TOUCH_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                // For gestures that began on an open menu, movement is ignored; what happens is
                // decided at the up.
                if (mTouchState == TOUCH_MENU || mTouchState == TOUCH_CLOSE) {
                    return true;
                }
                if (mTouchState == TOUCH_SWIPE) {
                    // The offset follows the finger leftward, clamped to [0, mMenuWidth]. Example:
                    // with a 300px menu, a finger 120px left of the down point reveals 120px, and
                    // a finger right of the down point gives 0.
                    mOffset = (int) Math.max(0, Math.min(mMenuWidth, mDownX - x));
                    applyOffset();
                    return true;
                }
                if (mTouchState == TOUCH_NONE) {
                    float dx = x - mDownX;
                    float dy = y - mDownY;
                    // Vertical motion is checked first, so a diagonal drag past the slop on both
                    // axes becomes a scroll.
                    if (Math.abs(dy) > mTouchSlop) {
                        mTouchState = TOUCH_SCROLL;
                    } else if (dx < -mTouchSlop && mDownPosition != INVALID_POSITION && mMenuCreator != null
                            && startSwipe()) {
                        mTouchState = TOUCH_SWIPE;
                        // Keeps the parents from intercepting the rest of this gesture.
                        if (getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        // ListView has already received the down and the early moves. Sending it a
                        // cancel clears its pressed state and pending click before the list takes
                        // over. The copy came from the pool, so it is recycled.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reset first, so every branch below, including the early returns, ends the
                // gesture in NONE.
                int state = mTouchState;
                mTouchState = TOUCH_NONE;
                if (state == TOUCH_CLOSE) {
                    return true;
                }
                if (state == TOUCH_MENU) {
                    int index = menuIndexAt(x, y);
                    // A cancel, or an up outside the buttons, leaves the menu open without calling
                    // the listener.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && index >= 0) {
                        // With no listener set, the menu closes after every button tap.
                        boolean keepOpen = mOnMenuItemClickListener != null
                                && mOnMenuItemClickListener.onMenuItemClick(mMenuPosition, mMenu, index);
                        if (!keepOpen) {
                            closeMenu();
                        }
                    }
                    return true;
                }
                if (state == TOUCH_SWIPE) {
                    // Settles at half the width. Example: a 300px menu opens fully when more than
                    // 150px is revealed at release; at exactly 150px or less it closes.
                    if (mOffset > mMenuWidth / 2) {
                        mOffset = mMenuWidth;
                        applyOffset();
                    } else {
                        closeMenu();
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        // Downs while no menu is open, scrolls, undecided moves and their ups all pass through
        // ListView unchanged.
        return super.dispatchTouchEvent(ev);
    }

    /** Builds the menu of the touched row; false when the creator adds no button. */
    private boolean startSwipe() {
        // A fresh menu is built for each swipe so the creator fills it anew every time. The
        // creator is not told the row position.
        SwipeMenu menu = new SwipeMenu();
        mMenuCreator.create(menu);
        int width = 0;
        for (SwipeMenuItem item : menu.getMenuItems()) {
            width += item.getWidth();
        }
        if (width <= 0) {
            return false;
        }
        mMenu = menu;
        mMenuWidth = width;
        mMenuPosition = mDownPosition;
        mOffset = 0;
        return true;
    }

    /**
     * Clears the single open menu and moves every visible row back into place.
     */
    private void closeMenu() {
        mMenuPosition = INVALID_POSITION;
        mMenu = null;
        mOffset = 0;
        applyOffset();
    }

    /** Shifts the menu's row left by the revealed width and every other row back in place. */
    private void applyOffset() {
        // Child i shows adapter position first visible + i. After scrolling or view recycling,
        // whichever view now shows mMenuPosition is the one shifted. invalidate makes dispatchDraw
        // repaint the buttons.
        for (int i = 0; i < getChildCount(); i++) {
            int position = getFirstVisiblePosition() + i;
            getChildAt(i).setTranslationX(position == mMenuPosition ? -mOffset : 0);
        }
        invalidate();
    }

    @Override
    protected void layoutChildren() {
        // Views that are recycled or laid out again may carry a stale translation, so the offsets
        // are reapplied after every layout.
        super.layoutChildren();
        applyOffset();
    }

    private View menuRow() {
        if (mMenuPosition == INVALID_POSITION) {
            return null;
        }
        // getChildAt returns null for an index outside the visible children. A menu row scrolled
        // off screen therefore gives null, which menuIndexAt and dispatchDraw treat as no menu.
        return getChildAt(mMenuPosition - getFirstVisiblePosition());
    }

    /** The index of the menu button under (x, y), or -1. */
    private int menuIndexAt(float x, float y) {
        // The buttons run left to right from the row's right edge minus the revealed width.
        // Example: two 150px buttons, row right edge 1080, offset 300: button 0 covers 780–930 and
        // button 1 covers 930–1080. With an offset of 150, button 0 covers 930–1080 and button 1
        // lies past the edge.
        View row = menuRow();
        if (row == null || y < row.getTop() || y > row.getBottom()) {
            return -1;
        }
        float left = row.getRight() - mOffset;
        for (int i = 0; i < mMenu.getMenuItems().size(); i++) {
            float right = left + mMenu.getMenuItems().get(i).getWidth();
            if (x >= left && x < right) {
                return i;
            }
            left = right;
        }
        return -1;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Painted after the rows, so the buttons fill the space a shifted row uncovers.
        super.dispatchDraw(canvas);
        View row = menuRow();
        if (row == null || mOffset <= 0) {
            return;
        }
        int left = row.getRight() - mOffset;
        for (SwipeMenuItem item : mMenu.getMenuItems()) {
            int right = left + item.getWidth();
            if (item.getBackground() != null) {
                item.getBackground().setBounds(left, row.getTop(), right, row.getBottom());
                item.getBackground().draw(canvas);
            }
            int centerY = (row.getTop() + row.getBottom()) / 2;
            Drawable icon = item.getIcon();
            if (icon != null) {
                // An icon with no intrinsic size gets a third of the button width and is drawn
                // square.
                int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : item.getWidth() / 3;
                int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : w;
                int iconLeft = (left + right - w) / 2;
                icon.setBounds(iconLeft, centerY - h / 2, iconLeft + w, centerY - h / 2 + h);
                icon.draw(canvas);
            }
            if (item.getTitle() != null) {
                mTitlePaint.setColor(item.getTitleColor());
                // The sp size is converted to pixels on every draw, using the current display
                // metrics.
                mTitlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        item.getTitleSize(), getResources().getDisplayMetrics()));
                // Ascent is negative, so subtracting the mean of ascent and descent puts the
                // middle of the text on centerY.
                float baseline = centerY - (mTitlePaint.descent() + mTitlePaint.ascent()) / 2;
                canvas.drawText(item.getTitle(), (left + right) / 2f, baseline, mTitlePaint);
            }
            left = right;
        }
    }

    /**
     * Return true to keep the menu open after the tap, or false to close it.
     */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }
}
