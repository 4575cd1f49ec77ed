package com.zaltadex.iwc.rest.internal.customentities.domain;

/**
 * How often an alert runs: a value in "minutes", "hours" or "days".
 */
public class AlertExecutionIntervalDTO {

    /**
     * Both may be null, and units is free text. Nothing here limits it to the three words above.
     */
    private Integer value;
    private String units;

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }
}
