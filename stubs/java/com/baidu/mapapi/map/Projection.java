// Stands in for the Baidu Map SDK's projection between map coordinates and screen pixels.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * A linear projection around the map centre: 256 * 2^zoom pixels per 360 degrees of longitude, and
 * latitude scaled by 1 / cos(centre latitude), with the centre in the middle of the map view.
 */
public final class Projection {

    private final MapStatus status;
    private final int width, height;

    Projection(MapStatus status, int width, int height) {
        this.status = status;
        this.width = width;
        this.height = height;
    }

    private double pixelsPerDegree() {
        return 256 * Math.pow(2, status.zoom) / 360;
    }

    private double latitudeScale() {
        return 1 / Math.cos(Math.toRadians(status.target.latitude));
    }

    public Point toScreenLocation(LatLng latLng) {
        double ppd = pixelsPerDegree();
        double x = width / 2.0 + (latLng.longitude - status.target.longitude) * ppd;
        // Every latitude uses the centre's scale here, while Baidu's Mercator projection stretches
        // each latitude by its own.
        double y = height / 2.0 - (latLng.latitude - status.target.latitude) * ppd * latitudeScale();
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double ppd = pixelsPerDegree();
        double longitude = status.target.longitude + (point.x - width / 2.0) / ppd;
        double latitude = status.target.latitude - (point.y - height / 2.0) / (ppd * latitudeScale());
        return new LatLng(latitude, longitude);
    }
}
