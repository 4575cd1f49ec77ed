/*
 * Groups the advanced options of one vSphere server under its id and display name. Unlike the
 * database variant, it pins the JSON key order to id, name, options and defines no toString.
 */
package com.zaltadex.iwc.rest.external.parameters.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "vSphere Server Option", description = "This contains the advanced options for a vSphere server.")
@JsonPropertyOrder({ "id", "name", "options" })
public class VSphereOptionDTO {

	private final Integer id;
	private final String name;
	private final List<AdvancedOptionDTO> options;

	@JsonCreator
	public VSphereOptionDTO(@JsonProperty("id") Integer id, @JsonProperty("name") String name,
			@JsonProperty("options") List<AdvancedOptionDTO> options) {
		this.id = id;
		this.name = name;
		this.options = options;
	}

	// Unboxes the Integer field, so a null id throws here during serialization.
	@ApiModelProperty(value = "The ID of the vSphereServer.", position = 0)
	public int getId() {
		return id;
	}

	@ApiModelProperty(value = "The display name for the vSphere server.", position = 1)
	public String getName() {
		return name;
	}

	@ApiModelProperty(value = "The advanced options for the vSphereServer.", position = 2)
	public List<AdvancedOptionDTO> getOptions() {
		return options;
	}

}
