/*
 * Stores one banner as four String fields set through setters; src, href and title can be read
 * back through getters, while type has only a setter. All fields are Strings, so the class stays
 * Java-serializable.
 */
package com.ralrito.crm.entity;

import java.io.Serializable;

/**
 * A CRM banner: picture src, link href, title and type.
 */
public class Crm implements Serializable {

    private String src;
    private String href;
    private String title;
    private String type;

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }
}
