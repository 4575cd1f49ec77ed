package com.zaltadex.iwc.alerts.tasks.results;

import com.zaltadex.iwc.alerts.AlertResultType;

/**
 * An AlertResultValue object is used for retrieving an alert result and managing it based upon its type (boolean, numeric,
 * status, etc.).  The value's type does not change once set.
 *
 */
public abstract class AlertResultValue {
    /**
     * Null unless a subclass sets it; every shown subclass stores whatever description it is
     * given, null included.
     */
    private String description = null;

    public abstract AlertResultType getResultType();

    public abstract Object getValueAsObject();

    /**
     * Set the description that is to be reported for the value.
     *
     * @param description The value's description.
     */
    protected void setDescription(String description) {
        this.description = description;
    }

    /**
     * Retrieve the description that is to be reported for the alert result value.
     *
     * @return The value's description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Retrieve the value as a String.
     *
     * @return The value as a String.
     */
    public abstract String getValueAsString();
}
