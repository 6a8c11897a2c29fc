/*
 * Stores one employee's row of an organisation visit report: the employee, their unit, contact
 * details and report values, all as Strings with setters and most with getters. Values such as
 * titleCount are text, so any arithmetic needs parsing first, and a non-numeric value makes
 * Integer.parseInt throw NumberFormatException.
 */
package com.ralrito.crm.entity;

import java.io.Serializable;

/**
 * One employee's row of the organisation visit report.
 */
public class OrgVisitReportInfo implements Serializable {

    private String empId;
    private String empName;
    private String orgUnitId;
    private String orgUnitName;
    private String interview;
    /**
     * phone, wechat and email are plain strings with no format checks here.
     */
    private String phone;
    private String wechat;
    private String email;
    /**
     * Kept as a String like the other fields, so "10" and "9" compare as text, with "10" sorting
     * before "9".
     */
    private String titleCount;

    public String getEmpId() {
        return empId;
    }

    public void setEmpId(String empId) {
        this.empId = empId;
    }

    public String getEmpName() {
        return empName;
    }

    public void setEmpName(String empName) {
        this.empName = empName;
    }

    public void setOrgUnitId(String orgUnitId) {
        this.orgUnitId = orgUnitId;
    }

    public String getOrgUnitName() {
        return orgUnitName;
    }

    public void setOrgUnitName(String orgUnitName) {
        this.orgUnitName = orgUnitName;
    }

    public String getInterview() {
        return interview;
    }

    public void setInterview(String interview) {
        this.interview = interview;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWechat() {
        return wechat;
    }

    public void setWechat(String wechat) {
        this.wechat = wechat;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTitleCount() {
        return titleCount;
    }

    public void setTitleCount(String titleCount) {
        this.titleCount = titleCount;
    }
}
