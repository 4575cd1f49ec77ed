package com.zaltadex.iwc.rest.internal.databases.properties.domain;

import java.util.List;

/**
 * Create request: name and description of the property and, optionally, its first values.
 */
public class CreateCustomPropertyWithValuesDto {

    private String name;

    private String description;

    /**
     * Values without an id are new; values with an id refer to existing values (update only).
     */
    private List<DatabaseCustomPropertyValueDto> values;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the list itself, not a copy, so changes made through it change this request.
     */
    public List<DatabaseCustomPropertyValueDto> getValues() {
        return values;
    }

    public void setValues(List<DatabaseCustomPropertyValueDto> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        // The values list is printed through each element's own toString, so what appears here
        // depends on DatabaseCustomPropertyValueDto.
        return "CreateCustomPropertyWithValuesDto{" +
                "name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", values=" + values +
                '}';
    }
}
