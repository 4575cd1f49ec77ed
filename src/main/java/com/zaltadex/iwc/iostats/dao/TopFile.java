/*
 * Records one file's place in the top-N lists that TopFileCollection builds: its id, whether it is
 * the context file, and its rank on its drive and within the instance. Each rank is null when the
 * file did not make that list.
 */
package com.zaltadex.iwc.iostats.dao;

public class TopFile {

	private Long id;
	private boolean contextFile = false;
	private Integer driveRank, instanceRank;

	TopFile(Long id, boolean contextFile) {
		this.id = id;
		this.contextFile = contextFile;
	}

	public boolean isContextFile() {
		return contextFile;
	}

	public Long getId() {
		return id;
	}

	/**
	 * Ranks are assigned from counters starting at 1, so any non-null rank marks membership in the
	 * drive list.
	 */
	public boolean isTopFileOnDrive() {
		return driveRank != null;
	}

	public Integer getDriveRank() {
		return driveRank;
	}

	public boolean isTopFileInInstance() {
		return instanceRank != null;
	}

	public Integer getInstanceRank() {
		return instanceRank;
	}

	public void setDriveRank(Integer driveRank) {
		this.driveRank = driveRank;
	}

	public void setInstanceRank(Integer instanceRank) {
		this.instanceRank = instanceRank;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("TopFile [");
		sb.append("id=").append(id).append(",");
		sb.append("contextFile=").append(contextFile).append(",");
		sb.append("driveRank=").append(driveRank).append(",");
		sb.append("instanceRank=").append(instanceRank);
		sb.append("]");
		return sb.toString();
	}
}
