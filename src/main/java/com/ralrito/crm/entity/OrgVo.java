/*
 * Stores one organisation as an id, a short name and two flags, each with a getter and setter.
 */
package com.ralrito.crm.entity;

import java.io.Serializable;

/**
 * An organisation: id, short name, enabled and checked state.
 */
public class OrgVo implements Serializable {

    private String orgId;
    private String shortName;
    /**
     * enabled and check are independent booleans, both false by default; nothing here stops a
     * disabled organisation from being checked.
     */
    private boolean enabled;
    private boolean check;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
