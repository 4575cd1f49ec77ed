package com.zaltadex.iwc.analysis.dao.results;

import com.zaltadex.iwc.analysis.DatabaseAnalysisResults;
import com.zaltadex.iwc.analysis.DatabaseAnalysisSummary;
import com.zaltadex.iwc.analysis.ProblemAlarmLevel;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemCategory;
import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.List;
import java.util.Map;

/**
 * Data access for stored analysis results, their problems and the per-database list of problem
 * items with analysis disabled.
 */
public interface AnalysisResultsDao extends RepositoryAccessingDao {

    /**
     * Gets the endTime of the last Analysis in the given <code>MonitoredDatabase</code>
     *
     * @param database The MonitoredDatabase
     *
     * @return The timestamp of the end time of the last Analysis that ran in the database.
     */
    public long getEndTimeOfLastAnalysis(MonitoredDatabase database);

    /**
     * Returns the id of the most recent analysis in the given database, the counterpart of
     * getEndTimeOfLastAnalysis.
     */
    public String getIdOfLastAnalysis(MonitoredDatabase database);

    /**
     * Returns the id of the analysis currently associated with the database; lookbackHours
     * narrows the lookup to an analysis that ended within that many hours.
     */
    public String getIdOfCurrentAnalysis(MonitoredDatabase database,int lookbackHours );

    /**
     * Saves the given AnalysisResults to the dabase.
     * 
     * @param analysisResults The <code>DatabaseAnalysisResults</code> to save.
     */
    public void saveAnalysisResults(DatabaseAnalysisResults analysisResults);

    /**
     * Deletes all DatabaseAnalysisResults with a start time on or before the given date from the database. This
     * includes all ProblemAnalysisResults and Problems associated with the DatabaseAnalysisResults.
     * 
     * @param database
     * @param boundaryDate
     */
    public void deleteAnalysisResults(MonitoredDatabase database, long boundaryDate);

    /**
     * Deletes all DatabaseAnalysisResults with start and end times that fall on the given day.
     *
     * @param database
     * @param timeInDay A time within the day forAnalysis results should be deleted.
     */
    public void deletePartialDayAnalysisResults(MonitoredDatabase database, long timeInDay);

    /**
     * Deletes the AnalysisResults with the given id. This includes all Problems and ProblemAnalysisResults associated
     * with the DatabaseAnalysisResults.
     * 
     * @param database The database associated with the results.
     * @param analysisId The id of the AnalysisResults to delete.
     */
    public void deleteAnalysisResults(MonitoredDatabase database, String analysisId);

    /**
     * Obtains the ID of an analysis within the given database that matches the given start and end times exactly. If no
     * such analysis exists, null will be returned.
     * 
     * @param database The MonitoredDatabase to use.
     * @param startTime The startTime
     * @param endTime The endTime
     * @return The String ID of a DatabaseAnalysisResults matching the given arguments or null, if none can be found.
     */
    public String getAnalysisId(MonitoredDatabase database, long startTime, long endTime);

    /**
     * Loads the full results for one analysis id in the given database.
     */
    public DatabaseAnalysisResults getAnalysisResults(MonitoredDatabase database, String analysisId);

    /**
     * Gets <code>DatabaseAnalysisSummary</code> instances for each of the analyses in the given database
     * that meet the given criteria.
     *  @param database The <code>MonitoredDatabase</code> to use.
     * @param startTime Only get DatabaseAnalysisSummary instances that have results with a start time on or
     * after the given start time.
     * @param endTime Only get DatabaseAnalysisSummary instances that have results with a start time on or
 * before the given end time.
     * @param excludeSqlRules If true, SQL ProblemSummary instances whose item hash is listed in CON_EXCLUDED_SQL
     * for the database are left out
     */
    public List<DatabaseAnalysisSummary> getAnalysisSummaries(MonitoredDatabase database, long startTime, long endTime,
            boolean excludeSqlRules);

    /**
     * Gets all days in which analyses have been run on the database (i.e., there are analysis results with the
     * startTime falling on a given day).
     *
     * @param database The <code>MonitoredDatabase</code> to use.
     * @return All timestamps for days on which analyses occurred on the given database in order of most recent to
     * least recent.
     */
    public Long[] getAllDaysWithAnalyses(MonitoredDatabase database);

    /**
     * Gets the problem with the given problemId from the given <code>MonitoredDatabase</code>
     *
     * @param database Database the problem belongs to
     * @param problemId The ID of the problem.
     *
     * @return The <code>Problem</code> object if there is one corresponding to the given problemId or null if there
     *         is not
     */
    public Problem getProblem(MonitoredDatabase database, String problemId);

    /**
     * Get the alarm level currently seen in the database
     *
     * @param database    the database to get the alarm level for
     * @return the current alarm level
     */
    public ProblemAlarmLevel getCurrentAlarmLevel(MonitoredDatabase database);

    /**
     * Disables analysis for the given problem item in the given database.
     *
     * @param database
     * @param category
     * @param item
     * @param activateDate
     */
    public void disableProblemItem(MonitoredDatabase database, ProblemCategory category, String item,  Long activateDate);

    /**
     * Removes the given problem item from the disabled list in the given database.
     *
     * @param database
     * @param category
     * @param item
     */
    public void removeProblemItemFromDisabled(MonitoredDatabase database, ProblemCategory category, String item);

    /**
     * Gets whether analysis is enabled for the given problem item in the given database instance.
     *
     * @param database
     * @param category
     * @param item
     */
    public boolean isProblemAnalysisEnabled(MonitoredDatabase database, ProblemCategory category, String item);

    /**
     * Gets the list of items that have been explicitly disabled for the given category in
     * the given database.
     *
     * @param database
     * @param category
     */
    public List<String> getDisabledItemInCategory(MonitoredDatabase database, ProblemCategory category);

    /**
     * Gets a Map containing the items that have analysis explicitly disabled on them, keyed by the ProblemCategory they
     * reside in.
     */
    public Map<ProblemCategory, List<String>> getDisabledItems(MonitoredDatabase database);

    /**
     * Looks up the problem id of the given item within the analysis with the given start and end times.
     */
    public String getProblemId(MonitoredDatabase database, String item, long startTime, long endTime);
}
