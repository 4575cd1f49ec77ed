/*
 * Holds a database id, group id, health status and persist date, all set once in the constructor,
 * and adds a health description that tolerates a missing status.
 */
package com.zaltadex.idc.database.ag.domain;

import com.zaltadex.iwc.ag.AgHealthStatus;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

public class AgPrimaryLink {

	private int databaseId;
	
	private String groupId;
	
	private AgHealthStatus agStatus; 

	private Date persistDate;
	
	public AgPrimaryLink(int databaseId, String groupId, AgHealthStatus agStatus, Date persistDate) {
		super();
		this.databaseId = databaseId;
		this.groupId = groupId;
		this.agStatus = agStatus;
		this.persistDate = persistDate;
	}

	public int getDatabaseId() {
		return databaseId;
	}
	
	public String getGroupId() {
		return groupId;
	}
	
	public AgHealthStatus getAgStatus() {
		return agStatus;
	}
	
	/**
	 * Returns null rather than text when no status is set.
	 */
	public String getAgStatusDescription() {
		if (agStatus == null) {
			return null; 
		}
		return agStatus.getDisplayValue(); 
	}
	
	/**
	 * Kept out of JSON output, although toString still prints it.
	 */
	@JsonIgnore
	public Date getPersistDate() {
		return persistDate;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [databaseId=" + databaseId + ", groupId=" + groupId + ", agStatus=" + agStatus + ", persistDate=" + persistDate + "]";
	}	
}
