// Stands in for the Baidu Map SDK's marker overlay.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

    /**
     * Fixed at creation here; the SDK's Marker can change them later, for example with
     * setPosition.
     */
    final BitmapDescriptor icon;
    final LatLng position;
    final String title;
    private final Bundle extraInfo;

    Marker(BitmapDescriptor icon, LatLng position, String title, Bundle extraInfo) {
        this.icon = icon;
        this.position = position;
        this.title = title;
        this.extraInfo = extraInfo;
    }

    public LatLng getPosition() {
        return position;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }
}
