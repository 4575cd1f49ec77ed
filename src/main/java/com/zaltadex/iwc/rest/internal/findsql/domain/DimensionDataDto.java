/*
 * Immutable value pairing a numeric id with a name, with equality and hashing over both fields so
 * instances work as set members and map keys.
 */
package com.zaltadex.iwc.rest.internal.findsql.domain;

import java.util.Objects;

/**
 * One value of a dimension found by a search: its id and its name.
 */
public class DimensionDataDto {
    private final long id;
    private final String name;

    public DimensionDataDto(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        DimensionDataDto that = (DimensionDataDto) o;
        // Both fields must match: two values with id 7 but names "a" and null are unequal, while
        // two null names count as equal through Objects.equals.
        return id == that.id && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return "DimensionDataDto{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
