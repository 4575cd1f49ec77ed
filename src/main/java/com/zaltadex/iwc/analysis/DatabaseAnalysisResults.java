/*
 * Holds one run's database, time range, run time and user-initiated flag, together with the
 * problems added in insertion order. getProblems sorts the stored list in place by Problem's
 * natural ordering on every call and returns a new array. getHighestAlarmLevel relies on that
 * order and takes the alarm level of the first element.
 */
package com.zaltadex.iwc.analysis;

import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Contains results from the {@code AnalysisEngine}, including a set of ranked database performance problems.
 */
public class DatabaseAnalysisResults {
    private MonitoredDatabase database;
    private long startTime;
    private long endTime;
    private long runTime;
    private boolean userInitiated;
    private List<Problem> problems = new ArrayList<>();

    public DatabaseAnalysisResults(MonitoredDatabase database, long startTime, long endTime, long runTime,
            boolean userInitiated) {
        this.database = database;
        this.startTime = startTime;
        this.endTime = endTime;
        this.runTime = runTime;
        this.userInitiated = userInitiated;
    }

    /**
     * Copies the database, time range and run time from the properties the engine built for this
     * run.
     */
    public DatabaseAnalysisResults(AnalysisProperties analysisProperties, boolean userInitiated) {
        this(analysisProperties.getDatabase(), analysisProperties.getStartTime(), analysisProperties.getEndTime(),
                analysisProperties.getRunTime(), userInitiated);
    }

    public boolean isUserInitiatedAnalysis() {
        return userInitiated;
    }

    /**
     * @return the database
     */
    public MonitoredDatabase getDatabase() {
        return database;
    }

    /**
     * @return the startTime
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * @return the endTime
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * @return the analysisTime
     */
    public long getAnalysisTime() {
        return runTime;
    }

    public String getFormattedTimeRange() {
        // A new formatter is made on each call, so no formatter instance is shared between
        // threads. It formats in the JVM default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date(startTime)) + " to " + sdf.format(new Date(endTime));
    }

    /**
     * @param problem a problem to add to the result set
     */
    public void addProblem(Problem problem) {
        problems.add(problem);
    }

    /**
     * @return the set of ranked problems in descending severity order
     */
    public Problem[] getProblems() {
        // Sorting changes the internal list itself, so the list stays sorted after this call until
        // another problem is added.
        Collections.sort(problems);
        return problems.toArray(new Problem[problems.size()]);
    }

    public int getProblemCount() {
        return problems.size();
    }

    /**
     * Returns null when there are no problems. Otherwise it sorts through getProblems and takes
     * the first element's level.
     */
    public AlarmLevel getHighestAlarmLevel() {
        if (getProblemCount() > 0) {
            return getProblems()[0].getAlarmLevel();
        }
        return null;
    }

    @Override
    public String toString() {
        // The three times are printed with Date.toString, which uses the JVM default time zone.
        return "DatabaseAnalysisResults [database=" + database.getName() + ", startTime=" + new Date(startTime) + ", endTime=" + new Date(endTime) + ", runTime=" + new Date(runTime) + ", userInitiated=" + userInitiated + "]";

    }
}
