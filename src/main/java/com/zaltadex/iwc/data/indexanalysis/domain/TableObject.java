/*
 * Immutable reference to a table by numeric id plus database, schema and table name, with value
 * equality over all four. Its getters drop the "Name" suffix of the fields, and toString quotes
 * each name.
 */
package com.zaltadex.iwc.data.indexanalysis.domain;

import java.util.Objects;

public class TableObject {

  private final long fqId;
  private final String databaseName;
  private final String schemaName;
  private final String tableName;

  public TableObject(long fqId, String databaseName, String schemaName, String tableName) {
    this.fqId = fqId;
    this.databaseName = databaseName;
    this.schemaName = schemaName;
    this.tableName = tableName;
  }

  public long getFqId() {
    return fqId;
  }

  public String getDatabase() {
    return databaseName;
  }

  public String getSchema() {
    return schemaName;
  }

  public String getTable() {
    return tableName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    TableObject tableObject = (TableObject) o;
    // The id alone is not enough: two objects with the same fqId but different names are not
    // equal.
    return fqId == tableObject.fqId &&
           Objects.equals(databaseName, tableObject.databaseName) &&
           Objects.equals(schemaName, tableObject.schemaName) &&
           Objects.equals(tableName, tableObject.tableName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fqId, databaseName, schemaName, tableName);
  }

  @Override
  public String toString() {
    // A null name prints as 'null' in quotes, so the quotes do not show whether a value is absent.
    return getClass().getSimpleName() + " [fqId=" + fqId
                        + ", databaseName=" + "'" + databaseName + "'"
                        + ", schemaName=" + "'" + schemaName + "'"
                        + ", tableName=" + "'" + tableName + "'"
               + "]";
  }

}
