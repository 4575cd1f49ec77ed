/*
 * Groups the AG summary rows reached through one listener with the cluster and listener names, an
 * overall health status, a database name and status, and the time of the last refresh. The
 * constructor sets every field once; only the database status can be replaced later. The rows list
 * is kept as the same reference the caller passed in.
 */
package com.zaltadex.idc.database.ag.domain;

import com.zaltadex.idc.database.domain.DatabaseStatus;
import com.zaltadex.iwc.ag.AgHealthStatus;

import java.util.List;

public class AgSummaryStatus {

	private final String listenerName;
	private final String clusterName;
	private final String agNameOnListener;
	private final AgHealthStatus agHealthStatus;
	private final List<AgSummaryDetail> agSummaryDetails;
	private final Long refreshTime;
	private final String dbName;
	private DatabaseStatus dbStatus;

	public AgSummaryStatus(String listenerName, String clusterName, String agNameOnListener,
			AgHealthStatus agHealthStatus, List<AgSummaryDetail> agSummaryDetails, Long refreshTime, String dbName,
			DatabaseStatus dbStatus) {
		super();
		this.listenerName = listenerName;
		this.clusterName = clusterName;
		this.agNameOnListener = agNameOnListener;
		this.agHealthStatus = agHealthStatus;
		this.agSummaryDetails = agSummaryDetails;
		this.refreshTime = refreshTime;
		this.dbName = dbName;
		this.dbStatus = dbStatus;
	}

	public String getListenerName() {
		return listenerName;
	}

	public String getClusterName() {
		return clusterName;
	}

	public String getAgNameOnListener() {
		return agNameOnListener;
	}

	public AgHealthStatus getAgHealthStatus() {
		return agHealthStatus;
	}

	public List<AgSummaryDetail> getAgSummaryDetails() {
		return agSummaryDetails;
	}

	public Long getRefreshTime() {
		return refreshTime;
	}

	/**
	 * Treats refreshTime as epoch milliseconds, matching System.currentTimeMillis. Integer
	 * division truncates, so a refresh 2,500 ms ago reads as 2 seconds. Returns null when no
	 * refresh time was given.
	 */
	public Long getSecondsSinceRefreshed() {
	    if(refreshTime != null) {
	        return (System.currentTimeMillis() - refreshTime)/1000;
	    }
	    
	    return null;
    }
	
	public String getDatabaseName() {
		return dbName;
	}

	public DatabaseStatus getDatabaseStatus() {
		return dbStatus;
	}

	public void setDatabaseStatus(DatabaseStatus dbStatus) {
		this.dbStatus = dbStatus;
	}

}
