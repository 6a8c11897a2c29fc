// Stands in for the Baidu Map SDK's map UI settings.
package com.baidu.mapapi.map;

/** This map draws no compass and has no overlooking (tilt) gesture, so both settings have nothing to switch. */
public class UiSettings {

    public void setCompassEnabled(boolean enabled) {
    }

    public void setOverlookingGesturesEnabled(boolean enabled) {
    }
}
