/*
 * Narrows getValue to Boolean for boolean alerts; the boxed type lets the value be null, which the
 * base toString prints as value=null.
 */
package com.telletix.dpa.alert.notification.model.result;

import com.telletix.dpa.alert.domain.AlertStatus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A value returned by a boolean alert.
 */
public class BooleanAlertValueContext extends AlertValueContext {

    @Nullable
    private final Boolean value;

    public BooleanAlertValueContext(@Nullable String parameterName, @Nullable Boolean value, @NotNull AlertStatus status, @Nullable String description) {
        super(parameterName, status, description);
        this.value = value;
    }

    @Nullable
    @Override
    public Boolean getValue() {
        return value;
    }
}
