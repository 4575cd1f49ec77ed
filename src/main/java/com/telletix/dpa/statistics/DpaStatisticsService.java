/*
 * Contract for counting and reading statistics keyed by category names, optionally scoped to a
 * database id, with overloads that increment by an explicit amount.
 */
package com.telletix.dpa.statistics;

import com.telletix.dpa.statistics.domain.DpaStatistics;

import java.util.List;

public interface DpaStatisticsService {

  void incrementDpaStatistics(final int databaseId, String... categories);
  void incrementDpaStatisticsWith(final int incrementValue, final int databaseId, String... categories);

  void incrementDpaStatistics(String... categories);
  void incrementDpaStatisticsWith(final int incrementValue, String... categories);

  int getDpaStatistics(final int databaseId, String... categories);
  int getDpaStatistics(String... categories);

  List<DpaStatistics> getAllDpaStatistics();
}
