/*
 * Immutable view of one what-if index recommendation. It combines the values of a
 * WhatIfRecommendation with two flags, overlapped indexes and wide index, which the caller passes
 * in separately. fromDomain copies the domain getters in constructor order, and the getters return
 * the stored values unchanged. WhatIfRecommendationsDto later splits lists of these into active
 * and dismissed lists by isDismissed.
 */
package com.zaltadex.iwc.rest.internal.whatif.domain;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.telletix.dpa.database.whatif.domain.WhatIfRecommendation;

import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WhatIfRecommendationSourceDto {

  private final long indexId;
  @Nullable
  private final String indexSql;
  private final int origin;
  private final long waitSum;
  private final double estimatedSaving;
  private final long estimatedWaitSaving;
  @Nullable
  private final String database;
  @Nullable
  private final String schema;
  /**
   * table and columns are declared not-null, unlike database and schema, which may be absent.
   */
  @NotNull
  private final String table;
  @NotNull
  private final String columns;
  /**
   * dismissed decides which list of WhatIfRecommendationsDto this entry lands in. The three
   * dismissed fields below are all nullable.
   */
  private final boolean dismissed;
  /**
   * Jackson writes dismissedDate as a string with milliseconds and an offset such as +02:00, or Z
   * for a zero offset. The start and end times in WhatIfRecommendationsDto are formatted without
   * any zone.
   */
  @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
  @Nullable
  private final ZonedDateTime dismissedDate;
  @Nullable
  private final String dismissedBy;
  @Nullable
  private final String dismissedNote;
  /**
   * These two flags do not come from the domain getters used in fromDomain; they are passed in by
   * its caller.
   */
  private final boolean overlappedIndexes;
  private final boolean wideIndex;


  /**
   * Takes sixteen positional arguments, among them three longs, seven strings and three booleans,
   * so swapping two arguments of the same type still compiles. fromDomain keeps the argument order
   * in one place.
   */
  public WhatIfRecommendationSourceDto(long indexId, @Nullable String indexSql, int origin, long waitSum, double estimatedSaving,
                                       long estimatedWaitSaving, @Nullable String database, @Nullable String schema,
                                       @NotNull String table, @NotNull String columns, boolean dismissed,
                                       @Nullable ZonedDateTime dismissedDate, @Nullable String dismissedBy,
                                       @Nullable String dismissedNote, boolean overlappedIndexes, boolean wideIndex) {
    this.indexId = indexId;
    this.indexSql = indexSql;
    this.origin = origin;
    this.waitSum = waitSum;
    this.estimatedSaving = estimatedSaving;
    this.estimatedWaitSaving = estimatedWaitSaving;
    this.database = database;
    this.schema = schema;
    this.table = table;
    this.columns = columns;
    this.dismissed = dismissed;
    this.dismissedDate = dismissedDate;
    this.dismissedBy = dismissedBy;
    this.dismissedNote = dismissedNote;
    this.overlappedIndexes = overlappedIndexes;
    this.wideIndex = wideIndex;
  }

  /**
   * The recommendation must not be null. Its getId value becomes indexId, and overlappedIndexes
   * and wideIndex pass straight through to the constructor.
   */
  public static WhatIfRecommendationSourceDto fromDomain(@NotNull WhatIfRecommendation whatIfRecommendation,
                                                  boolean overlappedIndexes, boolean wideIndex) {
    return new WhatIfRecommendationSourceDto(
      whatIfRecommendation.getId(),
      whatIfRecommendation.getIndexSql(),
      whatIfRecommendation.getOrigin(),
      whatIfRecommendation.getWaitSum(),
      whatIfRecommendation.getEstimatedSaving(),
      whatIfRecommendation.getEstimatedWaitSaving(),
      whatIfRecommendation.getDatabase(),
      whatIfRecommendation.getSchema(),
      whatIfRecommendation.getTable(),
      whatIfRecommendation.getColumns(),
      whatIfRecommendation.isDismissed(),
      whatIfRecommendation.getDismissedDate(),
      whatIfRecommendation.getDismissedBy(),
      whatIfRecommendation.getDismissedNote(),
      overlappedIndexes,
      wideIndex
    );
  }

  public long getIndexId() {
    return indexId;
  }

  @Nullable
  public String getIndexSql() {
    return indexSql;
  }

  public int getOrigin() {
    return origin;
  }

  public long getWaitSum() {
    return waitSum;
  }

  public double getEstimatedSaving() {
    return estimatedSaving;
  }

  public long getEstimatedWaitSaving() {
    return estimatedWaitSaving;
  }

  @Nullable
  public String getDatabase() {
    return database;
  }

  @Nullable
  public String getSchema() {
    return schema;
  }

  @NotNull
  public String getTable() {
    return table;
  }

  @NotNull
  public String getColumns() {
    return columns;
  }

  public boolean isDismissed() {
    return dismissed;
  }

  @Nullable
  public ZonedDateTime getDismissedDate() {
    return dismissedDate;
  }

  @Nullable
  public String getDismissedBy() {
    return dismissedBy;
  }

  @Nullable
  public String getDismissedNote() {
    return dismissedNote;
  }

  public boolean isOverlappedIndexes() {
    return overlappedIndexes;
  }

  public boolean isWideIndex() {
    return wideIndex;
  }

}
