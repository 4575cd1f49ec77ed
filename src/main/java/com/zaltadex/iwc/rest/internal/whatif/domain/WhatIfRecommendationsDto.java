/*
 * Response for one what-if run: its run time, start time and end time as strings, and its
 * recommendations split into active and dismissed lists. The constructor does all the work,
 * formatting the times and partitioning the input in a single pass. The getters only return the
 * stored values.
 */
package com.zaltadex.iwc.rest.internal.whatif.domain;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class WhatIfRecommendationsDto {

  @Nullable
  private final String runTime;
  @Nullable
  private final String startTime;
  @Nullable
  private final String endTime;
  private final List<WhatIfRecommendationSourceDto> recommendations;
  private final List<WhatIfRecommendationSourceDto> dismissedRecommendations;

  /**
   * runTime is stored as given, while the two ZonedDateTime values are converted here.
   * recommendations must not be null, because stream is called on it.
   */
  public WhatIfRecommendationsDto(@Nullable String runTime, @Nullable ZonedDateTime startTime, @Nullable ZonedDateTime endTime,
                                  List<WhatIfRecommendationSourceDto> recommendations) {
    this.runTime = runTime;
    // ISO_LOCAL_DATE_TIME prints only the local date and time of the ZonedDateTime, so the offset
    // and zone id are dropped from the string. A null time stays null.
    this.startTime = startTime == null ? null : DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(startTime);
    this.endTime = endTime == null ? null : DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(endTime);
    Map<Boolean, List<WhatIfRecommendationSourceDto>> partitionedRecommendations = recommendations
      .stream()
      .collect(Collectors.partitioningBy(WhatIfRecommendationSourceDto::isDismissed));
    // partitioningBy always creates both keys, so this is an empty list when every
    // recommendation is dismissed or the input list is empty.
    this.recommendations = partitionedRecommendations.get(false);
    // Likewise an empty list when nothing is dismissed.
    this.dismissedRecommendations = partitionedRecommendations.get(true);
  }

  @Nullable
  public String getRunTime() {
    return runTime;
  }

  @Nullable
  public String getStartTime() {
    return startTime;
  }

  @Nullable
  public String getEndTime() {
    return endTime;
  }

  public List<WhatIfRecommendationSourceDto> getRecommendations() {
    return recommendations;
  }

  public List<WhatIfRecommendationSourceDto> getDismissedRecommendations() {
    return dismissedRecommendations;
  }
}
