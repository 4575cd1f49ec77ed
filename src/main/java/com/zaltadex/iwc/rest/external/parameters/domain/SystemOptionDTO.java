/*
 * Wraps the list of system-wide advanced options in a single "options" key, with no owner id or
 * name, for JSON and Swagger.
 */
package com.zaltadex.iwc.rest.external.parameters.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "System Option", description = "This contains the system options.")
public class SystemOptionDTO {

	/**
	 * Holds the list as given; a null list is serialized as a null "options" value.
	 */
	private final List<AdvancedOptionDTO> options;

	@JsonCreator
	public SystemOptionDTO(@JsonProperty("options") List<AdvancedOptionDTO> options) {
		this.options = options;
	}

	@ApiModelProperty(value = "System Options", position = 1)
	public List<AdvancedOptionDTO> getOptions() {
		return options;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " [ options=" + options + "]";
	}

}
