/*
 * Stores one colleague as String fields with getters and setters, and builds one from a server
 * JSON object through fromJson. fromJson fills ten of the fourteen fields from upper-case keys and
 * leaves id, nickPinyin, phone and wechat for callers to set. Because every field is a String, the
 * class stays Java-serializable.
 */
package com.ralrito.crm.entity;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A colleague in the address book and meeting participant lists.
 */
public class Contact implements Serializable {

    /**
     * id and empId are separate fields; fromJson sets only empId, so id is null on a contact built
     * from JSON until a caller assigns it.
     */
    private String id;
    private String empId;
    private String hxUser;
    private String nickName;
    /**
     * Not filled by fromJson; it stays null until a caller sets it, so sorting or grouping by it
     * must handle null.
     */
    private String nickPinyin;
    private String orgId;
    private String orgName;
    private String orgUnitId;
    private String orgUnitName;
    private String positionId;
    private String positionName;
    private String phone;
    private String wechat;
    private String avatar;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmpId() {
        return empId;
    }

    public void setEmpId(String empId) {
        this.empId = empId;
    }

    public String getHxUser() {
        return hxUser;
    }

    public void setHxUser(String hxUser) {
        this.hxUser = hxUser;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getNickPinyin() {
        return nickPinyin;
    }

    public void setNickPinyin(String nickPinyin) {
        this.nickPinyin = nickPinyin;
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

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /** A colleague as the server's address book (/api/user/contacts) lists it. */
    public static Contact fromJson(JSONObject item) {
        // Builds a new Contact on each call; item must be non-null, or the first optString call
        // throws NullPointerException.
        Contact contact = new Contact();
        // optString returns an empty string for a missing key, so absent fields become "" rather
        // than null; for example, an item without AVATAR yields a contact whose getAvatar() is
        // empty.
        contact.setEmpId(item.optString("EMPID"));
        contact.setHxUser(item.optString("HXUSER"));
        contact.setNickName(item.optString("NICKNAME"));
        // Key lookup is case-sensitive: a reply that uses "orgId" instead of "ORGID" leaves this
        // field empty without any error.
        contact.setOrgId(item.optString("ORGID"));
        contact.setOrgName(item.optString("ORGNAME"));
        contact.setOrgUnitId(item.optString("ORGUNITID"));
        contact.setOrgUnitName(item.optString("ORGUNITNAME"));
        contact.setPositionId(item.optString("POSITIONID"));
        contact.setPositionName(item.optString("POSITIONNAME"));
        contact.setAvatar(item.optString("AVATAR"));
        return contact;
    }
}
