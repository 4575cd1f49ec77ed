/*
 * Pairs an alarm level with an analysis end time; both fields are set only by the constructor and
 * have no setters.
 */
package com.zaltadex.iwc.analysis;

import com.zaltadex.iwc.alarms.AlarmLevel;

public class ProblemAlarmLevel {

	private AlarmLevel alarmLevel;
	private long analysisEndTime;
	
	public ProblemAlarmLevel(AlarmLevel alarmLevel, long analysisEndTime) {
		this.alarmLevel = alarmLevel;
		this.analysisEndTime = analysisEndTime;
	}

	public AlarmLevel getAlarmLevel() {
    	return alarmLevel;
    }
	
	public long getAnalysisEndTime() {
		return analysisEndTime;
	}
}
