/*
 * Base holder for a database object's row count and size, named by an ObjectName that is either
 * passed in or built from four string parts. Only the row count can change after construction,
 * through setRowCount.
 */
package com.zaltadex.idc.database.indexanalysis.domain;

/**
 * Represents generic Object Data for database objects
 *
 */
public class ObjectData {
	private ObjectName objectName;
	private long rowCount;
	private long size;
	
	public ObjectData(ObjectName objectName, long rowCount, long size) {
		super();
		this.objectName = objectName;
		this.rowCount = rowCount;
		this.size = size;
	}

	public ObjectData(String databaseName, String schemaName, String tableName, 
			String indexName, long rowCount, long size) {
		// A null index name makes the resulting ObjectName report itself as a table.
		this(new ObjectName(databaseName, schemaName, tableName, indexName), rowCount, size);
	}

	public ObjectName getObjectName() {
		return objectName;
	}
	
	public void setRowCount(long rowCount) {
		this.rowCount = rowCount;
	}
	
	public long getRowCount() {
		return rowCount;
	}
	
	public long getSize() {
		return size;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() +
				" [objectName=" + objectName + ", rowCount=" + rowCount
				+ ", size=" + size + "]";
	}
}
