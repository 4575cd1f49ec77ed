/*
 * Carries per-request options to the real-time DAO: whether internal and inactive sessions are
 * shown, and the MySQL or MariaDB performance schema state. Both flags default to false.
 */
package com.zaltadex.iwc.core;

import com.telletix.dpa.database.mysql.validation.PerformanceSchemaState;

public class RealTimeSessionProperties {
	
	private boolean internalSessions;
	private boolean inactiveSessions;
	/**
	 * Null unless set; the service sets it only for MySQL and MariaDB.
	 */
	private PerformanceSchemaState mySqlPerformanceSchemaState;
	
	public void setMySqlPerformanceSchemaState(PerformanceSchemaState performanceSchemaState) {
		this.mySqlPerformanceSchemaState = performanceSchemaState;
	}
	
	public PerformanceSchemaState getMySqlPerformanceSchemaState() {
		return mySqlPerformanceSchemaState;
	}
	
	public boolean showInternalSessions() {
		return internalSessions;
	}
	
	public void setShowInternalSessions(boolean showInternalSessions) {
		this.internalSessions = showInternalSessions;
	}
	
	public boolean showInactiveSessions() {
		return inactiveSessions;
	}
	
	public void setShowInactiveSessions(boolean showInactiveSessions) {
		this.inactiveSessions = showInactiveSessions;
	}

}
