package com.telletix.dpa.service;

public interface SqlRepositoryTranslator {
  /**
   * Builds a query limited to topN rows from the given SQL.
   */
  String createTopNFilterQuery(String sql, int topN);
}
