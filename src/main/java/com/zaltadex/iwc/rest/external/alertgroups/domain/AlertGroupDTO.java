/*
 * A plain data carrier for one alert group: its ID, name, description and the lists of alert and
 * database IDs assigned to it, used as the body of requests and responses. Values are set only
 * through the full constructor and read through getters; there are no setters. Because of the
 * NON_EMPTY inclusion rule, null fields and empty lists are left out of the JSON, so a group with
 * no alerts has no alertIds key at all.
 */
package com.zaltadex.iwc.rest.external.alertgroups.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Alert Group DTO used as the main entity element for requests and responses.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class AlertGroupDTO {
    @ApiModelProperty(value = "The unique ID of the alert group.", readOnly = true)
    private Integer id;
    @ApiModelProperty(value = "The alert group name.", example = "SQL Server Alert Group", position = 1)
    private String name;
    @ApiModelProperty(value = "The alert group description.", example = "Alerts for SQL Server Databases", position = 2)
    private String description;
    @ApiModelProperty(value = "All the alert IDs assigned to this alert group.", position = 3)
    private List<Integer> alertIds;
    @ApiModelProperty(value = "All the database IDs assigned to this alert group.", position = 4)
    private List<Integer> databaseIds;

    /**
     * The private no-argument constructor lets reflection-based tools create an empty instance,
     * while code elsewhere must supply every field.
     */
    private AlertGroupDTO() {}

    /**
     * Both lists are stored as the same references that are passed in, and the getters hand back
     * those same references.
     */
    public AlertGroupDTO(Integer id, String name, String description, List<Integer> alertIds, List<Integer> databaseIds) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.alertIds = alertIds;
        this.databaseIds = databaseIds;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<Integer> getAlertIds() {
        return alertIds;
    }

    public List<Integer> getDatabaseIds() {
        return databaseIds;
    }
}
