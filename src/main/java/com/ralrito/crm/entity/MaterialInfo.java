/*
 * Three String fields with getters and setters: the id of the read record, the material's name and
 * its time. The time is kept as text, so no parsing or time-zone handling happens here; any format
 * checks belong to the code that sets it.
 */
package com.ralrito.crm.entity;

import java.io.Serializable;

/**
 * A material read during a visit.
 */
public class MaterialInfo implements Serializable {

    private String usrReadMaterialId;
    private String materialName;
    private String materialTime;

    public String getUsrReadMaterialId() {
        return usrReadMaterialId;
    }

    public void setUsrReadMaterialId(String usrReadMaterialId) {
        this.usrReadMaterialId = usrReadMaterialId;
    }

    public String getMaterialName() {
        return materialName;
    }

    public void setMaterialName(String materialName) {
        this.materialName = materialName;
    }

    public String getMaterialTime() {
        return materialTime;
    }

    public void setMaterialTime(String materialTime) {
        this.materialTime = materialTime;
    }
}
