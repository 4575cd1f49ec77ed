/*
 * Collects current per-file I/O readings grouped by drive, keeping drives in the order their first
 * file arrived, and tracks the latest collection time seen.
 */
package com.zaltadex.iwc.iostats.domain;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class IOCurrentData {
	private Map<Long,IOCurrentDrive> dataMap = new LinkedHashMap<Long,IOCurrentDrive>();
	private Timestamp maxDate;
	
	public void addIoCurrentFile(IOCurrentFile file) {
		IOCurrentDrive drive = dataMap.get(file.getDriveId());
		
		if (drive == null) {
			// At most 15 drives are kept: a file for a sixteenth new drive is silently dropped,
			// while files for drives already held still go through.
			if (dataMap.size() == 15) {
				return;
			}
			
			drive = new IOCurrentDrive(file.getDriveId(), file.getDriveName());
			dataMap.put(file.getDriveId(), drive);
		}
		
		// Assume it is already ordered by some criteria that would render this ok
		if (drive.getFiles().size() < 20) {
			// Each drive keeps at most 20 files, so only the first 20 added survive.
			drive.add(file);
		}
	}
	
	public Collection<IOCurrentDrive> getDrives() {
		return dataMap.values();
	}
	
	public boolean hasData() {
		return !dataMap.isEmpty();
	}
	
	public Timestamp getMaxDate() {
		return maxDate;
	}
	
	public void setMaxDate(Timestamp maxDate) {
		// Keeps only the latest time; once a date is held, a null argument throws
		// NullPointerException.
		if (this.maxDate == null || maxDate.getTime() > this.maxDate.getTime()) {
			this.maxDate = maxDate;
		}
	}
}
