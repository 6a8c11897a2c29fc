/*
 * Stores one tenant as four Strings. Only tenantId and tenantName can be read back; tencode and
 * createBy have setters alone, so they are kept on the object and in its serialized form but not
 * exposed through methods.
 */
package com.ralrito.crm.entity;

import java.io.Serializable;

/**
 * A company (tenant) the user belongs to.
 */
public class Tenant implements Serializable {

    private String tenantId;
    private String tenantName;
    private String tencode;
    private String createBy;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public void setTencode(String tencode) {
        this.tencode = tencode;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }
}
