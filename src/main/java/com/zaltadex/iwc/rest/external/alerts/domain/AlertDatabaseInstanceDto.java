/*
 * Gives the ID and name of the database instance tied to an alert, built either by copying them
 * from an AlertDatabaseInstance or from raw values, and fixed after that.
 */
package com.zaltadex.iwc.rest.external.alerts.domain;

import com.telletix.dpa.alert.domain.AlertDatabaseInstance;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Information about the database instance associated with the alert")
public class AlertDatabaseInstanceDto
{
    @ApiModelProperty("ID of the database instance")
    private final int dbId;

    @ApiModelProperty("Name of the database instance")
    private final String name;

    /**
     * Reads both values once at construction, so later changes to the source instance are not
     * seen; a null instance throws NullPointerException.
     */
    public AlertDatabaseInstanceDto(AlertDatabaseInstance instance)
    {
        this.dbId = instance.getDbId();
        this.name = instance.getName();
    }

    public AlertDatabaseInstanceDto(int dbId, String name)
    {
        this.dbId = dbId;
        this.name = name;
    }

    public int getDbId()
    {
        return dbId;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return "AlertDatabaseInstanceDto{" + "dbId=" + dbId + ", name='" + name + '\'' + '}';
    }
}
