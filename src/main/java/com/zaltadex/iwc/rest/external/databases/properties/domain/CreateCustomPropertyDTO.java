/*
 * Carries the name and optional description of a custom property from a request body. The class
 * has only the implicit no-argument constructor, so the values arrive through the setters.
 */
package com.zaltadex.iwc.rest.external.databases.properties.domain;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Request body for creating or renaming a database custom property.
 */
@ApiModel("CreateCustomProperty")
public final class CreateCustomPropertyDTO
{
    /**
     * Required only in the API documentation; nothing here rejects a null or empty name.
     */
    @ApiModelProperty(value = "Name of the custom property", required = true)
    private String name;

    @ApiModelProperty("Optional description of the custom property")
    private String description;

    public String getName()
    {
        return name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(final String description)
    {
        this.description = description;
    }

    @Override
    public String toString()
    {
        return "CreateCustomPropertyDTO{name='" + name + "', description='" + description + "'}";
    }
}
