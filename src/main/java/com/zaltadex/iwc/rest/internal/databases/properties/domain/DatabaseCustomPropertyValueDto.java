/*
 * Copies a custom property value's id and text into a DTO, and its assignment too when asked. The
 * assignment is copied into a new TreeSet, so its integers come out in ascending order and the DTO
 * does not share the domain object's collection. A null id marks a value without an id yet, as
 * isNewValue reports.
 */
package com.zaltadex.iwc.rest.internal.databases.properties.domain;

import com.zaltadex.iwc.database.properties.domain.DatabaseCustomPropertyValue;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

public final class DatabaseCustomPropertyValueDto {

    private Long id;

    private String value;

    /**
     * Null when built with withAssignment false; omitted from the JSON then and when the set is
     * empty.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private SortedSet<Integer> assignment;

    private DatabaseCustomPropertyValueDto() {
        // intentionally blank
    }

    public static DatabaseCustomPropertyValueDto fromPropertyValue(DatabaseCustomPropertyValue value, boolean withAssignment) {
        final DatabaseCustomPropertyValueDto result = new DatabaseCustomPropertyValueDto();
        result.id = value.getId();
        result.value = value.getValue();

        if (withAssignment) {
            // For example, an assignment of {5, 2, 9} is kept as [2, 5, 9].
            result.assignment = new TreeSet<>(value.getAssignment());
        }

        return result;
    }

    public long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public SortedSet<Integer> getAssignment() {
        return assignment;
    }

    /**
     * True only when no id was set on this DTO.
     */
    public boolean isNewValue() {
        return id == null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DatabaseCustomPropertyValueDto that = (DatabaseCustomPropertyValueDto) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(value, that.value) &&
                Objects.equals(assignment, that.assignment);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, value, assignment);
    }
}
