/*
 * Result for one database found on a remote repository, holding its summary, a lazily built
 * version and two integer sort values. The score sort value is computed once in the constructor
 * from the summary and the alerts compatibility flag; the version sort value starts at zero until
 * set from outside. The tooltip getters map each summary status to a fixed sentence through
 * getAlarmTooltip. Apart from the availability check, the getters dereference the summary, so it
 * must be non-null.
 */
package com.zaltadex.central;

import com.zaltadex.central.util.DatabaseDetailScore;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.domain.DatabaseVersionFormatter;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.webservice.model.DatabaseSummary;

public class RemoteResultsSearch extends RemoteResults {
	
	private DatabaseSummary databaseSummary;
	private DatabaseVersion databaseVersion;
	private int databaseVersionSort = 0;
	private int databaseScoreSort = 0;
	
	public RemoteResultsSearch(RemoteRepository rRepo, boolean success, DatabaseSummary databaseSummary, boolean alertsCompatibility) {
		super(rRepo, success);
		this.databaseSummary = databaseSummary;
		// Set before the score is computed because getTotalScore receives the same flag.
		this.alertsCompatibility = alertsCompatibility;
		this.databaseScoreSort = DatabaseDetailScore.getTotalScore(databaseSummary, alertsCompatibility);
	}

	/**
	 * @return the databaseSummary
	 */
	public DatabaseSummary getDatabaseSummary() {
		return databaseSummary;
	}
	
	/**
	 * Built once from the summary's type string and version and then cached, so later summary
	 * changes are not reflected.
	 */
	public DatabaseVersion getDatabaseVersion() {
		if (databaseVersion == null) {
			DatabaseType dbType = DatabaseType.fromString(this.databaseSummary.getDatabaseType());
			String dbVersion = this.databaseSummary.getDatabaseTypeVersion();
			databaseVersion = new DatabaseVersion(dbType, dbVersion);
		}
		return databaseVersion; 
	}
	
	/**
	 * Prefers the summary's own display string and only formats from the version when that is
	 * null.
	 */
	public String getTypeDisplayString() {
		String dbType = this.databaseSummary.getDatabaseDisplayString();
		if (dbType == null) {
			dbType = DatabaseVersionFormatter.getFormattedVersionStringLegacy( getDatabaseVersion(), null );
		}
		return dbType;
	}	
	
	public String getDatabaseTypeAndVersionAsString() {
		DatabaseType dbType = DatabaseType.fromString(this.databaseSummary.getDatabaseType());
		// A type string that fromString does not map gives null, and the result is then an empty
		// string.
		if (dbType != null) {
			return (dbType.getString() + " " + DatabaseVersionFormatter.cleanUpZeros(getDatabaseVersionAsString()));
		}
		return "";
	}
	
	public String getDatabaseVersionAsString() {
		DatabaseVersion dbVersion = getDatabaseVersion();
		if (dbVersion != null) {
			return dbVersion.getVersionString();
		}
		return "";
	}
	
	public boolean isTuningAdviceAvailable() {
		return (this.databaseSummary != null
				&& this.databaseSummary.getRawTuningAdvice() != null);
	}

	/**
	 * Falls back to query advice when raw tuning advice is missing, but labels the text as tuning
	 * either way.
	 */
	public String getTuningAdviceTooltip() {
		return getAlarmTooltip((isTuningAdviceAvailable()) ? this.databaseSummary.getTuningAdvice() : this.databaseSummary.getQueryAdvice(), "Tuning", "tuning");
	}
	
	public String getCpuTooltip() {
		return getAlarmTooltip(this.databaseSummary.getCpu(), "CPU", "CPU");
	}
	
	public String getMemoryTooltip() {
		return getAlarmTooltip(this.databaseSummary.getMemory(), "Memory", "memory");
	}
	
	public String getDiskTooltip() {
		return getAlarmTooltip(this.databaseSummary.getDisk(), "Disk", "disk");
	}
	
	public String getSessionTooltip() {
		return getAlarmTooltip(this.databaseSummary.getSessions(), "Session", "session");
	}
	
	public String getAlertTooltip() {
		// Any alert level other than the five listed ones falls to the no-active-alerts message.
		switch (this.databaseSummary.getAlerts()) {
		case BROKEN: 			
			return ("Broken Alert issue(s) detected");
		case HIGH: 				
			return ("High Alert issue(s) detected");
		case MEDIUM: 			
			return ("Medium Alert issue(s) detected");
		case LOW: 				
			return ("Low Alert issue(s) detected");
		case INFO: 				
			return ("Info Alert issue(s) detected");			
		default: 				
			return ("No active unacknowledged alerts detected");			
		}
	}

	public String getNetworkTooltip() {
		return getAlarmTooltip(this.databaseSummary.getNetwork(), "Network", "network");
	}
	
	/**
	 * The capitalized label is used only for warnings and the lower-case one for every other case;
	 * for example CPU WARNING gives CPU Warning(s) detected and memory CRITICAL gives Critical
	 * memory issue(s) detected. Any status other than the four tested, including null, is reported
	 * as the monitor being down.
	 */
	private String getAlarmTooltip(DatabaseSummary.Status status, String Property, String queryProperty) {
		if (DatabaseSummary.Status.NORMAL == status) {
			return ("No " + queryProperty + " issues detected");
		} else if (DatabaseSummary.Status.WARNING == status) {
			return (Property + " Warning(s) detected");
		} else if (DatabaseSummary.Status.CRITICAL == status) {
			return ("Critical " + queryProperty + " issue(s) detected");
		} else if (DatabaseSummary.Status.NONE == status) {
			return ("No " + queryProperty + " data available");
		} else {
			return ("Monitor is down, cannot detect " + queryProperty + " issues");
		}
	}
	
	public int getDatabaseVersionSortValue() {
		return this.databaseVersionSort;
	}
	
	public void setDatabaseVersionSortValue(int sort) {
		this.databaseVersionSort = sort;
	}

	/**
	 * @return the databaseScoreSort
	 */
	public int getDatabaseScoreSortValue() {
		return databaseScoreSort;
	}

	/**
	 * @param sort the databaseScoreSort to set
	 */
	public void setDatabaseScoreSortValue(int sort) {
		this.databaseScoreSort = sort;
	}
}
