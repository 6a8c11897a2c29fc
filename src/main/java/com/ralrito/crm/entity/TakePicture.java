/*
 * Stores one picture object as id, name and type Strings; id and name have getters and setters,
 * while objType has only a getter and returns null on instances filled through these methods.
 */
package com.ralrito.crm.entity;

import java.io.Serializable;

/**
 * A picture object taken during a visit.
 */
public class TakePicture implements Serializable {

    private String objId;
    private String objName;
    private String objType;

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getObjName() {
        return objName;
    }

    public void setObjName(String objName) {
        this.objName = objName;
    }

    public String getObjType() {
        return objType;
    }
}
