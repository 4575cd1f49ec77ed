/*
 * Records the status of the permanent and temporary tablespaces after a tablespace test, together
 * with the free space the permanent one requires.
 */
package com.zaltadex.idc.wizard.domain;

import com.zaltadex.idc.wizard.domain.oracle.TablespaceStatus;

/**
 * Contains results of a tablespace test
 */
public class TablespaceTestResult {
	/**
	 * The getter returns this constant unchanged; no caller can alter the recommended value.
	 */
	public static final int RECOMMENDED_FREE_SPACE_FOR_DATA = 500;
	
	private TablespaceStatus permanentTablespaceStatus;
	private TablespaceStatus temporaryTablespaceStatus;

	/**
	 * This is exposed through the megabyte-named accessors and stays 0 until set.
	 */
	private long requiredFreeSpaceInPermanent ;
	
	public void setPermanentTablespaceStatus(TablespaceStatus tablespaceStatus) {
		this.permanentTablespaceStatus = tablespaceStatus;
	}
	public TablespaceStatus getPermanentTablespaceStatus() {
		return permanentTablespaceStatus;
	}
	public void setTemporaryTablespaceStatus(TablespaceStatus tablespaceStatus) {
		this.temporaryTablespaceStatus = tablespaceStatus;
	}
	public TablespaceStatus getTemporaryTablespaceStatus() {
		return temporaryTablespaceStatus;
	}
	/**
	 * Both statuses must be VALID; if either was never set, it is null and the result is false.
	 */
	public boolean getTablespacesValid() {
		return permanentTablespaceStatus == TablespaceStatus.VALID && temporaryTablespaceStatus == TablespaceStatus.VALID;
	}
	
	public void setRequiredFreeSpaceInMegabytes( long freeSpace) {
		requiredFreeSpaceInPermanent  = freeSpace;
	}
	public long getRequiredFreeSpaceInMegabytes() {
		return requiredFreeSpaceInPermanent;
	}
	public long getRecommendedFreeSpaceForData() {
		return RECOMMENDED_FREE_SPACE_FOR_DATA;
	}

}
