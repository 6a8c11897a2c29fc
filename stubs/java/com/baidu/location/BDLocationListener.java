// Stands in for the Baidu Location SDK's listener interface for location fixes.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
