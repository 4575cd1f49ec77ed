/*
 * Builds top-N drive and instance lists from the file ids passed to addFile, capped at maxFiles
 * each, and always includes the context file. Ranks follow call order, so callers must pass files
 * from highest to lowest. Once both lists are full, getListsComplete returns true and addFile
 * ignores further input.
 */
package com.zaltadex.iwc.iostats.dao;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TopFileCollection {

	private Long contextFileId;
	private int maxFiles;

	// This flag is used to determine when we can stop adding to the lists
	private boolean maxFilesMet = false;

	private int driveFileCount, instanceFileCount;

	Map<Long, TopFile> fileMap = new HashMap<>();

	TopFileCollection(int maxFiles, Long contextFileId) {
		this.driveFileCount = this.instanceFileCount = 0;
		this.maxFiles = maxFiles;
		this.contextFileId = contextFileId;
		// The context file is present from the start with no ranks, so it is in the results even
		// if it never ranks. Adding it later replaces this entry.
		this.fileMap.put(contextFileId, new TopFile(contextFileId, true));
	}

	/**
	 * With maxFiles 2: addFile(5,true) gets instance rank 1 and drive rank 1, and addFile(8,false)
	 * gets instance rank 2. addFile(9,false) is then dropped. addFile(3,true) gets drive rank 2
	 * and no instance rank, which fills both lists. A repeated fileId replaces its earlier entry
	 * but still uses up ranks.
	 */
	void addFile(Long fileId, boolean isDriveStat) {
		if (maxFilesMet) {
			return;
		}
		if (!isDriveStat && instanceFileCount >= maxFiles) {
			return;
		}
		// First create a new top-N (rank) object for this file
		TopFile topFile = new TopFile(fileId, fileId.equals(contextFileId));
		if (instanceFileCount < maxFiles) {
			instanceFileCount++;
			topFile.setInstanceRank(instanceFileCount);
		}
		if (isDriveStat && driveFileCount < maxFiles) {
			driveFileCount++;
			topFile.setDriveRank(driveFileCount);
		}
		// Add this file
		fileMap.put(fileId, topFile);
		maxFilesMet = maxFilesMet || (driveFileCount >= maxFiles && instanceFileCount >= maxFiles);
	}

	public Map<Long, TopFile> getFileMap() {
		return fileMap;
	}

	public Collection<Long> getFileIds() {
		return fileMap.keySet();
	}

	public Collection<TopFile> getTopFiles() {
		return fileMap.values();
	}

	boolean getListsComplete() {
		return maxFilesMet;
	}

}
