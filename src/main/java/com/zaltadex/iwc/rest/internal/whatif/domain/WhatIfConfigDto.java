/*
 * Immutable pair of flags, fixed at construction and exposed by getters, telling whether what-if
 * and IA are enabled.
 */
package com.zaltadex.iwc.rest.internal.whatif.domain;

public class WhatIfConfigDto {

  private final boolean whatIfEnabled;
  private final boolean iaEnabled;

  public WhatIfConfigDto(boolean whatIfEnabled, boolean iaEnabled) {
    this.whatIfEnabled = whatIfEnabled;
    this.iaEnabled = iaEnabled;
  }

  public boolean isWhatIfEnabled() {
    return whatIfEnabled;
  }

  public boolean isIaEnabled() {
    return iaEnabled;
  }
}
