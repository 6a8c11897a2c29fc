/*
 * Stores one row of a visit report as an id, a name and seven count columns named One to Seven,
 * each a String with a getter and setter. The seven columns are separate fields, not a list, so
 * code that goes over them has to call each getter in turn.
 */
package com.ralrito.crm.entity;

import java.io.Serializable;

/**
 * One row of the visit report: id, name and seven counts.
 */
public class VisitReportInfo implements Serializable {

    private String visitReportId;
    private String visitReportName;
    /**
     * Counts are stored as text; to total a row they must be parsed first. For example, "3" and
     * "4" give 7 after Integer.parseInt, but "3" + "4" concatenates to "34".
     */
    private String visitReportOne;
    private String visitReportTwo;
    private String visitReportThree;
    private String visitReportFour;
    private String visitReportFive;
    private String visitReportSix;
    /**
     * Adding an eighth column means a new field with its getter and setter, and any code that
     * reads the seven columns by name must change with it.
     */
    private String visitReportSeven;

    public String getVisitReportId() {
        return visitReportId;
    }

    public void setVisitReportId(String visitReportId) {
        this.visitReportId = visitReportId;
    }

    public String getVisitReportName() {
        return visitReportName;
    }

    public void setVisitReportName(String visitReportName) {
        this.visitReportName = visitReportName;
    }

    public String getVisitReportOne() {
        return visitReportOne;
    }

    public void setVisitReportOne(String visitReportOne) {
        this.visitReportOne = visitReportOne;
    }

    public String getVisitReportTwo() {
        return visitReportTwo;
    }

    public void setVisitReportTwo(String visitReportTwo) {
        this.visitReportTwo = visitReportTwo;
    }

    public String getVisitReportThree() {
        return visitReportThree;
    }

    public void setVisitReportThree(String visitReportThree) {
        this.visitReportThree = visitReportThree;
    }

    public String getVisitReportFour() {
        return visitReportFour;
    }

    public void setVisitReportFour(String visitReportFour) {
        this.visitReportFour = visitReportFour;
    }

    public String getVisitReportFive() {
        return visitReportFive;
    }

    public void setVisitReportFive(String visitReportFive) {
        this.visitReportFive = visitReportFive;
    }

    public String getVisitReportSix() {
        return visitReportSix;
    }

    public void setVisitReportSix(String visitReportSix) {
        this.visitReportSix = visitReportSix;
    }

    public String getVisitReportSeven() {
        return visitReportSeven;
    }

    public void setVisitReportSeven(String visitReportSeven) {
        this.visitReportSeven = visitReportSeven;
    }
}
