/*
 * Wraps a single Problem and reads the database and the analysis start, end and run times from it
 * on every call, so each getter and toString fails on a null problem.
 */
package com.zaltadex.iwc.analysis;

import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ItemAnalysisResults {

	private Problem problem;
	
	public ItemAnalysisResults(Problem problem) {
		this.problem = problem;
	}

	public Problem getProblem() {
	    return problem;
    }

	public MonitoredDatabase getDatabase() {
		return problem.getDatabase();
	}

	public long getStartTime() {
		 return problem.getAnalysisStartTime();
	}

	public long getEndTime() {
		return problem.getAnalysisEndTime();
	}

	public long getAnalysisTime() {
		return problem.getAnalysisRunTime();
	}

	/**
	 * Builds a new formatter per call in the default time zone, producing "yyyy-MM-dd HH:mm:ss to
	 * yyyy-MM-dd HH:mm:ss" for start and end.
	 */
	public String getFormattedTimeRange() {
		
		  SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		  return format.format(new Date(getStartTime())) + " to " + format.format(new Date(getEndTime()));
	}
	
	
	
	@Override
	public String toString() {
		return "ItemAnalysisResults [database=" + getDatabase().getName() + ", item=" + problem.getItem() + ", category=" + problem.getCategory().getName() + ", startTime=" + new Date(getStartTime()) +
				", endTime=" + new Date(getEndTime()) + ", runTime=" + new Date(getAnalysisTime()) + "]";
	}
}
