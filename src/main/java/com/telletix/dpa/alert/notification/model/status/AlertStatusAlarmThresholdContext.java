/*
 * Carries, for one status of an alarm-level alert, the alarm level that yields that status, in
 * addition to the status and description kept by the base threshold context. All three fields are
 * final, so an instance never changes after it is built.
 */
package com.telletix.dpa.alert.notification.model.status;

import com.telletix.dpa.alert.domain.AlarmLevel;
import com.telletix.dpa.alert.domain.AlertStatus;

import org.jetbrains.annotations.NotNull;

/**
 * The threshold of an alarm-level alert for one status: the alarm level giving that status.
 */
public class AlertStatusAlarmThresholdContext extends AlertStatusThresholdContext {

    @NotNull
    private final AlarmLevel alarmLevel;

    public AlertStatusAlarmThresholdContext(@NotNull AlertStatus status, @NotNull String description, @NotNull AlarmLevel alarmLevel) {
        super(status, description);
        this.alarmLevel = alarmLevel;
    }

    @NotNull
    public AlarmLevel getAlarmLevel() {
        return alarmLevel;
    }

    @Override
    public String toString() {
        // The base class keeps status and description private, so they are read through its
        // getters.
        return "AlertStatusAlarmThresholdContext{" +
                "status=" + getStatus() +
                ", description='" + getDescription() + '\'' +
                ", alarmLevel=" + alarmLevel +
                '}';
    }
}
