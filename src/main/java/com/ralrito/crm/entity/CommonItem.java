package com.ralrito.crm.entity;

import java.io.Serializable;

/**
 * A row of a menu list: its title and the route or page it opens.
 */
public class CommonItem implements Serializable {

    private String title;
    private String actionUrl;

    /**
     * Both fields are set only here and there are no setters, so an item never changes after it is
     * built.
     */
    public CommonItem(String title, String actionUrl) {
        this.title = title;
        this.actionUrl = actionUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getActionUrl() {
        return actionUrl;
    }
}
