/*
 * One timing row for a database, holding either a raw statistics event or a derived analysis event
 * built by StatsInfo.analyze. Raw numbers are hidden from JSON, while string getters format them
 * and return blanks for events where averages do not apply. An issue flag set by the analysis
 * becomes a StatsIssue whose label and link depend on the event. Two sort keys order the rows for
 * the analysis view and the full view.
 */
package com.zaltadex.iwc.diagnostics;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.text.DecimalFormat;

public class StatsTime {
	private static final String EMPTY = "";

	private DecimalFormat formatter = new DecimalFormat("#,##0");
	
	private TimingEvent event;
	private int dbId;
	private String dbName;
	private int totExecs;
	private int totalRows;
	private double totalTime;
	private double avgRows;
	private double avgTime;
	private boolean hasIssue;

	public StatsTime(TimingEvent event, int dbId, String dbName, int totExecs, int totalRows, double totalTime,
			double avgRows, double avgTime) {
		this.event = event;
		this.dbId = dbId;
		this.dbName = dbName;
		this.totExecs = totExecs;
		this.totalRows = totalRows;
		this.totalTime = totalTime;
		this.avgRows = avgRows;
		this.avgTime = avgTime;
	}

	public int getExecs() {
		return totExecs;
	}

	@JsonIgnore
	public double getTotalTime() {
		return totalTime;
	}

	@JsonIgnore
	public int getTotalRows() {
		return totalRows;
	}

	@JsonIgnore
	public boolean hasIssue() {
		return hasIssue;
	}

	@JsonIgnore
	public TimingEvent getEvent() {
		return event;
	}

	public String getActivity() {
		return event.getActivity();
	}

	public int getDbId() {
		return dbId;
	}

	public String getDbName() {
		return dbName;
	}
	
	@JsonIgnore
	public double getAvgRowsPerExec() {
		if (TimingEvent.SQLSTATS_PREPARE == event) {
			return 0;
		} else if (totExecs > 0) {
			return (double) totalRows / (double) totExecs;
		}
		return 0;
	}
	
	public String getAvgRowsPerExecStr() {
		if (showAvgRows()) {
			if (totExecs > 0) {
				return formatter.format(getAvgRowsPerExec());
			}
			return formatter.format(0);
		}
		return EMPTY;
	}


	@JsonIgnore
	public double getAvgTimePerExec() {
		if (totExecs > 0) {
			return totalTime / (double) totExecs;
		}
		return 0;
	}
	
	public String getAvgTimePerExecStr() {
		if (showAvgTimes()) {
			return getFormattedTime(Math.round(getAvgTimePerExec() * 1000.));
		}
		return EMPTY;
	}
	
	@JsonIgnore
	public double getAvgTime() {
		return avgTime;
	}
	
	public String getAvgTimeStr() {
		if (showAvgTimes()) {
			return getFormattedTime(Math.round(getAvgTime() * 1000.));
		}
		return EMPTY;
	}
	
	@JsonIgnore
	public double getAvgRows() {
		if (TimingEvent.SQLSTATS_PREPARE == event) {
			return 0;
		}
		return avgRows;
	}
	
	public String getAvgRowsStr() {
		if (showAvgRows()) {
			return formatter.format(getAvgRows());
		}
		return EMPTY;
	}

	/**
	 * Returns null when no issue is set or the event has no case. TOTAL gives an empty label and a
	 * null link, whose display is "".
	 */
	public StatsIssue getIssue() {
		if (hasIssue) {
			switch(event) {
			case TOTAL: return new StatsIssue("", null);
			case QUERY: return new StatsIssue("Query Issue", "https://www.telletix.com/documentation/kbloader.aspx?kb=MT101644#query");
			case PREPARE_MINUS_PWAIT: return new StatsIssue("Truncate Issue", "https://www.telletix.com/documentation/kbloader.aspx?kb=MT101644#truncate");
			case INSERT_MINUS_PWAIT: return new StatsIssue("Insert Issue", "https://www.telletix.com/documentation/kbloader.aspx?kb=MT101644#insert");
			case ALL_PWAIT: return new StatsIssue("Permit Issue", "https://www.telletix.com/documentation/kbloader.aspx?kb=MT101644#permitWait");
			case DIFF_MINUS_PWAIT: return new StatsIssue("Diff Issue", "https://www.telletix.com/documentation/kbloader.aspx?kb=MT101644#diff");
			case INCOMPLETE_INSERT: 
				double avg = getAvgRows();
				// The average rows value is read as a fraction, so 0.125 formats as "12.5%".
				String asPerc = new DecimalFormat("##.#%").format(avg);
				return new StatsIssue("Failed to insert all stats rows "+asPerc+" of the time.", "https://www.telletix.com/documentation/kbloader.aspx?kb=MT101644#missing");
			default:
				break;
			}
		}
		return null;
	}
	
	public void setHasIssue(boolean b) {
		hasIssue = b;
	}
	
	/**
	 * In the analysis order, query comes first and total comes after the step rows, followed only
	 * by incomplete inserts. Other events sort last at 99.
	 */
	public int getAnalysisSort() {
		switch(event) {
		case TOTAL: return 6;
		case QUERY: return 1;
		case PREPARE_MINUS_PWAIT: return 2;
		case INSERT_MINUS_PWAIT: return 3;
		case ALL_PWAIT: return 5;
		case DIFF_MINUS_PWAIT: return 4;
		case INCOMPLETE_INSERT: return 7;
		default: return 99;
		}
	}

	/**
	 * Follows the raw event order, with each wait before its step and the total last.
	 */
	public int getAllSort() {
		switch(event) {
		case SQLSTATS_QUERY: return 1;
		case SQLSTATS_PREPARE_PWAIT: return 2;
		case SQLSTATS_PREPARE: return 3;
		case SQLSTATS_INSERT_PWAIT: return 4;
		case SQLSTATS_INSERT: return 5;
		case SQLSTATS_INSERT_LOOP: return 6;
		case SQLSTATS_DIFF_PWAIT: return 7;
		case SQLSTATS_DIFF: return 8;
		case SQLSTATS_INCOMPLETE_INSERT: return 9;
		case SQLSTATS_INCOMPLETE_INSERT_READ: return 10;
		case SQLSTATS_TOTAL: return 11;
		default: return 99;
		}
	}

	private boolean showAvgTimes() {
		switch(event) {
		case INCOMPLETE_INSERT:
		case SQLSTATS_INCOMPLETE_INSERT:
			return false;
		default:
			return true;
		}
	}

	private boolean showAvgRows() {
		switch(event) {
		case PREPARE_MINUS_PWAIT:
		case ALL_PWAIT:
		case INCOMPLETE_INSERT:
		case SQLSTATS_PREPARE_PWAIT:
		case SQLSTATS_PREPARE:
		case SQLSTATS_INSERT_PWAIT:
		case SQLSTATS_DIFF_PWAIT:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Hours are shown only from 3,600,000 ms upward. Passing zero as the start makes the
	 * difference equal to the duration itself.
	 */
	private String getFormattedTime(long millis) {
		boolean showHours = false;
		if (millis >= 3600000L) { // one hour or more
			showHours = true;
		}
		return DateTimeUtils.dateDifferenceInTime(0, millis, false, true, true, true, showHours, null);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName()+ " [activity='"+event.getActivity()+"', dbId="+dbId+", dbName='"+dbName+"', totExecs="+totExecs+", totalRows="+totalRows+", totalTime="+totalTime
				+", avgRows="+avgRows+", avgTime="+avgTime+", hasIssue="+hasIssue+"]";
	}
}
