/*
 * Carries one configurable option, with its name, description, default and current value, data
 * type, allowed values, numeric bounds, when a change takes effect and a read-only flag, as an
 * immutable JSON and Swagger model. Jackson builds it from a request body through the @JsonCreator
 * constructor, and server code builds it by copying an OptionParameter. When it is written out,
 * the getters decide the output: an absent list of valid values is left out, and a bound of plus
 * or minus Double.MAX_VALUE becomes null and is omitted too.
 */
package com.zaltadex.iwc.rest.external.parameters.domain;

import com.zaltadex.ignite.common.parameters.domain.OptionParameter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import org.jetbrains.annotations.NotNull;

/**
 * Fixes the JSON key order to this list no matter in what order the getters are declared.
 */
@JsonPropertyOrder({ "name", "description", "defaultValue", "currentValue", "dataType", "validValues", "minValue", "maxValue", "takesAffect", "readOnly" })
@ApiModel(value = "Option", description = "This contains details about an advanced option.")
public class AdvancedOptionDTO {

	private final String name;
	private final String description;
	private final String defaultValue;
	private final String currentValue;
	private final String dataType;
	// Stored as the given array reference; when null, the key is left out of the JSON because of
	// NON_NULL on its getter.
	private final String[] validValues;
	// Boxed so that null can mean no bound, alongside the ±Double.MAX_VALUE sentinels that the
	// getters also hide.
	private final Double minValue;
	private final Double maxValue;
	private final String takesAffect;
	// A primitive, so a request body without readOnly deserializes to false.
	private final boolean readOnly;

	@JsonCreator
	public AdvancedOptionDTO(@JsonProperty("name") String name, @JsonProperty("description") String description,
			@JsonProperty("defaultValue") String defaultValue, @JsonProperty("currentValue") String currentValue,
			@JsonProperty("dataType") String dataType, @JsonProperty("validValues") String[] validValues,
			@JsonProperty("minValue") Double minValue, @JsonProperty("maxValue") Double maxValue,
			@JsonProperty("takesAffect") String takesAffect, @JsonProperty("readOnly") boolean readOnly) {
		this.name = name;
		this.description = description;
		this.defaultValue = defaultValue;
		this.currentValue = currentValue;
		this.dataType = dataType;
		this.validValues = validValues;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.takesAffect = takesAffect;
		this.readOnly = readOnly;
	}

	// @JsonIgnore keeps Jackson from treating this as a creator, so JSON input always goes through
	// the annotated constructor above. The parameter must be non-null, and so must its data type,
	// since toString() is called on it.
	@JsonIgnore
	public AdvancedOptionDTO(@NotNull OptionParameter parameter) {
		this.name = parameter.getName();
		this.description = parameter.getDescription();
		this.defaultValue = parameter.getDefaultValue();
		this.currentValue = parameter.getValue();
		this.dataType = parameter.getDataType().toString();
		this.validValues = parameter.getValidValues();
		this.minValue = parameter.getMinValue();
		this.maxValue = parameter.getMaxValue();
		// The source getter is getTakesEffect, but the value is stored and serialized under the
		// key takesAffect.
		this.takesAffect = parameter.getTakesEffect();
		this.readOnly = parameter.isReadOnly();
	}

	@ApiModelProperty(value = "The name of the option.", position = 0)
	public String getName() {
		return name;
	}

	@ApiModelProperty(value = "The description of the option.", position = 1)
	public String getDescription() {
		return description;
	}

	@ApiModelProperty(value = "The default value of the option.", position = 2)
	public String getDefaultValue() {
		return defaultValue;
	}

	@ApiModelProperty(value = "The current value of the option.", position = 3)
	public String getCurrentValue() {
		return currentValue;
	}

	@ApiModelProperty(value = "After the option is changed when does it take affect.", position = 4)
	public String getTakesAffect() {
		return takesAffect;
	}

	@ApiModelProperty(value = "Is the option read only.", position = 5)
	public boolean isReadOnly() {
		return readOnly;
	}

	@ApiModelProperty(value = "Data type of the option value.", position = 6)
	public String getDataType() {
		return dataType;
	}

	@ApiModelProperty(value = "Custom values that are allowed for the option", position = 7)
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String[] getValidValues() {
		return validValues;
	}

	// An unbounded minimum is reported as absent
	@ApiModelProperty(value = "For numeric values defines the lowest possible value that the option can take.", position = 8)
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Double getMinValue() {
		// The null check comes first so the unboxing comparison never sees null; for example,
		// -Double.MAX_VALUE yields null and the key is dropped, while -5.0 is returned as is.
		return minValue == null || -Double.MAX_VALUE == minValue ? null : minValue;
	}

	// An unbounded maximum is reported as absent
	@ApiModelProperty(value = "For numeric values defines the largest possible value that the option can take.", position = 8)
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Double getMaxValue() {
		// Mirrors getMinValue: Double.MAX_VALUE yields null and the key is omitted, while 100.0 is
		// kept.
		return maxValue == null || Double.MAX_VALUE == maxValue ? null : maxValue;
	}

	@Override
	public String toString() {
		// Reads the raw fields, so unlike the getters it still shows the ±Double.MAX_VALUE bounds,
		// and the array prints as an object reference, not its contents.
		return this.getClass().getSimpleName() + " [name='" + name + "', description='" + description + "', "
				+ "defaultValue='" + defaultValue + "', currentValue='" + currentValue + "', dataType='" + dataType
				+ "', validValues=" + validValues + ", minValue='" + minValue + "', " + "maxValue='" + maxValue
				+ "', takesAffect='" + takesAffect + "', readOnly=" + readOnly + "]";
	}

}
