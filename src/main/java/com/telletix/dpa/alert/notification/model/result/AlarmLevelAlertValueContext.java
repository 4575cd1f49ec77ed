/*
 * Narrows getValue to AlarmLevel for alarm-level alerts. The value may be null while the inherited
 * status stays required, so a run that yields no level still reports its status.
 */
package com.telletix.dpa.alert.notification.model.result;

import com.telletix.dpa.alert.domain.AlarmLevel;
import com.telletix.dpa.alert.domain.AlertStatus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A value returned by an alert that returns an alarm level.
 */
public class AlarmLevelAlertValueContext extends AlertValueContext {

    @Nullable
    private final AlarmLevel value;

    public AlarmLevelAlertValueContext(@Nullable String parameterName, @Nullable AlarmLevel value, @NotNull AlertStatus status, @Nullable String description) {
        super(parameterName, status, description);
        this.value = value;
    }

    /**
     * Covariant override, so callers holding this type get an AlarmLevel without a cast.
     */
    @Nullable
    @Override
    public AlarmLevel getValue() {
        return value;
    }
}
