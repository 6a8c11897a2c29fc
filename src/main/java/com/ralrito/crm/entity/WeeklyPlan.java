/*
 * Stores one planned entry as three Strings: a date, a time and an account value, each with a
 * getter and setter. The account is a single String here, not an Account object.
 */
package com.ralrito.crm.entity;

import java.io.Serializable;

/**
 * A weekly plan entry: date, time and account.
 */
public class WeeklyPlan implements Serializable {

    private String date;
    private String time;
    private String acc;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAcc() {
        return acc;
    }

    public void setAcc(String acc) {
        this.acc = acc;
    }
}
