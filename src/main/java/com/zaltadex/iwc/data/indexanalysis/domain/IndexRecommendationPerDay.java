package com.zaltadex.iwc.data.indexanalysis.domain;

import java.time.LocalDate;

/**
 * The number of inefficient queries on a table found on one day.
 */
public class IndexRecommendationPerDay {

  private final LocalDate date;
  private final int count;

  /**
   * count is not checked; the date carries no time zone.
   */
  public IndexRecommendationPerDay(LocalDate date, int count) {
    this.date = date;
    this.count = count;
  }

  public LocalDate getDate() {
    return date;
  }

  public int getCount() {
    return count;
  }
}
