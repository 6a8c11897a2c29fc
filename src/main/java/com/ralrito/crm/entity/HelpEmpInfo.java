/*
 * Stores one employee offered as a visit helper: organisation, org unit and position as id and
 * name pairs, the employee id and name, an AVATAR string and a check flag, each with a getter and
 * setter.
 */
package com.ralrito.crm.entity;

import java.io.Serializable;

/**
 * An employee that can be picked as visit helper.
 */
public class HelpEmpInfo implements Serializable {

    /**
     * Ids and names come in pairs (org, org unit, position); setting one does not update the
     * other, so callers must keep each pair consistent.
     */
    private String empId;
    private String empName;
    private String orgId;
    private String orgName;
    private String orgUnitId;
    private String orgUnitName;
    private String positionId;
    private String positionName;
    /**
     * The upper-case name is kept as it stands, so its accessors are getAVATAR and setAVATAR.
     */
    private String AVATAR;
    /**
     * Defaults to false; the state lives on the instance, so every list that holds this same
     * object sees the same check.
     */
    private boolean check;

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

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getOrgUnitId() {
        return orgUnitId;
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

    public String getPositionId() {
        return positionId;
    }

    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }

    public String getAVATAR() {
        return AVATAR;
    }

    public void setAVATAR(String AVATAR) {
        this.AVATAR = AVATAR;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
