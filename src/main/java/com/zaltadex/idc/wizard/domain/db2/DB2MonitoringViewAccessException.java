/*
 * Checked exception that wraps the failure raised when the current user cannot read required Db2
 * views, keeping that failure as its cause.
 */
package com.zaltadex.idc.wizard.domain.db2;

public class DB2MonitoringViewAccessException extends Exception{

	/**
	 * Exception while accessing Db2 monitoring system tables.
	 * 
	 */
	private static final long serialVersionUID = 4946291426582969179L;
	
	public DB2MonitoringViewAccessException(Throwable t) {
		super("Required views in Db2 database could not be accessed by current user", t);
	}
}
