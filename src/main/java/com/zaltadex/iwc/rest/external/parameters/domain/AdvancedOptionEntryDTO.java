/*
 * Holds the name and new value of one advanced option from a request body. Both are plain strings,
 * and the value is not converted or checked here.
 */
package com.zaltadex.iwc.rest.external.parameters.domain;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Request body naming an advanced option and its new value.
 */
@ApiModel(value = "OptionEntry", description = "The name and the new value of an advanced option.")
public class AdvancedOptionEntryDTO {

	/**
	 * Required only in the API documentation; a missing name or value stays null here.
	 */
	@ApiModelProperty(value = "The name of the option.", required = true, position = 0)
	private String name;

	@ApiModelProperty(value = "The new value of the option.", required = true, position = 1)
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Prints both fields as given, e.g. name "a" and value "b" give AdvancedOptionEntryDTO
	 * [name=a, value=b].
	 */
	@Override
	public String toString() {
		return "AdvancedOptionEntryDTO [name=" + name + ", value=" + value + "]";
	}
}
