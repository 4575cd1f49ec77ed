/*
 * Groups the advanced options of one database instance under its id and display name for REST and
 * Swagger output. Jackson builds it through the @JsonCreator constructor, and every list entry is
 * an AdvancedOptionDTO that follows that class's serialization rules.
 */
package com.zaltadex.iwc.rest.external.parameters.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "Database Instance Option", description = "This contains the advanced options for a database instance.")
public class DatabaseOptionDTO {

	/**
	 * Boxed here, but getId returns int, so id must be set before the object is serialized.
	 */
	private final Integer id;
	private final String name;
	private final List<AdvancedOptionDTO> options;

	@JsonCreator
	public DatabaseOptionDTO(@JsonProperty("id") Integer id, @JsonProperty("name") String name,
			@JsonProperty("options") List<AdvancedOptionDTO> options) {
		this.id = id;
		this.name = name;
		this.options = options;
	}

	/**
	 * Unboxes the stored Integer, so a null id throws a NullPointerException here.
	 */
	@ApiModelProperty(value = "The ID of the database.", position = 0)
	public int getId() {
		return id;
	}

	@ApiModelProperty(value = "The display name for the database instance.", position = 1)
	public String getName() {
		return name;
	}

	@ApiModelProperty(name = "Database Instance Options", value = "The advanced options for the database instance.", position = 2)
	public List<AdvancedOptionDTO> getOptions() {
		return options;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " [id='" + id + "', name='" + name + "', options=" + options + "]";
	}

}
