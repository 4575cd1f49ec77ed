/*
 * Wraps one repository's summary and turns it into display counts and sort keys per category. Each
 * count adds the critical and warning figures, treating a missing summary or a missing figure as
 * zero. Each sort key comes from getSortString so that ordinary string sorting orders rows by
 * total, then critical, then warning. Wait time and tuning advice have fallbacks for summaries
 * that lack the split counts.
 */
package com.zaltadex.central;

import com.zaltadex.iwc.webservice.model.RepositorySummary;

import org.apache.commons.lang.StringUtils;

public class RemoteResultsRepository extends RemoteResults {
	/**
	 * May be null, which every getter below handles by yielding zero counts or an all-zero sort
	 * key.
	 */
	private final RepositorySummary repoSummary;
	
	public RemoteResultsRepository(RemoteRepository rRepo, boolean success, RepositorySummary repoSummary) {
		super(rRepo, success);
		this.repoSummary = repoSummary;
	}

	/**
	 * @return the repoSummary
	 */
	public RepositorySummary getRepositorySummary() {
		return repoSummary;
	}
	
	public int getDatabaseCount() {
		int rc = 0;
		if (repoSummary != null) {
			if (repoSummary.getDatabases() != null) rc += repoSummary.getDatabases();
		}
		return rc;
	}
	
	public int getRunningCount() {
		int rc = 0;
		if (repoSummary != null) {
			if (repoSummary.getRunning() != null) rc += repoSummary.getRunning();
		}
		return rc;
	}

	public int getWaitTimeCount() {
		int rc = 0;
		if (repoSummary != null) {
			if (repoSummary.getWaitTime() != null) rc += repoSummary.getWaitTime();
		}
		return rc;	
	}
	
	/**
	 * Also true when the summary is null, which getWaitTimeSort relies on only after its own null
	 * check.
	 */
	public boolean isLegacyWaitTimeCount() {
		return repoSummary == null
		|| repoSummary.getWaitTimeCriticalCount() == null
		|| repoSummary.getWaitTimeWarningCount() == null;
	}
	
	/**
	 * Legacy summaries only carry one wait time figure, so it is treated as all critical with zero
	 * warnings; for example a wait time of 7 gives 00007-00007-00000.
	 */
	public String getWaitTimeSort() {
		Integer critical = null;
		Integer warning = null;
		if (repoSummary != null) {
			critical = repoSummary.getWaitTimeCriticalCount();
			warning = repoSummary.getWaitTimeWarningCount();
			// Checked after reading the split counts so a summary missing either one discards
			// both.
			if (isLegacyWaitTimeCount()) {
				critical = repoSummary.getWaitTime();
				warning = 0;
			}
		}
		return getSortString(critical, warning);	
	}
	
	/**
	 * Both tuning counts must be present; having only one is treated as unavailable.
	 */
	public boolean isTuningAdviceAvailable() {
		return repoSummary != null
		&& repoSummary.getTuningCriticalCount() != null
		&& repoSummary.getTuningWarningCount() != null;
	}
	
	/**
	 * Uses tuning counts only when both exist; otherwise sums whichever query counts are present,
	 * for example tuning critical 2 with tuning warning null falls back to query counts 1 and 4
	 * for a total of 5.
	 */
	public int getTuningAdviceCount() {
		int rc = 0;
		if (repoSummary != null) {
			if (repoSummary.getTuningCriticalCount() != null
					&& repoSummary.getTuningWarningCount() != null) {			
				rc = rc + repoSummary.getTuningCriticalCount() + repoSummary.getTuningWarningCount();
			} else {
				// Fall back to the query advice counts when tuning counts are missing
				if (repoSummary.getQueryCriticalCount() != null) {
					rc += repoSummary.getQueryCriticalCount();
				}
				if (repoSummary.getQueryWarningCount() != null) {
					rc += repoSummary.getQueryWarningCount();
				}
			}
		}
		return rc;
	}
	
	/**
	 * Follows the same choice as getTuningAdviceCount, so the sort key and the shown count come
	 * from the same pair.
	 */
	public String getTuningAdviceSort() {
		Integer critical = null;
		Integer warning = null;
		if (repoSummary != null) {
			if (repoSummary.getTuningCriticalCount() != null
					&& repoSummary.getTuningWarningCount() != null) {
				critical = repoSummary.getTuningCriticalCount();
				warning = repoSummary.getTuningWarningCount();
			} else {
				// Fall back to the query advice counts when tuning counts are missing
				critical = repoSummary.getQueryCriticalCount();
				warning = repoSummary.getQueryWarningCount();
			}
		}
		return getSortString(critical, warning);	
	}

	public int getCpuCount() {
		int rc = 0;
		if (repoSummary != null) {
			if (repoSummary.getCpuCriticalCount() != null) rc += repoSummary.getCpuCriticalCount();
			if (repoSummary.getCpuWarningCount() != null) rc += repoSummary.getCpuWarningCount();
		}
		return rc;
	}
	
	public String getCpuSort() {
		Integer critical = null;
		Integer warning = null;
		if (repoSummary != null) {
			critical = repoSummary.getCpuCriticalCount();
			warning = repoSummary.getCpuWarningCount();
		}
		return getSortString(critical, warning);	
	}

	public int getMemoryCount() {
		int rc = 0;
		if (repoSummary != null) {
			if (repoSummary.getMemCriticalCount() != null) rc += repoSummary.getMemCriticalCount();
			if (repoSummary.getMemWarningCount() != null) rc += repoSummary.getMemWarningCount();
		}
		return rc;
	}
	
	public String getMemorySort() {
		Integer critical = null;
		Integer warning = null;
		if (repoSummary != null) {
			critical = repoSummary.getMemCriticalCount();
			warning = repoSummary.getMemWarningCount();
		}
		return getSortString(critical, warning);	
	}

	public int getDiskCount() {
		int rc = 0;
		if (repoSummary != null) {
			if (repoSummary.getDiskCriticalCount() != null) rc += repoSummary.getDiskCriticalCount();
			if (repoSummary.getDiskWarningCount() != null) rc += repoSummary.getDiskWarningCount();
		}
		return rc;
	}
	
	public String getDiskSort() {
		Integer critical = null;
		Integer warning = null;
		if (repoSummary != null) {
			critical = repoSummary.getDiskCriticalCount();
			warning = repoSummary.getDiskWarningCount();
		}
		return getSortString(critical, warning);	
	}
	
	public int getSessionCount() {
		int rc = 0;
		if (repoSummary != null) {
			if (repoSummary.getSessCriticalCount() != null) rc += repoSummary.getSessCriticalCount();
			if (repoSummary.getSessWarningCount() != null) rc += repoSummary.getSessWarningCount();
		}
		return rc;
	}
	
	public String getSessionSort() {
		Integer critical = null;
		Integer warning = null;
		if (repoSummary != null) {
			critical = repoSummary.getSessCriticalCount();
			warning = repoSummary.getSessWarningCount();
		}
		return getSortString(critical, warning);	
	}

	public int getNetCount() {
		int rc = 0;
		if (repoSummary != null) {
			if (repoSummary.getNetCriticalCount() != null) rc += repoSummary.getNetCriticalCount();
			if (repoSummary.getNetWarningCount() != null) rc += repoSummary.getNetWarningCount();
		}
		return rc;
	}
	
	public String getNetSort() {
		Integer critical = null;
		Integer warning = null;
		if (repoSummary != null) {
			critical = repoSummary.getNetCriticalCount();
			warning = repoSummary.getNetWarningCount();
		}
		return getSortString(critical, warning);
	}
	
	/**
	 * Pads each alert count to five digits and follows it with a dash, for example alerts 1, 0, 4
	 * give 00001-00000-00004- with a trailing dash; a null summary gives an empty string.
	 */
	public String getAlertSort() {	
		StringBuilder buffer = new StringBuilder();
		if (repoSummary != null) {	
			int[] alarms = repoSummary.getAlerts();
			for (int i = 0; i < alarms.length; i++) {
				buffer.append(StringUtils.leftPad(String.valueOf(alarms[i]), 5, "0"));
				buffer.append('-');
			}
		}
		return buffer.toString();
	}

	/**
	 * Builds total-critical-warning, each left-padded with zeros to five digits, for example
	 * critical 3 and warning 12 give 00015-00003-00012. Padding never truncates, so a figure of
	 * 100000 or more makes its field longer than five characters.
	 */
	private String getSortString(Integer critical, Integer warning) {
		int w = (warning == null) ? 0 : warning;
		int c = (critical == null) ? 0 : critical;		
		int t = w + c;	
		StringBuilder buffer = new StringBuilder();		
		buffer.append(StringUtils.leftPad(String.valueOf(t), 5, "0"));
		buffer.append('-');
		buffer.append(StringUtils.leftPad(String.valueOf(c), 5, "0"));	
		buffer.append('-');
		buffer.append(StringUtils.leftPad(String.valueOf(w), 5, "0"));
		return buffer.toString();
	}
}
