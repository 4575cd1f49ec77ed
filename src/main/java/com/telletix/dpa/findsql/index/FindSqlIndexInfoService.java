package com.telletix.dpa.findsql.index;

/**
 * A service for exposing of low level index info details.
 */
public interface FindSqlIndexInfoService {

  /**
   * Both the text and the dimension index folders must exist and be readable.
   */
  boolean isIndexReady(int databaseId);
  boolean isCustomIndexLocationDefined();
  int getIndexDirectorySize();
  /**
   * The size is in whole MB; roundUp rounds any remainder up instead of truncating.
   */
  int getIndexDirectorySize(int databaseId, boolean roundUp);

}
