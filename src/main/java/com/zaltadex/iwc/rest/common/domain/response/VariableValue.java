/*
 * Pairs an error parameter's value with its ParameterType as an immutable value object whose
 * equality and hash cover both parts.
 */
package com.zaltadex.iwc.rest.common.domain.response;

import com.zaltadex.ignite.common.exceptions.ParameterType;

import java.util.Objects;

/**
 * A typed value of an error parameter, so clients can format it (a number, a date...).
 */
public class VariableValue {

    private final ParameterType type;
    private final Object value;

    public VariableValue(ParameterType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public ParameterType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so no separate null check is needed, and it also lets a
        // subclass instance compare equal.
        if (!(o instanceof VariableValue)) {
            return false;
        }
        VariableValue that = (VariableValue) o;
        // The type is compared with ==, by reference; the value uses Objects.equals, so two null
        // values count as equal.
        return type == that.type && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value);
    }

    @Override
    public String toString() {
        return "VariableValue{" +
            "type=" + type +
            ", value=" + value +
            '}';
    }
}
