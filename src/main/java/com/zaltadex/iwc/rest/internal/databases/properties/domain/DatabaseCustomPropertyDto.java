/*
 * Converts a custom property domain object into a JSON-ready shape. Each of its values becomes a
 * value DTO, and the list is sorted by value text. The two named factories only fix the
 * withAssignment flag and pass it to fromProperty, which decides whether each value carries its
 * assignment set. The unassigned list is never filled by the factories; only setUnassigned sets
 * it. Equality and hashing cover all five fields.
 */
package com.zaltadex.iwc.rest.internal.databases.properties.domain;

import com.zaltadex.iwc.database.properties.domain.DatabaseCustomProperty;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public final class DatabaseCustomPropertyDto {

    private long id;

    private String name;

    /**
     * Left out of the JSON when null; an empty string is still written.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String description;

    /**
     * NON_EMPTY drops the key when the list is null or empty, so a property with no values
     * serializes without a values entry.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<DatabaseCustomPropertyValueDto> values;

    /**
     * Stays null unless setUnassigned is called, and is omitted from the JSON both then and when
     * the list is empty.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<Integer> unassigned;

    public static DatabaseCustomPropertyDto fromPropertyWithAssignment(DatabaseCustomProperty property) {
        return fromProperty(property, true);
    }

    public static DatabaseCustomPropertyDto fromPropertyWithoutAssignment(DatabaseCustomProperty property) {
        return fromProperty(property, false);
    }

    /**
     * Maps each domain value with the same withAssignment flag, then sorts ascending by natural
     * String order, which is case-sensitive: "B" sorts before "a". The sorted list is built fresh
     * here and handed to the private constructor.
     */
    public static DatabaseCustomPropertyDto fromProperty(DatabaseCustomProperty property, boolean withAssignment) {
        final List<DatabaseCustomPropertyValueDto> values = property.getValues().stream()
                .map(value -> DatabaseCustomPropertyValueDto.fromPropertyValue(value, withAssignment))
                .sorted(Comparator.comparing(DatabaseCustomPropertyValueDto::getValue))
                .collect(Collectors.toList());

        return new DatabaseCustomPropertyDto(property.getId(), property.getName(), property.getDescription(), values);
    }

    /**
     * Leaves every field at its default: id 0, all other fields null.
     */
    private DatabaseCustomPropertyDto() {
        // intentionally blank
    }

    private DatabaseCustomPropertyDto(long id, String name, String description,
            List<DatabaseCustomPropertyValueDto> values) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.values = values;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<DatabaseCustomPropertyValueDto> getValues() {
        return values;
    }

    public List<Integer> getUnassigned() {
        return unassigned;
    }

    public void setUnassigned(List<Integer> unassigned) {
        this.unassigned = unassigned;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DatabaseCustomPropertyDto that = (DatabaseCustomPropertyDto) o;
        // The lists are compared element by element in order, so the same values in a different
        // order are unequal. Sorting in fromProperty gives equal inputs the same order.
        return id == that.id &&
                name.equals(that.name) &&
                Objects.equals(description, that.description) &&
                Objects.equals(values, that.values) &&
                Objects.equals(unassigned, that.unassigned);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, description, values, unassigned);
    }
}
