package com.zaltadex.iwc.explainplans.domain;

/**
 * An Oracle plan row as the text columns of the formatted plan table. Columns the row has no
 * statistic for stay empty.
 */
public class PlanRowTextOracle {

    /**
     * Every text column starts empty and every setter turns null into empty. The getters therefore
     * never return null, and a missing statistic shows as an empty cell.
     */
    private String id = "";
    private String operation = "";
    private String bytes = "";
    private String cost = "";
    private String rows = "";
    private String time = "";
    /**
     * Both flags default to false.
     */
    private boolean hasPredicate;
    private boolean inactive;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = nonNull(id);
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = nonNull(operation);
    }

    public String getBytes() {
        return bytes;
    }

    public void setBytes(String bytes) {
        this.bytes = nonNull(bytes);
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = nonNull(cost);
    }

    public String getRows() {
        return rows;
    }

    public void setRows(String rows) {
        this.rows = nonNull(rows);
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = nonNull(time);
    }

    public boolean getHasPredicate() {
        return hasPredicate;
    }

    public void setHasPredicate(boolean hasPredicate) {
        this.hasPredicate = hasPredicate;
    }

    /**
     * An inactive row belongs to the part of an adaptive plan that was not used.
     */
    public boolean isInactive() {
        return inactive;
    }

    public void setInactive(boolean inactive) {
        this.inactive = inactive;
    }

    /**
     * Only null is mapped; blank or whitespace values are kept unchanged.
     */
    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
