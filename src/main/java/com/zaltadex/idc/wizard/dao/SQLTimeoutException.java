package com.zaltadex.idc.wizard.dao;

/**
 * Special purpose exception thrown when an executing SQL statement times out
 *
 */
public class SQLTimeoutException extends RuntimeException {
	private static final long serialVersionUID = -8528505162204943350L;
	
	String sql;
	long timeoutInSeconds;
	
	/**
	 * Creates a new instance configured with the specified SQL string and timeout duration 
	 * @param sql SQL statement causing the exception to be thrown
	 * @param timeoutInSeconds query timeout
	 */
	public SQLTimeoutException(String sql, long timeoutInSeconds, Throwable e) {
		// The message holds the full SQL text; for 30 seconds it reads "SQL statement timed out
		// after 30 seconds: " then the statement.
		super("SQL statement timed out after " + timeoutInSeconds  + " seconds: " + sql, e);
		this.sql = sql;
		this.timeoutInSeconds = timeoutInSeconds;
	}
	
	/**
	 * Creates a new instance configured with the specified SQL string and timeout duration 
	 * @param sql SQL statement causing the exception to be thrown
	 * @param timeoutInSeconds query timeout
	 */
	public SQLTimeoutException(String sql, long timeoutInSeconds) {
		// The cause is null here, so getCause gives nothing for this form.
		this(sql, timeoutInSeconds, null);
	}

	/**
	 * SQL statement causing the exception to be thrown
	 * @return value of sql for this exception
	 */
	public String getSql() {
		return sql;
	}
	
	/**
	 * Query timeout in seconds 
	 * @return value of at the time the exception was thrown
	 */
	public long getTimeoutInSeconds() {
		return timeoutInSeconds;
	}
}
