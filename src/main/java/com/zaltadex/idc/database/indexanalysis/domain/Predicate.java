/*
 * An immutable value pairing a predicate type with its text. Equality and hashing use both fields,
 * so equal predicates collapse in sets and match as map keys.
 */
package com.zaltadex.idc.database.indexanalysis.domain;

import java.util.Objects;

/**
 * A predicate of a plan step: its kind and its text.
 */
public class Predicate {

    private final PredicateType type;
    private final String value;

    public Predicate(PredicateType type, String value) {
        this.type = type;
        this.value = value;
    }

    public PredicateType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Predicate predicate = (Predicate) o;
        // The type is compared by reference and the text with Objects.equals, so two null texts
        // count as equal.
        return type == predicate.type && Objects.equals(value, predicate.value);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal predicates always hash alike.
        return Objects.hash(type, value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [type=" + type + ", value=" + value + "]";
    }
}
