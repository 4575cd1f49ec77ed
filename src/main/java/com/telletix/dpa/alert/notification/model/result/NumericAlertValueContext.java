/*
 * Narrows getValue to Double for numeric alerts; the boxed type lets a missing number be null
 * rather than zero, and the base toString prints it as value=null.
 */
package com.telletix.dpa.alert.notification.model.result;

import com.telletix.dpa.alert.domain.AlertStatus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A value returned by a numeric alert.
 */
public class NumericAlertValueContext extends AlertValueContext {

    @Nullable
    private final Double value;

    public NumericAlertValueContext(@Nullable String parameterName, @Nullable Double value, @NotNull AlertStatus status, @Nullable String description) {
        super(parameterName, status, description);
        this.value = value;
    }

    @Nullable
    @Override
    public Double getValue() {
        return value;
    }
}
