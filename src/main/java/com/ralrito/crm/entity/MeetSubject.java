/*
 * Stores one meeting topic as String fields plus the list of products tied to it, each with a
 * getter and setter. Status and note are free strings, and no value is checked here.
 */
package com.ralrito.crm.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A meeting topic with its products.
 */
public class MeetSubject implements Serializable {

    private String id;
    private String title;
    private String note;
    private String status;
    /**
     * The getter returns the stored list itself, not a copy, so changes made through it show in
     * this object. It is null until set, and Java serialization needs a serializable list
     * implementation.
     */
    private List<VarietyInfo> varietyInfoList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<VarietyInfo> getVarietyInfoList() {
        return varietyInfoList;
    }

    public void setVarietyInfoList(List<VarietyInfo> varietyInfoList) {
        this.varietyInfoList = varietyInfoList;
    }
}
