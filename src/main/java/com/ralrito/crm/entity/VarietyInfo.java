/*
 * Stores one selectable product: its id, its name and a check flag that defaults to false. The
 * flag lives on the object, so every list sharing an instance shows the same selection.
 */
package com.ralrito.crm.entity;

import java.io.Serializable;

/**
 * A product (variety) that can be picked.
 */
public class VarietyInfo implements Serializable {

    private String matId;
    private String matName;
    private boolean check;

    public String getMatId() {
        return matId;
    }

    public void setMatId(String matId) {
        this.matId = matId;
    }

    public String getMatName() {
        return matName;
    }

    public void setMatName(String matName) {
        this.matName = matName;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
