/*
 * Stores one visit for timelines and weekly reports: ids and names of the visit and its act, a
 * subject, time and date strings, an edit marker, a numeric type and a position, each with a
 * setter and most with a getter. Times and dates stay as text and are never parsed here.
 */
package com.ralrito.crm.entity;

import java.io.Serializable;

/**
 * A visit in the visit timeline and the weekly visit report.
 */
public class VisitActInfo implements Serializable {

    /**
     * visityId and visityActId are separate ids; visityName can be set but is not read back
     * through this class.
     */
    private String visityId;
    private String visityActId;
    private String visityActName;
    private String visityName;
    private String subject;
    private String startTime;
    private String endTime;
    private String signinDate;
    private String signoutDate;
    private String visitDate;
    /**
     * edit is a String, not a boolean, so its meaning depends on the values the setter receives,
     * and comparisons must use equals rather than ==.
     */
    private String edit;
    /**
     * visityType is an int that defaults to 0 when never set, so 0 cannot be told apart from an
     * unset type.
     */
    private int visityType;
    /**
     * lon is declared before lat, the reverse of Account; both default to 0.0, so a visit without
     * a position reads as the point 0,0.
     */
    private double lon;
    private double lat;

    public String getVisityId() {
        return visityId;
    }

    public void setVisityId(String visityId) {
        this.visityId = visityId;
    }

    public String getVisityActId() {
        return visityActId;
    }

    public void setVisityActId(String visityActId) {
        this.visityActId = visityActId;
    }

    public String getVisityActName() {
        return visityActName;
    }

    public void setVisityActName(String visityActName) {
        this.visityActName = visityActName;
    }

    public void setVisityName(String visityName) {
        this.visityName = visityName;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getSigninDate() {
        return signinDate;
    }

    public void setSigninDate(String signinDate) {
        this.signinDate = signinDate;
    }

    public String getSignoutDate() {
        return signoutDate;
    }

    public void setSignoutDate(String signoutDate) {
        this.signoutDate = signoutDate;
    }

    public String getVisitDate() {
        return visitDate;
    }

    public void setVisitDate(String visitDate) {
        this.visitDate = visitDate;
    }

    public String getEdit() {
        return edit;
    }

    public void setEdit(String edit) {
        this.edit = edit;
    }

    public int getVisityType() {
        return visityType;
    }

    public void setVisityType(int visityType) {
        this.visityType = visityType;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }
}
