/*
 * Converts a domain custom property into the shape returned by the REST layer. The two public
 * factories differ only in whether each value carries its set of assigned databases, and both
 * delegate to fromProperty. fromProperty converts each value, sorts the values by their text and
 * builds the DTO. The unassigned list is never set by the factories; it stays null until a caller
 * sets it through setUnassigned. Jackson leaves out the description when it is null, and leaves
 * out the values or unassigned lists when they are empty.
 */
package com.zaltadex.iwc.rest.external.databases.properties.domain;

import com.zaltadex.iwc.database.properties.domain.DatabaseCustomProperty;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

@ApiModel("DatabaseCustomProperty")
public final class DatabaseCustomPropertyDTO
{
    /**
     * Create a DTO based on the given {@link DatabaseCustomProperty}, including the databases assigned to each of its values.
     *
     * @param property The property whose values are converted.
     * @return New {@link DatabaseCustomPropertyDTO} for the given {@link DatabaseCustomProperty}.
     */
    public static DatabaseCustomPropertyDTO fromPropertyWithAssignment(final DatabaseCustomProperty property)
    {
        return fromProperty(property, true);
    }

    /**
     * Create a DTO based on the given {@link DatabaseCustomProperty} and without any assigned databases.
     *
     * @param property The property whose values are converted.
     * @return New {@link DatabaseCustomPropertyDTO} for the given {@link DatabaseCustomProperty}.
     */
    public static DatabaseCustomPropertyDTO fromPropertyWithoutAssignment(final DatabaseCustomProperty property)
    {
        return fromProperty(property, false);
    }

    /**
     * Each value is converted with the same withAssignment flag, so a DTO never mixes values that
     * have assignments with values that don't. The values are then sorted by their text, so the
     * input values "prod", "dev" and "test" come out as "dev", "prod", "test". A value whose text
     * is null makes Comparator.comparing throw NullPointerException during the sort.
     */
    private static DatabaseCustomPropertyDTO fromProperty(final DatabaseCustomProperty property, final boolean withAssignment)
    {
        final List<DatabaseCustomPropertyValueDTO> valueDTOs = property.getValues()
                                                                       .stream()
                                                                       .map(value -> DatabaseCustomPropertyValueDTO.fromPropertyValue(value, withAssignment))
                                                                       .sorted(Comparator.comparing(DatabaseCustomPropertyValueDTO::getValue))
                                                                       .collect(Collectors.toList());

        return new DatabaseCustomPropertyDTO(property.getId(), property.getName(), property.getDescription(), valueDTOs);
    }

    @ApiModelProperty(value = "Unique identifier of the custom property", position = 1)
    private long id;

    @ApiModelProperty(value = "Unique name of the custom property", position = 2)
    private String name;

    @ApiModelProperty(value = "Description of the custom property", position = 3)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String description;

    /**
     * NON_EMPTY drops the field from the JSON when the list is empty. A property with no values
     * therefore serialises without a "values" key, not with an empty array.
     */
    @ApiModelProperty(value = "Unique values of the custom property assigned to all databases", position = 4)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<DatabaseCustomPropertyValueDTO> values;

    /**
     * This field stays null unless setUnassigned is called after the DTO is built. Under
     * NON_EMPTY, both null and an empty list leave the key out of the JSON.
     */
    @ApiModelProperty(value = "Databases where this property has no value assigned", position = 5)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<Integer> unassigned;

    /**
     * The no-argument form leaves every field at its default: id 0 and all references null.
     */
    private DatabaseCustomPropertyDTO()
    {
    }

    /**
     * Only the factory path calls this constructor, and it sets four of the five fields;
     * unassigned is left null.
     */
    private DatabaseCustomPropertyDTO(final long id, final String name, final String description, final List<DatabaseCustomPropertyValueDTO> values)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.values = values;
    }

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public List<DatabaseCustomPropertyValueDTO> getValues()
    {
        return values;
    }

    public List<Integer> getUnassigned()
    {
        return unassigned;
    }

    /**
     * This is the only mutator, so unassigned is the only field that can change after the DTO is
     * built.
     */
    public void setUnassigned(List<Integer> unassigned) {
        this.unassigned = unassigned;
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
        final DatabaseCustomPropertyDTO dto = (DatabaseCustomPropertyDTO) o;
        // Equality covers all five fields, including unassigned. Two DTOs built from the same
        // property are not equal if only one of them has had setUnassigned called.
        return this.id == dto.id && this.name.equals(dto.name) && Objects.equals(this.description, dto.description) && Objects.equals(this.values, dto.values) &&
                Objects.equals(this.unassigned, dto.unassigned);
    }

    @Override
    public int hashCode()
    {
        // The hash uses the same five fields as equals, so equal DTOs always hash alike.
        return Objects.hash(this.id, this.name, this.description, this.values, this.unassigned);
    }
}
