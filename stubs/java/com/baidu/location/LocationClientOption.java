// Stands in for the Baidu Location SDK's location request options.
package com.baidu.location;

public class LocationClientOption {

    private int priority;
    private boolean openGps;
    private String coorType = "gcj02";
    private int scanSpan;

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /** The setting the location is taken from is already in the requested coordinates. */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /** Milliseconds between fixes; below 1000 a started client reports once. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    int getScanSpan() {
        return scanSpan;
    }
}
