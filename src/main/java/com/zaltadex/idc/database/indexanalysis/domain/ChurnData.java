/*
 * Holds insert, update and delete counts for one database object, optionally narrowed to a
 * partition and subpartition, on top of the name and row count kept by ObjectData. All values are
 * set once in the constructor and read through getters, and the only added state is a timestamp
 * taken when the object is built.
 */
package com.zaltadex.idc.database.indexanalysis.domain;

import java.sql.Timestamp;

/**
 * Represents insert/update/delete counts for a database object often 
 * referred to as index churn
 *
 */
public class ChurnData extends ObjectData {
	private long fqId;
	private long insertCount;
	private long updateCount;
	private long deleteCount;
	private String partitionName;
	private String subPartitionName;
	private Timestamp timestamp;

	public ChurnData(long fqId, ObjectName objectName, String partitionName,
			String subPartitionName, long rowCount, long insertCount, 
			long updateCount, long deleteCount) {
		// Size is always passed as 0, and ObjectData has no setter for it, so getSize on churn
		// data returns 0.
		super(objectName, rowCount, 0);

		this.fqId = fqId;
		this.insertCount = insertCount;
		this.updateCount = updateCount;
		this.deleteCount = deleteCount;
		this.partitionName = partitionName;
		this.subPartitionName = subPartitionName;
		// Records the JVM clock at the moment of construction, not a time supplied by the caller.
		this.timestamp = new Timestamp(System.currentTimeMillis());
	}

	public long getFqId() {
		return fqId;
	}

	public long getInsertCount() {
		return insertCount;
	}

	public long getUpdateCount() {
		return updateCount;
	}

	public long getDeleteCount() {
		return deleteCount;
	}
	
	public String getPartitionName() {
		return partitionName;
	}

	public String getSubPartitionName() {
		return subPartitionName;
	}
	
	public Timestamp getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [fqId=" + fqId + ", insertCount="
				+ insertCount + ", updateCount=" + updateCount
				+ ", deleteCount=" + deleteCount + ", partitionName="
				+ partitionName + ", subPartitionName=" + subPartitionName
				+ ", timestamp=" + timestamp + "] " + super.toString();
	}
	
}
