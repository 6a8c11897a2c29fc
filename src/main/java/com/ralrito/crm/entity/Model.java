/*
 * A generic picked item with four String fields: the object's id, its name, a type code and a name
 * for that type, each with a getter and setter. Type and type name are separate strings, so
 * setting objType does not change objTypeName; callers keep them in step.
 */
package com.ralrito.crm.entity;

import java.io.Serializable;

/**
 * A generic picked object (org, department, position, type...): id, name, type.
 */
public class Model implements Serializable {

    private String objId;
    private String objName;
    private String objType;
    private String objTypeName;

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

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public String getObjTypeName() {
        return objTypeName;
    }

    public void setObjTypeName(String objTypeName) {
        this.objTypeName = objTypeName;
    }
}
