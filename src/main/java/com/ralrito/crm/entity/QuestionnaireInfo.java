/*
 * Stores one questionnaire as four Strings: id, title, description and the url of its H5 page.
 * describeed is spelled as it stands, so its accessors are getDescribeed and setDescribeed; no
 * check is made that url is well-formed.
 */
package com.ralrito.crm.entity;

import java.io.Serializable;

/**
 * A questionnaire opened as an H5 page.
 */
public class QuestionnaireInfo implements Serializable {

    private String id;
    private String titleName;
    private String describeed;
    private String url;

    public void setId(String id) {
        this.id = id;
    }

    public String getTitleName() {
        return titleName;
    }

    public void setTitleName(String titleName) {
        this.titleName = titleName;
    }

    public String getDescribeed() {
        return describeed;
    }

    public void setDescribeed(String describeed) {
        this.describeed = describeed;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
