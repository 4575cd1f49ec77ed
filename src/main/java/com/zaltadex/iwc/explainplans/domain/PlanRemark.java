package com.zaltadex.iwc.explainplans.domain;

/**
 * A remark of an Oracle plan row, stored as JSON name/value pairs in the row's REMARKS (e.g. the
 * "skp" remark of a step skipped by an adaptive plan).
 */
public class PlanRemark {

    /**
     * Both fields stay null until set. The class has only the default constructor, so it is filled
     * through its setters.
     */
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "PlanRemark [name=" + name + ", value=" + value + "]";
    }
}
