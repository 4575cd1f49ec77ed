/*
 * Value object pairing a 0-based expression position with a message, compared by both fields.
 */
package com.telletix.dpa.rules.domain;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A reference in a rule expression to something that does not exist, at a position of the
 * expression (0-based).
 */
public class SemanticError {

    private final int position;
    @NotNull
    private final String errorMessage;

    public SemanticError(int position, @NotNull String errorMessage) {
        this.position = position;
        this.errorMessage = errorMessage;
    }

    public int getPosition() {
        return position;
    }

    @NotNull
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Equal only with the same position and message, so the HashSet filled by
     * RuleExpression.getSemanticErrors keeps a property named twice, at 0 and 12, as two errors.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SemanticError that = (SemanticError) o;
        return position == that.position && errorMessage.equals(that.errorMessage);
    }

    /**
     * Hashes the same two fields as equals, which HashSet relies on.
     */
    @Override
    public int hashCode() {
        return Objects.hash(position, errorMessage);
    }

    @Override
    public String toString() {
        return "SemanticError{position=" + position + ", errorMessage='" + errorMessage + "'}";
    }
}
