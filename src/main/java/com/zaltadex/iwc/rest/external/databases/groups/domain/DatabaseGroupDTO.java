/*
 * Describes a database group for the REST API: an optional ID, a required name and group type, and
 * an optional list of DatabaseDTO entries. Jackson builds instances from JSON through the
 * annotated constructor and writes them back out through the getters. Fields that are null or
 * empty are left out of the output. The class has no setters, so the values given to the
 * constructor are kept for the object's lifetime.
 */
package com.zaltadex.iwc.rest.external.databases.groups.domain;

import com.zaltadex.iwc.database.groups.DatabaseGroupType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

/**
 * NON_EMPTY drops empty values as well as nulls, so a null id, an empty assignedDatabases list or
 * an empty name string is left out of the serialized JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@ApiModel(value = "Database group", description = "An object that contains database group information.")
public final class DatabaseGroupDTO {

    @Nullable
    @ApiModelProperty(value = "Unique database group identifier.", readOnly = true)
    private Integer id;

    @NonNull
    @ApiModelProperty(value = "Database group name.", position = 1, required = true)
    private String name;

    @NonNull
    @ApiModelProperty(value = "Database group type.", position = 2, required = true)
    private DatabaseGroupType groupType;

    /**
     * readOnly only tells Swagger readers that clients do not set this field; the constructor
     * still binds an assignedDatabases list if the payload has one.
     */
    @Nullable
    @ApiModelProperty(value = "List of assigned databases", position = 3, readOnly = true)
    private List<DatabaseDTO> assignedDatabases;

    @JsonCreator
    public DatabaseGroupDTO(@JsonProperty("id") @Nullable Integer id,
                            @JsonProperty(value = "name", required = true) @NonNull String name,
                            @JsonProperty(value = "groupType", required = true) @NonNull DatabaseGroupType groupType,
                            @JsonProperty("assignedDatabases") @Nullable List<DatabaseDTO> assignedDatabases) {
        this.id = id;
        this.name = name;
        this.groupType = groupType;
        this.assignedDatabases = assignedDatabases;
    }

    private DatabaseGroupDTO() {
    }

    @Nullable
    public Integer getId() {
        return id;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public DatabaseGroupType getGroupType() {
        return groupType;
    }

    @Nullable
    public List<DatabaseDTO> getAssignedDatabases() {
        // Returns the held list reference itself, so callers see and share the same list instance.
        return assignedDatabases;
    }
}
