package com.zaltadex.iwc.analysis;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.analysis.parameters.AnalysisParameterProvider;
import com.zaltadex.iwc.database.MonitoredDatabase;

/**
 * Defines configuration properties for database performance analysis
 */
public class AnalysisProperties {

    private MonitoredDatabase database;
    private long runTime;
    private long startTime;
    private long endTime;
    private double totalDatabaseWaitTime;

    private AnalysisParameterProvider analysisParameterProvider;

    public AnalysisProperties(AnalysisParameterProvider analysisParameterProvider,
            MonitoredDatabase database, long runTime, long startTime, long endTime, double totalDatabaseWaitTime) {

        this.analysisParameterProvider = analysisParameterProvider;
        this.database = database;
        this.runTime = runTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.totalDatabaseWaitTime = totalDatabaseWaitTime;
    }

    /**
     * @return the database
     */
    public MonitoredDatabase getDatabase() {
        return database;
    }

    /**
     * @return the runTime
     */
    public long getRunTime() {
        return runTime;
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
     * The percent of a day the analyzed time range represents (100% if analyzing data for a full 24 hours)
     *
     * @return the percent of a day analyzed
     */
    public double getPercentOfDayAnalyzed() {
        // 8.64E07 is the number of milliseconds in a day
        return ((endTime - startTime) * 100d / 8.64E07);
    }

    /**
     * @return the totalDatabaseWaitTime
     */
    public double getTotalDatabaseWaitTime() {
        return totalDatabaseWaitTime;
    }

    /**
     * Gets the multiplier to be used for a specific wait event name. These
     * multipliers are defined in a configuration file.
     *
     * @param name the name of the wait event
     * @return the defined multiplier for the event
     */
    public float getWaitEventWaitTimeMultiplier(String name) {
        return analysisParameterProvider.getWaitEventMultiplier(name);
    }

    public double getNumericAnalysisProperty(String name) {
        return analysisParameterProvider.getNumericAnalysisProperty(name);
    }

    public String getAnalysisProperty(String name) {
        return analysisParameterProvider.getAnalysisProperty(name);
    }

    /**
     * Values are split on '|', so "a|b" becomes ["a","b"]; a null or blank value gives an empty
     * array.
     */
    public String[] getAnalysisPropertyAsArray(String name) {
        String value = analysisParameterProvider.getAnalysisProperty(name);
        if (StringUtils.hasText(value)) {
            return value.split("\\|");
        }
        return new String[0];
    }
}
