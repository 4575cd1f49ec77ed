/*
 * Holds one analysis run for a monitored database. The identity and latest flag are fixed at
 * construction, the run, start and end times are set later through setters, and problem summaries
 * are appended to a list. Every formatted and ISO string reads those epoch-millisecond times, so
 * each renders time zero until its setter is called. The end time's hour decides whether output is
 * the bare day or the from/to and as-of forms.
 */
package com.zaltadex.iwc.analysis;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.analysis.problem.ProblemSummary;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseAnalysisSummary {

	private String analysisId;
	private MonitoredDatabase database;
	private long runTime;
    private long startTime;
    private long endTime;
    private boolean userInitiated;
    private boolean latestAnalysis;
	
	/**
	 * Grows only through addProblemSummary; nulls and duplicates are kept and counted by
	 * getProblemCount.
	 */
	private List<ProblemSummary> problemSummaryList = new ArrayList<ProblemSummary>();
	
	public DatabaseAnalysisSummary(MonitoredDatabase database, String analysisId, boolean latestAnamysis) {
		this.analysisId = analysisId;
		this.database = database;
		this.latestAnalysis = latestAnamysis;
	}

	public String getAnalysisId() {
		return analysisId;
	}

	public MonitoredDatabase getDatabase() {
		return database;
	}

	public boolean isLatestAnalysis() {
		return latestAnalysis;
	}

	public String getFormattedRunTime() {
		return DateFormatFactory.getShortDayFormat().format(new Date(getRunTime()));
	}
	
	public long getRunTime() {
		return runTime;
	}
	
	public void setRunTime(long runTime) {
		this.runTime = runTime;
	}

	/**
	 * Renders the start with the short hour-day format and returns just that for a full-day
	 * analysis. Otherwise it appends the start and end in the time-slice minute format, giving
	 * "<day> from <start> to <end>".
	 */
	public String getFormattedAnalysisTime() {
		
		String formattedStart = DateFormatFactory.getShortHourDayFormat().format(new Date(getStartTime()));
		
		if (isFullDayAnalysis()) {
			return formattedStart;
		}
		
		SimpleDateFormat shortTimeSliceMinuteFormat = DateFormatFactory.getShortTimeSliceMinuteFormat();

		return formattedStart + " from " + shortTimeSliceMinuteFormat.format(new Date(getStartTime())) + " to " + shortTimeSliceMinuteFormat.format(new Date(getEndTime()));
	}
	
	public String getFormattedAnalysisDay() {

		return DateFormatFactory.getShortHourDayFormat().format(new Date(getStartTime()));

	}


	/**
	 * Empty for a full-day analysis, so callers can append it unconditionally; otherwise " as of "
	 * and the end time, with the leading space included.
	 */
	public String getFormattedAnalysisEndTimePhrase() {
		
		if (isFullDayAnalysis()) {
			
			return "";
		
		} else {
		
			return " as of " + getFormattedAnalysisEndTime();

		}
	}
	
	public String getFormattedAnalysisEndTime() {
		return DateFormatFactory.getShortTimeSliceMinuteFormat().format(new Date(getEndTime()));
	}

	/**
	 * True when DateTimeUtils.getHourNumber gives 0 for the end time, so a window ending in that
	 * hour counts as a full day whatever the start time.
	 */
	public boolean isFullDayAnalysis() {
		return DateTimeUtils.getHourNumber(getEndTime()) == 0;
	}
		
	/**
	 * Compares the current time and the start time as strings rendered by one short hour-day
	 * format, so the result is only as fine as that format and follows its time zone.
	 */
	public boolean isStartedToday() {
    	
    	SimpleDateFormat shortHourDayFormat = DateFormatFactory.getShortHourDayFormat();
    	
    	return shortHourDayFormat.format(new Date(System.currentTimeMillis())).equals(shortHourDayFormat.format(new Date(getStartTime())));
    }
	
    public long getStartTime() {
    	return startTime;
    }

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

    public long getEndTime() {
    	return endTime;
    }

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
    public boolean getUserInitiated() {
    	return userInitiated;
    }
	
	public void setUserInitiated(boolean userInitiated) {
		this.userInitiated = userInitiated;
	}
	
	
	
	public int getProblemCount() {
		return problemSummaryList.size();
	}

	/**
	 * Copies the list into a new array of its size, so changing the array leaves this summary's
	 * list as it was.
	 */
	public ProblemSummary[] getProblemSummaries() {
		return problemSummaryList.toArray(new ProblemSummary[problemSummaryList.size()]);
	}

	public void addProblemSummary(ProblemSummary problemSummary) {
		problemSummaryList.add(problemSummary);
	}
	
	public String getStartTimeIso() {
		return DateTimeUtils.millisToIsoOffsetString(startTime) ;
	}
	
	public String getEndTimeIso() {
		return DateTimeUtils.millisToIsoOffsetString(endTime) ;
	}
}
