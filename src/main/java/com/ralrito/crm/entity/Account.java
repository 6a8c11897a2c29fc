/*
 * Stores one customer account as plain fields with getters and setters. It implements
 * Serializable, so every field is a String, double or boolean and an instance can be written whole
 * by Java serialization.
 */
package com.ralrito.crm.entity;

import java.io.Serializable;

/**
 * A customer (hospital or pharmacy) account: id, name, address, position, and the list check state.
 */
public class Account implements Serializable {

    private String accId;
    private String accName;
    private String accAddress;
    /**
     * Latitude and longitude default to 0.0 until set, so an unset position cannot be told apart
     * from the real point 0,0.
     */
    private double lat;
    private double lon;
    /**
     * The check state lives on the object itself, so every list that holds this same instance
     * shows it checked or unchecked together.
     */
    private boolean check;
    private String AVATAR;

    public String getAccId() {
        return accId;
    }

    public void setAccId(String accId) {
        this.accId = accId;
    }

    public String getAccName() {
        return accName;
    }

    public void setAccName(String accName) {
        this.accName = accName;
    }

    public String getAccAddress() {
        return accAddress;
    }

    public void setAccAddress(String accAddress) {
        this.accAddress = accAddress;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public String getAVATAR() {
        return AVATAR;
    }
}
