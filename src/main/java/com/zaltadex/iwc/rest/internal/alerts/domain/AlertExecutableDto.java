/*
 * Wraps a domain AlertExecutable and exposes only its return value, which is converted eagerly
 * into an AlertReturnValueDto at construction.
 */
package com.zaltadex.iwc.rest.internal.alerts.domain;

import com.telletix.dpa.alert.definition.domain.AlertExecutable;

import org.jetbrains.annotations.NotNull;

public class AlertExecutableDto {
    private final AlertReturnValueDto returnValue;

    /**
     * A null executable throws a NullPointerException at the getReturnValue() call.
     */
    public AlertExecutableDto(@NotNull AlertExecutable alertExecutable) {
        this.returnValue = new AlertReturnValueDto(alertExecutable.getReturnValue());
    }

    public AlertReturnValueDto getReturnValue() {
        return returnValue;
    }

    @Override
    public String toString() {
        return "AlertExecutableDto{" +
                "returnValue=" + returnValue +
                '}';
    }
}
