package com.zaltadex.idc.wizard.domain;

import com.zaltadex.idc.util.Utils;

/**
 * Outcome of a trial database creation. Only the file-exists constructor sets the two existence
 * flags, so both stay false for every other status.
 */
public class DatabaseCreationTestResult {

	private DatabaseCreationStatus status;
	/**
	 * Set only by the two exception constructors; null for every other result.
	 */
	private Throwable failureException;
	private String databaseName;
	private String dataFilePath;
	private String logFilePath;
	private boolean dataFileExists = false;
	private boolean logFileExists = false;
	
	/**
	 * This constructor is used for test results where the data file or the log file already exists.
	 * 
	 * @param databaseName
	 * @param dataFilePath
	 * @param logFilePath
	 * @param dataFileExists
	 * @param logFileExists
	 */
	public DatabaseCreationTestResult(String databaseName, String dataFilePath, String logFilePath, boolean dataFileExists, boolean logFileExists) {
		// The status is FILE_ALREADY_EXISTS; the flags record which of the files exist.
		this(DatabaseCreationStatus.FILE_ALREADY_EXISTS, databaseName, dataFilePath, logFilePath);
		this.dataFileExists = dataFileExists;
		this.logFileExists = logFileExists;
	}
	
	/**
	 * This constructor will be used for those test results that do not result in exception. The status
	 * of this instances can be inspected to determine if this test result can be used by caller
	 * for creating actual db.
	 * 
	 * @param status
	 * @param databaseName
	 * @param dataFilePath
	 * @param logFilePath
	 */
	public DatabaseCreationTestResult(DatabaseCreationStatus status, String databaseName, String dataFilePath, String logFilePath) {
		this.status = status;
		this.databaseName = databaseName;
		this.dataFilePath = dataFilePath;
		this.logFilePath = logFilePath;
	}
	
	// Used when no file paths are known; both paths are left empty.
	public DatabaseCreationTestResult(DatabaseCreationStatus status, String databaseName) {
		this.status = status;
		this.databaseName = databaseName;
		// Paths are empty strings rather than null, so callers can read them without a null check.
		this.dataFilePath = new String();
		this.logFilePath = new String();
	}
	
	/**
	 * Failure result with known paths; status is always FAILED_WITH_EXCEPTION.
	 */
	public DatabaseCreationTestResult(String databaseName, String dataFilePath, String logFilePath, Throwable exception) {
		this(DatabaseCreationStatus.FAILED_WITH_EXCEPTION, databaseName, dataFilePath, logFilePath);		
		// Store the underlying SQL exception, if any, rather than its wrapper
		this.failureException = Utils.getSQLExceptionIfExists(exception);		
	}
	
	/**
	 * Failure result before any paths are known; both paths are empty strings.
	 */
	public DatabaseCreationTestResult(String databaseName, Throwable exception) {
		this(DatabaseCreationStatus.FAILED_WITH_EXCEPTION, databaseName);
		// Store the underlying SQL exception, if any, rather than its wrapper
		this.failureException = Utils.getSQLExceptionIfExists(exception);		
	}

	public DatabaseCreationStatus getStatus() {
		return status;
	}

	public Throwable getFailureException() {
		return failureException;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getDataFilePath() {
		return dataFilePath;
	}

	public String getLogFilePath() {
		return logFilePath;
	}
	
	public boolean getDataFileExists() {
		return dataFileExists;
	}
	
	public boolean getLogFileExists() {
		return logFileExists;
	}
}
