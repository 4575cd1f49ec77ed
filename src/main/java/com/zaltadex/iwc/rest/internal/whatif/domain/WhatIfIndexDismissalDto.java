/*
 * Immutable request body carrying an index id, a dismissal flag and an optional note. Jackson
 * builds it through the @JsonCreator constructor, matching JSON keys by the @JsonProperty names,
 * and the getters are documented for Swagger.
 */
package com.zaltadex.iwc.rest.internal.whatif.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import org.jetbrains.annotations.Nullable;

public class WhatIfIndexDismissalDto {

  private final int indexId;
  private final boolean dismissal;
  @Nullable
  private final String note;

  @JsonCreator
  public WhatIfIndexDismissalDto(@JsonProperty("indexId") int indexId, @JsonProperty("dismissal") boolean dismissal,
                                 @JsonProperty("note") @Nullable String note) {
    this.indexId = indexId;
    this.dismissal = dismissal;
    this.note = note;
  }

  @ApiModelProperty
  public int getIndexId() {
    return indexId;
  }

  @ApiModelProperty
  public boolean isDismissal() {
    return dismissal;
  }

  @ApiModelProperty
  @Nullable
  public String getNote() {
    return note;
  }
}
