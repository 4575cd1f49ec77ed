/*
 * Holds the shared state of one detected problem (id, database, analysis window, ad hoc and
 * most-recent flags, alarm level) and derives scoring, ordering, sorted analysis data and XML from
 * it. Subclasses supply the base score, category, analysis data list, problem data and extra XML
 * elements. The adjusted score scales the base score by the summed percentage adjustments of the
 * analysis data. compareTo and toXML both use that adjusted score, so the sort order and the
 * exported score always agree.
 */
package com.zaltadex.iwc.analysis.problem;

import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.analysis.problem.data.ProblemAnalysisData;
import com.zaltadex.iwc.analysis.problem.data.ProblemData;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.Collections;
import java.util.List;

public abstract class AbstractProblem implements Problem {

	private String id;
	private MonitoredDatabase database;
	private boolean adhocAnalysis = false;
	private long analysisRunTime;
	private long analysisStartTime;
	private long analysisEndTime;
	private boolean mostRecentProblem = false;
	/**
	 * Stays UNKNOWN until setAlarmLevel is called; toXML calls toString on it, so it must not be
	 * set to null before toXML runs.
	 */
	private AlarmLevel alarmLevel = AlarmLevel.UNKNOWN;
	
	public void setId(String id) {
		this.id = id;
	}
	@Override
	public String getId() {
		return id;
	}
	public void markAsAdhocAnalysis() {
		this.adhocAnalysis = true;
	}
	@Override
	public boolean isAdhocAnalysis() {
		return this.adhocAnalysis;
	}
	public void setDatabase(MonitoredDatabase database) {
		this.database = database;
	}
	@Override
	public MonitoredDatabase getDatabase() {
		return this.database;
	}
	public void setAnalysisTimes(long analysisRunTime, long analysisStartTime, long analysisEndTime) {
		this.analysisRunTime = analysisRunTime;
		this.analysisStartTime = analysisStartTime;
		this.analysisEndTime = analysisEndTime;
	}
	@Override
	public long getAnalysisRunTime() {
		return this.analysisRunTime;
	}
	@Override
	public long getAnalysisStartTime() {
		return this.analysisStartTime;
	}
	@Override
	public long getAnalysisEndTime() {
		return this.analysisEndTime;
	}
	public void markAsMostRecentProblem() {
		mostRecentProblem = true;
	}
	@Override
	public boolean getIsMostRecentProblem() {
		return mostRecentProblem;
	}
	@Override
	public boolean isFullDayAnalysis() {
		// Times are treated as milliseconds: a window of at least 24*60*60*1000 = 86,400,000 ms
		// counts as a full day. The product fits in an int, so it does not overflow.
		return analysisEndTime - analysisStartTime >= 24*60*60*1000;
	}
	public void setAlarmLevel(AlarmLevel alarmLevel) {
		this.alarmLevel = alarmLevel;
		
	}

	@Override
	public AlarmLevel getAlarmLevel() {
		return alarmLevel;
	}
	@Override
	public double getAdjustedScore() {
		double scoreAdjustmentPercentage = 0.0d;
		for (ProblemAnalysisData data : getProblemAnalysisDataList()) {
			scoreAdjustmentPercentage += data.getProblemScoreAdjustment();
		}
		// Adjustments add rather than compound, e.g. base 50 with adjustments +10 and -30 gives
		// -20, so 50 * 0.8 = 40.
		return getBaseScore() * (1.0d + scoreAdjustmentPercentage / 100.0d);
	}

	protected abstract List<ProblemAnalysisData> getProblemAnalysisDataList();
	
	@Override
	public int compareTo(Problem p) {
		//sort in reverse order
		double difference = p.getAdjustedScore() - getAdjustedScore();
		// The operands are reversed so higher scores sort first, e.g. this = 40 and p = 60 gives
		// difference 20, which returns 1 and places this after p.
		return difference > 0 ? 1 : difference < 0 ? -1 : 0;
	}
	
	@Override
	public final ProblemAnalysisData[] getAnalysisData() {
		List<ProblemAnalysisData> listData = getProblemAnalysisDataList();
		if(listData == null || listData.isEmpty()) {
			return new ProblemAnalysisData[0];
		} else {
			// Sorts, in place, the list object the subclass returned, using the natural order of
			// ProblemAnalysisData, so that list stays reordered after this call.
			Collections.sort(listData);
			ProblemAnalysisData[] aData = new ProblemAnalysisData[listData.size()];
			return listData.toArray(aData);
		}
	}
	

	public abstract List<ProblemData> getProblemData();
	
	public abstract String[] getProblemXMLElements();

	public String toXML() {
		// Writes a properties element with category, alarm level and adjusted score, then the
		// subclass's raw XML elements, then each problem data item's XML, in that order.
		StringBuffer xml = new StringBuffer("<problem>\n");
		xml.append("<properties category=\"").append(getCategory().toString());
		xml.append("\" alarmLevel=\"").append(getAlarmLevel().toString());
		xml.append("\" score=\"").append(getAdjustedScore());
		xml.append("\"/>\n");
		for(String element : getProblemXMLElements()) {
			xml.append(element);
		}
		List<ProblemData> problemDataList = getProblemData();
		for(int x = 0; x < problemDataList.size(); ++x) {
			xml.append(problemDataList.get(x).toXML());	
		}
		xml.append("</problem>");
		return xml.toString();
	}


}
