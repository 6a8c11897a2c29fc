/*
 * Stores the logged-in user's identity, tenant and session values as plain fields with setters.
 * fullName, mod, avatar and tenantMananger are written but have no getter here.
 */
package com.ralrito.crm.entity;

import java.io.Serializable;

/**
 * The logged-in user, built from the login reply (AppContext keeps it).
 */
public class User implements Serializable {

    /**
     * A fixed serial version, unlike the other entities here, so a serialized User stays readable
     * after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private String empId;
    private String nickName;
    private String fullName;
    private String mod;// 手机号
    private String hxUser;
    /**
     * hxUser and hxpasswd are kept as plain Strings on the object, so they travel with it wherever
     * it is serialized.
     */
    private String hxpasswd;
    private String tenantId;
    private String tenantName;
    private String avatar;
    /**
     * Holds the session token from login as plain text; it is null until set.
     */
    private String loginToken;
    /**
     * tenantMananger is a String while tenantAdmin is a boolean; they are set separately, and
     * nothing here keeps them consistent.
     */
    private String tenantMananger;
    private boolean tenantAdmin;

    public String getEmpId() {
        return empId;
    }

    public void setEmpId(String empId) {
        this.empId = empId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setMod(String mod) {
        this.mod = mod;
    }

    public String getHxUser() {
        return hxUser;
    }

    public void setHxUser(String hxUser) {
        this.hxUser = hxUser;
    }

    public String getHxpasswd() {
        return hxpasswd;
    }

    public void setHxpasswd(String hxpasswd) {
        this.hxpasswd = hxpasswd;
    }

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

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public void setLoginToken(String loginToken) {
        this.loginToken = loginToken;
    }

    public void setTenantMananger(String tenantMananger) {
        this.tenantMananger = tenantMananger;
    }

    public boolean isTenantAdmin() {
        return tenantAdmin;
    }

    public void setTenantAdmin(boolean tenantAdmin) {
        this.tenantAdmin = tenantAdmin;
    }
}
