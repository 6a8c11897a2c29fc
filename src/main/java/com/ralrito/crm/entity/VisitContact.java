/*
 * Stores one contact visit at an account: the contact's name, department and position, start and
 * end times, the visit and account ids, a visit date and an edit marker, all Strings with getters
 * and setters.
 */
package com.ralrito.crm.entity;

import java.io.Serializable;

/**
 * A contact visited at an account.
 */
public class VisitContact implements Serializable {

    private String conName;
    private String deptName;
    private String posName;
    /**
     * Times are text; code that sorts them or computes durations must parse them, and string
     * comparison matches time order only for a fixed zero-padded format such as 09:05 before
     * 10:00.
     */
    private String startTime;
    private String endTime;
    private String visitId;
    private String accountId;
    private String visitDate;
    /**
     * edit is a String, so checks against it need equals rather than ==.
     */
    private String edit;

    public String getConName() {
        return conName;
    }

    public void setConName(String conName) {
        this.conName = conName;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getPosName() {
        return posName;
    }

    public void setPosName(String posName) {
        this.posName = posName;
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

    public String getVisitId() {
        return visitId;
    }

    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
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
}
