/*
 * Holds one custom property value for the REST layer: its id, its text and, optionally, the ids of
 * the databases it is assigned to. Instances are only created through fromPropertyValue, which
 * DatabaseCustomPropertyDTO calls once for each value of a property.
 */
package com.zaltadex.iwc.rest.external.databases.properties.domain;

import com.zaltadex.iwc.database.properties.domain.DatabaseCustomPropertyValue;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

@ApiModel("DatabaseCustomPropertyValue")
public final class DatabaseCustomPropertyValueDTO
{
    /**
     * The id and text are copied directly. The assignment is copied only when withAssignment is
     * true. It goes into a TreeSet, so the database ids serialise in ascending order: {7, 3, 5}
     * becomes [3, 5, 7]. When withAssignment is false, the assignment stays null and Jackson
     * leaves it out.
     */
    public static DatabaseCustomPropertyValueDTO fromPropertyValue(final DatabaseCustomPropertyValue value, final boolean withAssignment)
    {
        DatabaseCustomPropertyValueDTO dto = new DatabaseCustomPropertyValueDTO();
        dto.id = value.getId();
        dto.value = value.getValue();
        if (withAssignment)
        {
            dto.assignment = new TreeSet<>(value.getAssignment());
        }
        return dto;
    }

    @ApiModelProperty("Unique identifier of the property value")
    private long id;

    @ApiModelProperty("Value of the custom property")
    private String value;

    /**
     * NON_EMPTY leaves the key out of the JSON both when the set is null and when a value has an
     * empty assignment.
     */
    @ApiModelProperty("Database assignment for this property value")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private SortedSet<Integer> assignment;

    private DatabaseCustomPropertyValueDTO()
    {
    }

    public long getId()
    {
        return id;
    }

    public String getValue()
    {
        return value;
    }

    public SortedSet<Integer> getAssignment()
    {
        return assignment;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        DatabaseCustomPropertyValueDTO dto = (DatabaseCustomPropertyValueDTO) o;
        // Equality includes the assignment set. A value converted with assignment therefore
        // differs from the same value converted without it.
        return this.id == dto.id && Objects.equals(this.value, dto.value) && Objects.equals(this.assignment, dto.assignment);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.id, this.value, this.assignment);
    }
}
