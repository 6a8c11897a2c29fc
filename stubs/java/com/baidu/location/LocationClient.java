// Stands in for the Baidu Location SDK's client (the location device): fixes come from a setting, not from GPS or the network.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports the location given by LocationClient.setTestLocation or, failing that, by the system
 * property "crm.location" ("lat,lon" or "lat,lon,radius"), to every registered listener on the
 * main looper: once after start() and then every scan span while started. With neither setting
 * there is no fix and the listeners hear nothing, as with a device that cannot locate itself.
 */
public class LocationClient {

    public static final String PROPERTY = "crm.location";

    private static volatile BDLocation testLocation;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            BDLocation location = currentLocation();
            if (location != null) {
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
            if (started && option.getScanSpan() >= 1000) {
                handler.postDelayed(this, option.getScanSpan());
            }
        }
    };

    public LocationClient(Context context) {
    }

    /** Sets the location every client reports from now on. */
    public static void setTestLocation(double latitude, double longitude) {
        testLocation = new BDLocation(latitude, longitude, 0f);
    }

    /** Drops the location set by setTestLocation; the system property applies again. */
    public static void clearTestLocation() {
        testLocation = null;
    }

    private static BDLocation currentLocation() {
        if (testLocation != null) {
            return testLocation;
        }
        String setting = System.getProperty(PROPERTY);
        if (setting == null || setting.trim().isEmpty()) {
            return null;
        }
        String[] parts = setting.split(",");
        float radius = parts.length > 2 ? Float.parseFloat(parts[2].trim()) : 0f;
        return new BDLocation(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()), radius);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler.post(deliver);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(deliver);
    }
}
