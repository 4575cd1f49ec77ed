package com.zaltadex.iwc.data.indexanalysis.domain;

/**
 * The index a plan step reads, with the table it belongs to. Any of the names may be null when
 * the step reads no index.
 */
public class IndexObject {

  private final String databaseName;
  private final String schemaName;
  private final String indexName;
  private final String tableName;

  /**
   * Values are kept as given, nulls included, and cannot change afterwards.
   */
  public IndexObject(String databaseName, String schemaName, String indexName, String tableName) {
    this.databaseName = databaseName;
    this.schemaName = schemaName;
    this.indexName = indexName;
    this.tableName = tableName;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public String getSchemaName() {
    return schemaName;
  }

  public String getIndexName() {
    return indexName;
  }

  public String getTableName() {
    return tableName;
  }

  @Override
  public String toString() {
    // A null name prints as 'null', the same as the text "null".
    return "IndexObject{databaseName='" + databaseName + "', schemaName='" + schemaName + "', indexName='" + indexName
        + "', tableName='" + tableName + "'}";
  }
}
