package com.zaltadex.iwc.webservice.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Database summaries returned by a search or attached to a repository summary.
 */
@XmlRootElement( name = "DatabaseSummaries" )
public class DatabaseSummaries implements Serializable {

	private static final long serialVersionUID = 2903460263373735791L;

	/**
	 * True when the sender reports alert statuses in the form this version understands.
	 */
	private boolean alertsCompatibility;

	/**
	 * Starts empty so addDatabaseSummary works on a fresh object; after setDatabaseSummaries(null)
	 * it throws NullPointerException.
	 */
	private List<DatabaseSummary> databaseSummaries = new ArrayList<DatabaseSummary>();

	public void addDatabaseSummary(DatabaseSummary databaseSummary) {
		databaseSummaries.add(databaseSummary);
	}

	/**
	 * Each entry is written as its own "databaseSummary" element rather than under the field name.
	 */
	@XmlElement( name = "databaseSummary" )
	public List<DatabaseSummary> getDatabaseSummaries() {
		return databaseSummaries;
	}

	public void setDatabaseSummaries(List<DatabaseSummary> databaseSummaries) {
		this.databaseSummaries = databaseSummaries;
	}

	/**
	 * Reads false unless the sender sets it, including bodies that leave the flag out.
	 */
	public boolean getAlertsCompatibility() {
		return alertsCompatibility;
	}

	public void setAlertsCompatibility(boolean alertsCompatibility) {
		this.alertsCompatibility = alertsCompatibility;
	}
}
