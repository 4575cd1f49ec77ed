/*
 * Holds one database's numeric ID, its optional instance name and its optional type for REST
 * output. Values are set once through the public constructor and read through getters, since the
 * class has no setters.
 */
package com.zaltadex.iwc.rest.external.databases.groups.domain;

import com.zaltadex.ignite.common.database.DatabaseType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import org.springframework.lang.Nullable;

@ApiModel(value = "Database entity", description = "An object that contains database information.")
public class DatabaseDTO {

	@ApiModelProperty(name = "Unique database identifier.", readOnly = true)
	private int id;

	@Nullable
	@ApiModelProperty(value = "Database instance name.", position = 1, readOnly = true)
	private String name;

	@Nullable
	@ApiModelProperty(value = "Database group type.", position = 2, readOnly = true)
	private DatabaseType type;

	public DatabaseDTO(int id, @Nullable String name, @Nullable DatabaseType type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	/**
	 * The no-argument constructor leaves id at 0 and both name and type null.
	 */
	private DatabaseDTO() {
	}

	public int getId() {
		return id;
	}

	@Nullable
	public String getName() {
		return name;
	}

	@Nullable
	public DatabaseType getType() {
		return type;
	}
}
