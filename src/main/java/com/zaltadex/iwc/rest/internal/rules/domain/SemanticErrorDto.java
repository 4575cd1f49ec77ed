/*
 * Groups the semantic error messages reported at one position. Equality and hashing compare both
 * the position and the message list.
 */
package com.zaltadex.iwc.rest.internal.rules.domain;

import java.util.List;
import java.util.Objects;

public class SemanticErrorDto {
    private int position;
    private List<String> errors;

    public SemanticErrorDto(int position, List<String> errors) {
        this.position = position;
        this.errors = errors;
    }

    /**
     * The no-argument constructor leaves position at 0 and errors null until the setters fill
     * them.
     */
    public SemanticErrorDto() {
    }

    public int getPosition() {
        return position;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SemanticErrorDto that = (SemanticErrorDto) o;
        // Position is a primitive, so it is compared with ==. Errors goes through Objects.equals,
        // so two null lists are equal and the same messages in a different order are not.
        return position == that.position && Objects.equals(errors, that.errors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(position, errors);
    }
}
