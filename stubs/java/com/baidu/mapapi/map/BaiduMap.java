// Stands in for the Baidu Map SDK's map controller: it keeps the status, overlays, location data and info window of a MapView.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaiduMap {

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    static final int REASON_GESTURE = 1;
    static final int REASON_DEVELOPER_ANIMATION = 3;

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    /** Markers may be added from a worker thread, so the list is thread-safe. */
    final List<Marker> markers = new CopyOnWriteArrayList<Marker>();
    /** The map opens on the SDK's default centre (Beijing) until the app moves it. */
    private volatile MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12);
    volatile boolean myLocationEnabled;
    volatile MyLocationData myLocationData;
    InfoWindow infoWindow;
    private OnMapStatusChangeListener statusChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    MapStatus getMapStatus() {
        return status;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(status, mapView.getWidth(), mapView.getHeight());
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        mapView.postInvalidateMap();
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        mapView.postInvalidateMap();
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** Moves the map at once, without status-change callbacks. */
    public void setMapStatus(MapStatusUpdate update) {
        status = update.applyTo(status);
        mapView.postInvalidateMap();
    }

    /**
     * Moves the map on the main looper, with the status-change callbacks (start, change, finish)
     * when the status really changes.
     */
    public void animateMapStatus(final MapStatusUpdate update) {
        // The Baidu SDK animates over time with many onMapStatusChange calls; this stub moves the
        // map in one step and reports a single change.
        mapView.post(new Runnable() {
            @Override
            public void run() {
                MapStatus next = update.applyTo(status);
                if (next.sameAs(status)) {
                    return;
                }
                changeStart(REASON_DEVELOPER_ANIMATION);
                change(next);
                changeFinish();
            }
        });
    }

    void changeStart(int reason) {
        if (statusChangeListener != null) {
            statusChangeListener.onMapStatusChangeStart(status);
            statusChangeListener.onMapStatusChangeStart(status, reason);
        }
    }

    void change(MapStatus next) {
        status = next;
        mapView.postInvalidateMap();
        if (statusChangeListener != null) {
            statusChangeListener.onMapStatusChange(status);
        }
    }

    void changeFinish() {
        if (statusChangeListener != null) {
            statusChangeListener.onMapStatusChangeFinish(status);
        }
    }

    /** Only markers are drawn by this map; addOverlay is called with MarkerOptions. */
    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        if (overlay instanceof Marker) {
            markers.add((Marker) overlay);
        }
        mapView.postInvalidateMap();
        return overlay;
    }

    /** Removes all overlays and the info window. */
    public void clear() {
        markers.clear();
        hideInfoWindow();
        mapView.postInvalidateMap();
    }

    public void showInfoWindow(final InfoWindow window) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                infoWindow = window;
                mapView.setInfoView(window.view);
            }
        });
    }

    public void hideInfoWindow() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                infoWindow = null;
                mapView.setInfoView(null);
            }
        });
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mapView.post(r);
        }
    }

    /** A tap at view coordinates: the top-most marker under it, else the map. */
    void tap(int x, int y) {
        List<Marker> shown = new ArrayList<Marker>(markers);
        for (int i = shown.size() - 1; i >= 0; i--) {
            Marker marker = shown.get(i);
            if (mapView.markerBounds(marker).contains(x, y)) {
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(getProjection().fromScreenLocation(new Point(x, y)));
        }
    }
}
