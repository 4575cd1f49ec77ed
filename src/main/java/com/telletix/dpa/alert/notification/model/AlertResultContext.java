/*
 * Holds the outcome of one alert run for a notification: how many values the alert returns, their
 * type, unit and parameter label, the overall value and the per-parameter values. The overall
 * value is an AlertValueContext subclass matching the return type, e.g. NumericAlertValueContext
 * for a numeric alert, and carries a null parameter name, while each entry of values carries its
 * parameter name.
 */
package com.telletix.dpa.alert.notification.model;

import com.telletix.dpa.alert.domain.AlertReturnCardinality;
import com.telletix.dpa.alert.domain.AlertReturnType;
import com.telletix.dpa.alert.notification.model.result.AlertValueContext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the alert run returned: the overall value and status, and for a multi-result alert the
 * value of each parameter (empty when the run is broken).
 */
public class AlertResultContext {

    @NotNull
    private final AlertReturnCardinality cardinality;
    @NotNull
    private final AlertReturnType returnType;
    @Nullable
    private final String units;
    @Nullable
    private final String categoryLabel;
    @NotNull
    private final AlertValueContext value;
    /**
     * Stored and returned as the same list the caller passed, not a copy.
     */
    @NotNull
    private final List<AlertValueContext> values;

    /**
     * @param categoryLabel label of the parameter column of a multi-result alert
     */
    public AlertResultContext(@NotNull AlertReturnCardinality cardinality, @NotNull AlertReturnType returnType, @Nullable String units,
                              @Nullable String categoryLabel, @NotNull AlertValueContext value, @NotNull List<AlertValueContext> values) {
        this.cardinality = cardinality;
        this.returnType = returnType;
        this.units = units;
        this.categoryLabel = categoryLabel;
        this.value = value;
        this.values = values;
    }

    @NotNull
    public AlertReturnCardinality getCardinality() {
        return cardinality;
    }

    @NotNull
    public AlertReturnType getReturnType() {
        return returnType;
    }

    @Nullable
    public String getUnits() {
        return units;
    }

    @Nullable
    public String getCategoryLabel() {
        return categoryLabel;
    }

    @NotNull
    public AlertValueContext getValue() {
        return value;
    }

    @NotNull
    public List<AlertValueContext> getValues() {
        return values;
    }

    @Override
    public String toString() {
        // Units and categoryLabel are quoted; value and values use the AlertValueContext toString,
        // which starts with the subclass name, e.g. NumericAlertValueContext{parameterName='null',
        // ...} for the overall value.
        return "AlertResultContext{" +
                "cardinality=" + cardinality +
                ", returnType=" + returnType +
                ", units='" + units + '\'' +
                ", categoryLabel='" + categoryLabel + '\'' +
                ", value=" + value +
                ", values=" + values +
                '}';
    }
}
