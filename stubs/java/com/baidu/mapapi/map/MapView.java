// Stands in for the Baidu Map SDK's map view (the map renderer): a plain view that draws markers and the location dot on a blank ground.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import com.baidu.mapapi.model.LatLng;

/**
 * Child 0 is the map surface (drag pans, tap hits a marker or the map), child 1 the zoom controls,
 * and the info window view, while shown, is laid out above its position.
 */
public class MapView extends FrameLayout {

    private final BaiduMap map;
    private final ZoomControls zoomControls;
    private View infoView;

    public MapView(Context context) {
        this(context, null);
    }

    /**
     * No set-up is needed before this constructor here, while the SDK's MapView requires
     * SDKInitializer.initialize to have run first.
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new BaiduMap(this);
        addView(new Surface(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        zoomControls = new ZoomControls(context);
        zoomControls.setOnZoomInClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.animateMapStatus(MapStatusUpdateFactory.zoomTo(map.getMapStatus().zoom + 1));
            }
        });
        zoomControls.setOnZoomOutClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.animateMapStatus(MapStatusUpdateFactory.zoomTo(map.getMapStatus().zoom - 1));
            }
        });
        addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END));
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showZoomControls(boolean show) {
        zoomControls.setVisibility(show ? VISIBLE : GONE);
    }

    /** Nothing to pause: the map is drawn only on demand. */
    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Empty here; the SDK's MapView frees its map in onDestroy, after which the view must not be
     * used.
     */
    public void onDestroy() {
    }

    void postInvalidateMap() {
        getChildAt(0).postInvalidate();
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    void setInfoView(View view) {
        if (infoView != null) {
            removeView(infoView);
        }
        infoView = view;
        if (view != null) {
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        InfoWindow window = map.infoWindow;
        if (infoView != null && window != null) {
            Point p = map.getProjection().toScreenLocation(window.position);
            int w = infoView.getMeasuredWidth(), h = infoView.getMeasuredHeight();
            int l = p.x - w / 2, t = p.y - h + window.yOffset;
            infoView.layout(l, t, l + w, t + h);
        }
    }

    /** Screen area of a marker's icon, anchored at the bottom centre on its position. */
    Rect markerBounds(Marker marker) {
        Drawable icon = marker.icon != null ? getContext().getResources().getDrawable(marker.icon.resourceId, null) : null;
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        int w = icon != null && icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : size;
        int h = icon != null && icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : size;
        Point p = map.getProjection().toScreenLocation(marker.position);
        return new Rect(p.x - w / 2, p.y - h, p.x + w / 2, p.y);
    }

    private class Surface extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int touchSlop;
        private float lastX, lastY, downX, downY;
        private boolean dragging;

        Surface(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            setBackgroundColor(Color.rgb(0xEE, 0xEA, 0xDF));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (Marker marker : map.markers) {
                Rect bounds = markerBounds(marker);
                Drawable icon = marker.icon != null ? getResources().getDrawable(marker.icon.resourceId, null) : null;
                if (icon != null) {
                    icon.setBounds(bounds);
                    icon.draw(canvas);
                } else {
                    paint.setColor(Color.RED);
                    canvas.drawRect(bounds, paint);
                }
            }
            MyLocationData data = map.myLocationData;
            if (map.myLocationEnabled && data != null) {
                Point p = map.getProjection().toScreenLocation(new LatLng(data.latitude, data.longitude));
                float r = 8 * getResources().getDisplayMetrics().density;
                paint.setColor(Color.WHITE);
                canvas.drawCircle(p.x, p.y, r + 2, paint);
                paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
                canvas.drawCircle(p.x, p.y, r, paint);
            }
        }

        /**
         * Only a one-finger drag and a tap are handled here; the SDK's map also zooms by pinch and
         * double tap.
         */
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = ev.getX();
                    downY = lastY = ev.getY();
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging && Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop) {
                        dragging = true;
                        map.changeStart(BaiduMap.REASON_GESTURE);
                    }
                    if (dragging) {
                        // The centre moves opposite to the finger.
                        Point centre = new Point(getWidth() / 2 - Math.round(ev.getX() - lastX),
                                getHeight() / 2 - Math.round(ev.getY() - lastY));
                        LatLng target = map.getProjection().fromScreenLocation(centre);
                        map.change(new MapStatus(target, map.getMapStatus().zoom));
                        lastX = ev.getX();
                        lastY = ev.getY();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        dragging = false;
                        map.changeFinish();
                    } else {
                        performClick();
                        map.tap(Math.round(ev.getX()), Math.round(ev.getY()));
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        dragging = false;
                        map.changeFinish();
                    }
                    return true;
                default:
                    return false;
            }
        }
    }
}
