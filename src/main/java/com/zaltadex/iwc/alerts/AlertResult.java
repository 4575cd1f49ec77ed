/*
 * Result row of one alert check: a parameter name, its value, a description and a status, all
 * fixed at construction. Sorting puts the most severe status first and breaks ties by parameter
 * name, ignoring case.
 */
package com.zaltadex.iwc.alerts;

public class AlertResult implements Comparable<AlertResult> {

    private String parameterName;
    private String value;
    private String description;
    private AlertStatus status;

    private AlertResult() {
    }

    public AlertResult(String parameterName, String value, String description, AlertStatus status) {

        this.parameterName = parameterName;
        this.value = value;
        this.description = description;
        this.status = status;
    }

    public String getParameterName() {
        return parameterName;
    }

    public AlertStatus getStatus() {
        return status;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The negated comparison sorts a higher status id earlier, e.g. HIGH (5) before LOW (3). A
     * null status sorts after any non-null one, and a null other sorts after this.
     */
    @Override
    public int compareTo(AlertResult other) {

        if (other == null) {
            return -1;
        }

        if (status == other.status) {

            return parameterName.compareToIgnoreCase(other.parameterName);

        } else if (status == null) {

            return 1;

        } else if (other.status == null) {

            return -1;

        } else {

            return -status.compareTo(other.status);
        }
    }

    @Override
    public boolean equals(Object other) {

        if (other != null) {

            return (hashCode() == other.hashCode());

        }

        return false;
    }

    @Override
    public int hashCode() {
        return (parameterName == null ? 0 : parameterName.hashCode());
    }
}
