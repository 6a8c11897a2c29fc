// Stands in for the com.lee.pullrefresh pull-to-refresh library: the container that wraps a refreshable view.
package com.lee.pullrefresh.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onPullDownToRefresh(final PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(final PullToRefreshBase<V> refreshView);
    }

    private static final int NONE = 0, DOWN = 1, UP = 2;

    private final T mRefreshableView;
    private final TextView mHeader;
    private final TextView mFooter;
    private final int mTouchSlop;
    private final float mThreshold;
    private OnRefreshListener<T> mRefreshListener;
    private boolean mPullRefreshEnabled = true;
    private boolean mPullLoadEnabled = false;
    private boolean mHasMoreData = true;
    private CharSequence mLastUpdatedLabel;
    private int mRefreshing = NONE;
    private int mDragging = NONE;
    private float mDownY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mThreshold = 60 * getResources().getDisplayMetrics().density;
        // Header and footer here are plain text labels hidden with GONE, whereas the library
        // builds loading layouts with a progress indicator.
        mHeader = createLabel(context);
        mFooter = createLabel(context);
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    private static TextView createLabel(Context context) {
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        label.setPadding(pad, pad, pad, pad);
        label.setVisibility(GONE);
        return label;
    }

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
        mRefreshListener = refreshListener;
    }

    public void setPullRefreshEnabled(boolean pullRefreshEnabled) {
        mPullRefreshEnabled = pullRefreshEnabled;
    }

    public void setPullLoadEnabled(boolean pullLoadEnabled) {
        mPullLoadEnabled = pullLoadEnabled;
    }

    public void setLastUpdatedLabel(CharSequence label) {
        mLastUpdatedLabel = label;
    }

    /** No more data also ends a pull-up in progress: the last page has been reached. */
    public void setHasMoreData(boolean hasMoreData) {
        mHasMoreData = hasMoreData;
        if (!hasMoreData && mRefreshing == UP) {
            mRefreshing = NONE;
        }
        if (mRefreshing != UP) {
            mFooter.setText("没有更多数据了");
            mFooter.setVisibility(hasMoreData ? GONE : VISIBLE);
        }
    }

    public void onPullDownRefreshComplete() {
        if (mRefreshing == DOWN) {
            mRefreshing = NONE;
        }
        mHeader.setVisibility(GONE);
    }

    public void onPullUpRefreshComplete() {
        if (mRefreshing == UP) {
            mRefreshing = NONE;
        }
        mFooter.setText("没有更多数据了");
        mFooter.setVisibility(mHasMoreData ? GONE : VISIBLE);
    }

    /** Shows the refreshing header and calls onPullDownToRefresh after the delay. */
    public void doPullRefreshing(final boolean smoothScroll, final long delayMillis) {
        // smoothScroll is ignored in this stub: after the delay the header text simply appears,
        // whereas the library uses the flag to choose whether the header scrolls into view with an
        // animation or at once.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                startRefreshing(DOWN);
            }
        }, delayMillis);
    }

    private boolean isReadyForPull(int direction) {
        if (mRefreshing != NONE) {
            return false;
        }
        if (direction == DOWN) {
            return mPullRefreshEnabled && !mRefreshableView.canScrollVertically(-1);
        }
        return mPullLoadEnabled && mHasMoreData && !mRefreshableView.canScrollVertically(1);
    }

    private void startRefreshing(int direction) {
        mRefreshing = direction;
        mDragging = NONE;
        if (direction == DOWN) {
            showLabel(mHeader, "正在刷新...");
            if (mRefreshListener != null) {
                mRefreshListener.onPullDownToRefresh(this);
            }
        } else {
            showLabel(mFooter, "正在加载...");
            if (mRefreshListener != null) {
                mRefreshListener.onPullUpToRefresh(this);
            }
        }
    }

    private void showLabel(TextView label, String text) {
        if (label == mHeader && mLastUpdatedLabel != null) {
            text += "\n最后更新: " + mLastUpdatedLabel;
        }
        label.setText(text);
        label.setVisibility(VISIBLE);
    }

    /** Starts a drag when the finger moves down at the top or up at the end of the refreshable view. */
    private boolean checkDragStart(float y) {
        float dy = y - mDownY;
        if (dy > mTouchSlop && isReadyForPull(DOWN)) {
            mDragging = DOWN;
        } else if (dy < -mTouchSlop && isReadyForPull(UP)) {
            mDragging = UP;
        }
        return mDragging != NONE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = NONE;
                return false;
            case MotionEvent.ACTION_MOVE:
                return mDragging != NONE || checkDragStart(ev.getY());
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragging == NONE && !checkDragStart(ev.getY())) {
                    return false;
                }
                // While dragging, this stub only swaps the label text and never moves the content,
                // unlike the library, where the header or footer is pulled into view along with
                // the finger.
                boolean pastThreshold = Math.abs(ev.getY() - mDownY) > mThreshold;
                if (mDragging == DOWN) {
                    showLabel(mHeader, pastThreshold ? "松开刷新" : "下拉刷新");
                } else {
                    showLabel(mFooter, pastThreshold ? "松开加载" : "上拉加载");
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int dragging = mDragging;
                mDragging = NONE;
                if (dragging == NONE) {
                    return false;
                }
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(ev.getY() - mDownY) > mThreshold) {
                    startRefreshing(dragging);
                } else if (dragging == DOWN) {
                    mHeader.setVisibility(GONE);
                } else {
                    onPullUpRefreshComplete();
                }
                return true;
            default:
                return false;
        }
    }
}
