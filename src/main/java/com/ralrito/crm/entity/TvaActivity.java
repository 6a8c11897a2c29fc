/*
 * Stores one industry activity as nine String fields, each with a setter and most with a getter:
 * code and name, organisation, start date, creator id, province and city, a sign count and an
 * activity type.
 */
package com.ralrito.crm.entity;

import java.io.Serializable;

/**
 * An industry activity.
 */
public class TvaActivity implements Serializable {

    private String code;
    private String name;
    private String orgName;
    /**
     * The start date is text in whatever format the setter receives; comparing two dates as
     * strings orders them correctly only if both use the same zero-padded year-month-day layout.
     */
    private String startdate;
    private String createrId;
    private String provinceName;
    private String cityName;
    /**
     * A count kept as a String, so it must be parsed before any arithmetic.
     */
    private String signCount;
    private String activityType;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getStartdate() {
        return startdate;
    }

    public void setStartdate(String startdate) {
        this.startdate = startdate;
    }

    public void setCreaterId(String createrId) {
        this.createrId = createrId;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getSignCount() {
        return signCount;
    }

    public void setSignCount(String signCount) {
        this.signCount = signCount;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }
}
