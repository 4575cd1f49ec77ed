/*
 * Mutable record of one stored alert state value, identified by alert id, database id, name and
 * index. Each setter returns this so calls can be chained.
 */
package com.zaltadex.iwc.alerts;

import java.time.ZonedDateTime;

public class AlertState {

    private int alertId = 0;
    private int databaseId = 0;
    private String name;
    private int index = 0;
    private String value;
    private ZonedDateTime stateDate;

    public int getAlertId() {
        return alertId;
    }

    public AlertState setAlertId(int alertId) {
        this.alertId = alertId;
        return this;
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public AlertState setDatabaseId(int databaseId) {
        this.databaseId = databaseId;
        return this;
    }

    public String getName() {
        return name;
    }

    public AlertState setName(String name) {
        this.name = name;
        return this;
    }

    public int getIndex() {
        return index;
    }

    public AlertState setIndex(int index) {
        this.index = index;
        return this;
    }

    public String getValue() {
        return value;
    }

    public AlertState setValue(String value) {
        this.value = value;
        return this;
    }

    public ZonedDateTime getStateDate() {
        return stateDate;
    }

    public AlertState setStateDate(ZonedDateTime stateDate) {
        this.stateDate = stateDate;
        return this;
    }

    /**
     * Equality covers only alertId, databaseId, name and index, so two states for the same slot
     * with different value or stateDate are equal. hashCode uses the same four fields, which keeps
     * the two consistent in hash-based collections.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) { return true;}
        if (o == null || getClass() != o.getClass()) { return false;}

        AlertState that = (AlertState) o;

        if (alertId != that.alertId) { return false;}
        if (databaseId != that.databaseId) { return false;}
        if (name != null ? !name.equals(that.name) : that.name != null) {return false;}
        if (index != that.index) { return false;}

        return true;
    }

    @Override
    public int hashCode() {
        int result = alertId;
        result = 31 * result + databaseId;
        result = 31 * result + index;
        result = 31 * result + (name != null ? name.hashCode() : 0);

        return result;
    }

    @Override
    public String toString() {
        return "AlertState{" +
                "alertId=" + alertId +
                ", databaseId=" + databaseId +
                ", name='" + name + '\'' +
                ", index=" + index +
                ", value='" + value + '\'' +
                ", stateDate=" + stateDate +
                '}';
    }

    /**
     * True only when both ids are positive, index is zero or more, and name, value and stateDate
     * are all non-null. The default ids of 0 fail this check until real ids are set, while the
     * default index of 0 passes.
     */
    public boolean areFieldsSet() {
        return alertId > 0 && databaseId > 0 && name != null && index >= 0 && value != null && stateDate != null;
    }
}
