/*
 * Describes, in four final fields set by the constructor, what an alert returns; cardinality and
 * return type are required, while unit and category label may be null. Nothing here ties the label
 * to the cardinality, so a SINGLE value may still carry one.
 */
package com.telletix.dpa.alert.definition.domain;

import com.telletix.dpa.alert.domain.AlertReturnCardinality;
import com.telletix.dpa.alert.domain.AlertReturnType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What an alert returns: one or many values, their type, unit and, for many values, the label of
 * the parameter column.
 */
public class AlertReturnValue {

    @NotNull
    private final AlertReturnCardinality cardinality;
    @NotNull
    private final AlertReturnType returnType;
    @Nullable
    private final String unit;
    @Nullable
    private final String categoryLabel;

    /**
     * Stores the arguments as given, without null checks.
     */
    public AlertReturnValue(@NotNull AlertReturnCardinality cardinality, @NotNull AlertReturnType returnType,
                            @Nullable String unit, @Nullable String categoryLabel) {
        this.cardinality = cardinality;
        this.returnType = returnType;
        this.unit = unit;
        this.categoryLabel = categoryLabel;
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
    public String getUnit() {
        return unit;
    }

    @Nullable
    public String getCategoryLabel() {
        return categoryLabel;
    }
}
