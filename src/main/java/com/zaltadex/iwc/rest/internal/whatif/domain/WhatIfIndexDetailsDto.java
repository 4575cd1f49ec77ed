/*
 * Immutable per-statement record of what-if index detail: SQL and plan hashes, the plan step,
 * estimated savings, execution count and wait. fromDomain is the usual way in, copying each value
 * from a WhatIfIndexDetail. The constructor stores its arguments unchanged, and the getters return
 * them as stored.
 */
package com.zaltadex.iwc.rest.internal.whatif.domain;

import com.telletix.dpa.database.whatif.domain.WhatIfIndexDetail;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WhatIfIndexDetailsDto {

  private final long sqlHash;
  /**
   * The only field marked nullable, here and on getSqlName. The other reference field, planStep,
   * is stored without any null check.
   */
  @Nullable
  private final String sqlName;
  private final long planHash;
  private final String planStep;
  /**
   * estimatedSaving is a double, while the wait saving beside it is a whole-number long.
   */
  private final double estimatedSaving;
  private final long estimatedWaitSaving;
  private final long sqlExecutions;
  private final long sqlWait;

  public WhatIfIndexDetailsDto(long sqlHash, @Nullable String sqlName, long planHash, String planStep, double estimatedSaving,
                               long estimatedWaitSaving, long sqlExecutions, long sqlWait) {
    this.sqlHash = sqlHash;
    this.sqlName = sqlName;
    this.planHash = planHash;
    this.planStep = planStep;
    this.estimatedSaving = estimatedSaving;
    this.estimatedWaitSaving = estimatedWaitSaving;
    this.sqlExecutions = sqlExecutions;
    this.sqlWait = sqlWait;
  }

  /**
   * Copies the domain object field by field in constructor order, so the argument must not be
   * null. The domain getPlanSteps value lands in the singular planStep field.
   */
  public static WhatIfIndexDetailsDto fromDomain(@NotNull WhatIfIndexDetail whatIfIndexDetail) {
    return new WhatIfIndexDetailsDto(
      whatIfIndexDetail.getSqlHash(),
      whatIfIndexDetail.getSqlName(),
      whatIfIndexDetail.getPlanHash(),
      whatIfIndexDetail.getPlanSteps(),
      whatIfIndexDetail.getEstimatedSaving(),
      whatIfIndexDetail.getEstimatedWaitSaving(),
      whatIfIndexDetail.getSqlExecutions(),
      whatIfIndexDetail.getSqlWait()
    );
  }

  public long getSqlHash() {
    return sqlHash;
  }

  @Nullable
  public String getSqlName() {
    return sqlName;
  }

  public long getPlanHash() {
    return planHash;
  }

  public String getPlanStep() {
    return planStep;
  }

  public long getSqlExecutions() {
    return sqlExecutions;
  }

  public long getSqlWait() {
    return sqlWait;
  }

  public double getEstimatedSaving() {
    return estimatedSaving;
  }

  public long getEstimatedWaitSaving() {
    return estimatedWaitSaving;
  }
}
