/*
 * One drive's id and name together with the files recorded for it, in the order they were added.
 */
package com.zaltadex.iwc.iostats.domain;

import java.util.ArrayList;
import java.util.List;

public class IOCurrentDrive {
	private Long driveId;
	private String driveName;
	private List<IOCurrentFile> currentFiles = new ArrayList<IOCurrentFile>();
	
	public IOCurrentDrive(Long driveId, String driveName){
		this.driveId = driveId;
		this.driveName = driveName;
	}
	
	/**
	 * @return the driveId
	 */
	public Long getDriveId() {
		return driveId;
	}

	/**
	 * @param driveId the driveId to set
	 */
	public void setDriveId(Long driveId) {
		this.driveId = driveId;
	}

	/**
	 * @return the driveName
	 */
	public String getDriveName() {
		return driveName;
	}

	/**
	 * @param driveName the driveName to set
	 */
	public void setDriveName(String driveName) {
		this.driveName = driveName;
	}
	
	/**
	 * Returns the live list rather than a copy; IOCurrentData checks its size to cap files per
	 * drive, and anything added through it directly bypasses that cap.
	 */
	public List<IOCurrentFile> getFiles() {
		return currentFiles;
	}
	
	public void add(IOCurrentFile iofile) {
		currentFiles.add(iofile);
	}

	@Override
	public String toString() {
		return "IOCurrentDrive [driveId=" + driveId + ", driveName="
				+ driveName + ", currentFiles=" + currentFiles.size() + "]";
	}
	
}
