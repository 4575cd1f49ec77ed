/*
 * Describes an alert definition for the REST API: name, description, category, the database types
 * it supports, the IDs of databases assigned to it, and whether it is enabled. Values are set only
 * by the full constructor and read back through getters, with no setters.
 */
package com.zaltadex.iwc.rest.external.alerts.domain;

import com.zaltadex.iwc.alerts.alertTemplate.CategoryType;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * NON_EMPTY leaves out a property that is null or empty, so a null id, an empty name or
 * description, or an empty databaseIds list does not appear in the JSON at all.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@ApiModel(value = "Alert", description = "An object that contains details about an Alert.")
public class AlertDTO
{

    @ApiModelProperty(
            value = "The unique ID of the alert.",
            readOnly = true)
    private Integer id;
    @ApiModelProperty(
            value = "The name of the alert.",
            example = "Database Freespace",
            position = 1)
    private String name;
    @ApiModelProperty(
            value = "The description of the alert.",
            example = "Alert description",
            position = 2)
    private String description;
    @ApiModelProperty(
            value = "The alert category.",
            position = 3)
    private CategoryType category;
    /**
     * allowableValues only shapes the Swagger docs; the list itself is not checked against these
     * names.
     */
    @ApiModelProperty(
            value = "A List of database types supported for this alert.",
            allowableValues = "Oracle, SQL Server, Azure SQL Database, Azure SQL Managed Instance, DB2, Sybase, MySQL, Unknown",
            position = 4)
    private List<String> supportedDatabaseTypes;
    @ApiModelProperty(
            value = "A List of all the database IDs assigned to this alert.",
            position = 5)
    private List<Integer> databaseIds;
    @ApiModelProperty(
            value = "Is the alert currently enabled.",
            position = 6)
    private boolean enabled;

    /**
     * Reachable only through reflection, so code builds instances with the full constructor.
     */
    private AlertDTO()
    {
    }

    public AlertDTO(Integer id,
                    String name,
                    String description,
                    CategoryType category,
                    List<String> supportedDatabaseTypes,
                    List<Integer> databaseIds,
                    boolean enabled)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.category = category;
        // Both lists are kept by reference, not copied, so later changes to the caller's list show
        // through the getters and the JSON.
        this.supportedDatabaseTypes = supportedDatabaseTypes;
        this.databaseIds = databaseIds;
        this.enabled = enabled;
    }

    public Integer getId()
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

    public List<Integer> getDatabaseIds()
    {
        return databaseIds;
    }

    public CategoryType getCategory()
    {
        return category;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public List<String> getSupportedDatabaseTypes() { return supportedDatabaseTypes; }
}
