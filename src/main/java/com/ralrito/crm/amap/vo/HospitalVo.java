/*
 * Plain getters and setters for one account shown on the map; coordinates are kept as text and
 * distance as a whole number.
 */
package com.ralrito.crm.amap.vo;

import java.io.Serializable;

/**
 * A nearby account shown as a map marker: id, name, address, distance, position and whether it was
 * visited ("1").
 */
public class HospitalVo implements Serializable {

    /**
     * Serializable lets a whole instance travel in an Intent extra or Bundle.
     */
    private String accountId;
    private String accountName;
    private String address;
    private long distance;
    private String edit;
    /**
     * Latitude and longitude are strings, so any numeric use needs parsing first.
     */
    private String lat;
    private String lon;
    private String visit;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public void setEdit(String edit) {
        this.edit = edit;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getVisit() {
        return visit;
    }

    public void setVisit(String visit) {
        this.visit = visit;
    }
}
