/*
 * Read-only view of a detected problem: where and when it was analyzed, its category, alarm level,
 * scores, supporting analysis data and charts. It is Comparable, so problems can be sorted, and
 * AbstractProblem orders them by descending adjusted score.
 */
package com.zaltadex.iwc.analysis.problem;

import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.data.ProblemAnalysisData;
import com.zaltadex.iwc.charts.ChartProperties;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.List;

public interface Problem extends Comparable<Problem> {

	MonitoredDatabase getDatabase();

	long getAnalysisRunTime();
	long getAnalysisStartTime();
	long getAnalysisEndTime();
	boolean isFullDayAnalysis();
	
	ProblemCategory getCategory();
	
	AlarmLevel getAlarmLevel();
	
	double getBaseScore();
	/**
	 * In AbstractProblem this is the base score scaled by the summed percentage adjustments of the
	 * analysis data.
	 */
	double getAdjustedScore();
	
	String getItem();
	
	String getSummary();
	
	String getId();
	
	ProblemAnalysisData[] getAnalysisData();
	
	List<ChartProperties> getSupportingChartProperties(AnalysisType analysisType);
	
	boolean getIsMostRecentProblem();
	
	boolean isAdhocAnalysis();
	
}
