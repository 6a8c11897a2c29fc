// Stands in for the Baidu Map SDK's location layer configuration; the app only names its LocationMode type.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

    public enum LocationMode {
        NORMAL
    }
}
