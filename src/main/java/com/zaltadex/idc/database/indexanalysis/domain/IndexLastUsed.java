/*
 * Holds usage information for one index, filled by one of two constructor families: owner and
 * object name with a last-seen value, or database name with numeric object and index ids plus
 * milliseconds since the last use. Fields belonging to the other family keep their Java defaults
 * of null or 0. Values are fixed after construction and only read through getters.
 */
package com.zaltadex.idc.database.indexanalysis.domain;

/**
 * Index usage stats
 * 
 *
 */
public class IndexLastUsed {
	private String objectOwner;
	private String objectName;
	private String databaseName;
	private int objectId;
	private int indexId;
	private boolean usedSinceStartup; 
	private long millisSinceLastUsed;
	private long indexLastSeen;
	
	public IndexLastUsed(String objectOwner, String objectName) {
		// Without usage data, the last-seen value is -1 and usedSinceStartup is false.
		this(objectOwner, objectName, -1, false);
	}
	
	public IndexLastUsed(String objectOwner, String objectName, long indexLastSeen, 
			boolean usedSinceStartup) {
		super();
		this.objectOwner = objectOwner;
		this.objectName = objectName;
		this.indexLastSeen = indexLastSeen;
		this.usedSinceStartup = usedSinceStartup;
	}

	public IndexLastUsed(String databaseName, int objectId, int indexId) {
		// The id-based form uses the same defaults: millisSinceLastUsed is -1 and usedSinceStartup
		// is false.
		this(databaseName, objectId, indexId, -1, false);
	}
	
	public IndexLastUsed(String databaseName, int objectId, int indexId, 
			long millisSinceLastUsed, boolean usedSinceStartup) {
		super();
		this.databaseName = databaseName;
		this.objectId = objectId;
		this.indexId = indexId;
		this.usedSinceStartup = usedSinceStartup;
		this.millisSinceLastUsed = millisSinceLastUsed;
	}
	
	public String getObjectOwner() {
		return objectOwner;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public int getObjectId() {
		return objectId;
	}

	public int getIndexId() {
		return indexId;
	}

	public boolean getUsedSinceStartup() {
		return usedSinceStartup;
	}

	public long getMillisSinceLastUsed() {
		return millisSinceLastUsed;
	}

	public long getIndexLastSeen() {
		return indexLastSeen;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() +
				" [objectOwner=" + objectOwner + ", objectName=" + objectName
				+ ", databaseName=" + databaseName + ", objectId=" + objectId
				+ ", indexId=" + indexId + ", indexLastSeen=" + indexLastSeen
				+ ", millisSinceLastUsed=" + millisSinceLastUsed
				+ ", usedSinceStartup=" + usedSinceStartup + "]";
	}	
}
