package com.telletix.dpa.statistics.domain;

import java.util.List;
import java.util.Objects;

public class DpaStatistics {
  private final int databaseId;
  private final List<String> categories;
  private long counterValue;

  public DpaStatistics(List<String> categories, long counterValue) {
    // The form without an id records the statistic under database id 0.
    this(0, categories, counterValue);
  }

  public DpaStatistics(int databaseId, List<String> categories, long counterValue) {
    this.databaseId = databaseId;
    // The list reference is stored as given, so later changes by the caller show through
    // getCategories and alter equality.
    this.categories = categories;
    this.counterValue = counterValue;
  }

  public int getDatabaseId() {
    return databaseId;
  }

  public List<String> getCategories() {
    return categories;
  }

  public long getCounterValue() {
    return counterValue;
  }

  public void incrementCounterValue(long incrementValue) {
    this.counterValue += incrementValue;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DpaStatistics that = (DpaStatistics) o;
    // Equality and hashCode include counterValue, so incrementing an instance changes its hash,
    // and one held in a hash set or used as a map key stops being found.
    return databaseId == that.databaseId && counterValue == that.counterValue
        && Objects.equals(categories, that.categories);
  }

  @Override
  public int hashCode() {
    return Objects.hash(databaseId, categories, counterValue);
  }

  @Override
  public String toString() {
    return "DpaStatistics{" +
        "databaseId=" + databaseId +
        ", categories=" + categories +
        ", counterValue=" + counterValue +
        '}';
  }
}
