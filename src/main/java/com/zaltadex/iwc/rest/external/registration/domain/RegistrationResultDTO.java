/*
 * Reports the outcome of registering a database: the assigned database ID and a result text, built
 * by Jackson through the annotated constructor and read-only afterwards.
 */
package com.zaltadex.iwc.rest.external.registration.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("RegistrationResult")
public class RegistrationResultDTO {
  private int databaseId;
  private String result;

  /**
   * Jackson passes JSON properties to this constructor by name; under default settings a missing
   * databaseId becomes 0, because the parameter is a primitive int.
   */
  @JsonCreator
  public RegistrationResultDTO(
      @JsonProperty("databaseId") int databaseId, @JsonProperty("result") String result ) {
    this.databaseId = databaseId;
    this.result = result;
  }

  @ApiModelProperty(value = "The database ID of the registered databases instance.", position = 0)
  public int getDatabaseId() {
    return this.databaseId;
  }

  @ApiModelProperty(value = "The result. For example, SUCCESS.", position = 1)
  public String getResult() {
    return result;
  }
}
