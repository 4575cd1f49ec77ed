package com.zaltadex.iwc.iostats.exceptions;

/** 
 * A specific subclass of <code>StorageIOException</code> used when the file
 * specified by its ID cannot be found in the target monitored database.
 */
public class DatabaseFileNotFoundException extends StorageIOException {

	private static final long serialVersionUID = -1811636632372298201L;
	
	private String monitoredDatabaseName;
	private Long fileId;
	
	/**
	 * The message embeds both values as given, so a null name or ID shows up as "null" inside the
	 * brackets.
	 */
	public DatabaseFileNotFoundException(String monitoredDatabaseName, Long fileId) {
		super("A file with internal ID [" + fileId + "] was not found in the monitored database instance [" + monitoredDatabaseName + "]");

		this.monitoredDatabaseName = monitoredDatabaseName;
		this.fileId = fileId;
	}

	/**
	 * Both getters return the values passed to the constructor, letting callers react without
	 * parsing the message.
	 */
	public String getMonitoredDatabaseName() {
		return this.monitoredDatabaseName;
	}
	
	public Long getFileId() {
		return this.fileId;
	}
	
}
