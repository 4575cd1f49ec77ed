package com.telletix.dpa.service;

public interface SqlRepositoryTranslator {
  /**
   * Builds a query limited to maxQuerySqlRecords from the given timeframe subquery.
   */
  String createTopNFilterQuery(String customTimeframeSubquery, int maxQuerySqlRecords);
}
