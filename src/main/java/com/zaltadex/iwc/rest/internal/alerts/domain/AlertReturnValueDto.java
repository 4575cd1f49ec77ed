/*
 * Read-only copy of a domain AlertReturnValue's cardinality, unit, category label and return type,
 * taken once in the constructor. JSON output omits any of the four that are null, so a value
 * without a unit carries no unit key at all.
 */
package com.zaltadex.iwc.rest.internal.alerts.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.telletix.dpa.alert.definition.domain.AlertReturnValue;
import com.telletix.dpa.alert.domain.AlertReturnCardinality;
import com.telletix.dpa.alert.domain.AlertReturnType;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AlertReturnValueDto {
    private final AlertReturnCardinality cardinality;
    private final String unit;
    private final String categoryLabel;
    private final AlertReturnType returnType;

    /**
     * The four getters are read once, so a later change that makes the source return different
     * values does not show here; a null source throws.
     */
    public AlertReturnValueDto(AlertReturnValue value) {
        this.cardinality = value.getCardinality();
        this.unit = value.getUnit();
        this.categoryLabel = value.getCategoryLabel();
        this.returnType = value.getReturnType();
    }

    public AlertReturnCardinality getCardinality() {
        return cardinality;
    }

    public String getUnit() {
        return unit;
    }

    public String getCategoryLabel() {
        return categoryLabel;
    }

    public AlertReturnType getReturnType() {
        return returnType;
    }

    @Override
    public String toString() {
        return "AlertReturnValueDto{" +
                "cardinality=" + cardinality +
                ", unit='" + unit + '\'' +
                ", categoryLabel='" + categoryLabel + '\'' +
                ", returnType=" + returnType +
                '}';
    }
}
