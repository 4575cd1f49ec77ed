package com.zaltadex.iwc.analysis.dao.results;

import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.analysis.DatabaseAnalysisSummary;
import com.zaltadex.iwc.analysis.problem.ProblemCategory;
import com.zaltadex.iwc.analysis.problem.ProblemSummary;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * RowCallbackHandler for building DatabaseAnalysisSummary instances. Also builds ProblemSummary instances and adds
 * them to the DatabaseAnalysisSummary instances for which they are relevant. ProblemSummary instances are ignored if
 * the given disabledItemMap contains them (indicating that analysis has been disabled for them).
 */
public class AnalysisSummaryRowCallbackHandler implements RowCallbackHandler {

    /**
     * The database every built summary is attached to.
     */
    private MonitoredDatabase database;
    /**
     * Caller-owned list that receives each new summary once, in the order its first row arrives.
     */
    private List<DatabaseAnalysisSummary> summaryList;
    private Map<ProblemCategory, List<String>> disabledItemMap;
    /**
     * Keyed by analysis id so that several rows for the same analysis, one per problem, extend a
     * single summary.
     */
    private Map<String, DatabaseAnalysisSummary> summaryMap;
    private String latestAnalysisId;

    /**
     * latestAnalysisId may be null, in which case no summary is marked as latest.
     */
    public AnalysisSummaryRowCallbackHandler(
            MonitoredDatabase database,
            List<DatabaseAnalysisSummary> summaryList,
            Map<ProblemCategory, List<String>> disabledItemMap,
            String latestAnalysisId) {
        super();
        this.summaryMap = new HashMap<String, DatabaseAnalysisSummary>();
        this.database = database;
        this.summaryList = summaryList;
        this.disabledItemMap = disabledItemMap;
        this.latestAnalysisId = latestAnalysisId;
    }

    @Override
    public void processRow(ResultSet rs) throws SQLException {

        String analysisId = rs.getString("ID");

        // Rows are one per analysis and problem pair, so an analysis is seen again for each of its
        // problems; only the first row fills in the analysis columns.
        DatabaseAnalysisSummary summary = summaryMap.get(analysisId);
        if (summary == null) {
            // We haven't processed this DatabaseAnalysisSummary yet so need to create it and fill it with information
            boolean isLatest = latestAnalysisId != null && latestAnalysisId.equals(analysisId);
            summary = new DatabaseAnalysisSummary(database, analysisId, isLatest);
            summary.setRunTime(rs.getTimestamp("RUNTIME").getTime());
            summary.setStartTime(rs.getTimestamp("STARTTIME").getTime());
            summary.setEndTime(rs.getTimestamp("ENDTIME").getTime());
            // Any USER_RUN value other than exactly "Y", including null, counts as not user
            // initiated.
            summary.setUserInitiated("Y".equals(rs.getString("USER_RUN")));

            summaryMap.put(analysisId, summary);
            summaryList.add(summary);
        }

        // A null PROBLEMID marks an analysis with no problems; the summary is still kept, with no
        // problem entries.
        String problemId = rs.getString("PROBLEMID");
        if (problemId != null) {
            // There is a problem associated with this row, so filter if necessary and add
            boolean addProblem = true;
            ProblemCategory category = ProblemCategory.fromString(rs.getString("CATEGORY"));
            String item = rs.getString("ITEM");

            // If this item has analysis disabled for it, then filter it
            List<String> disabledItems = disabledItemMap.get(category);
            // A category with no disabled list lets every item through.
            if (disabledItems != null) {
                addProblem = !disabledItems.contains(item);
            }

            if (addProblem) {

                // Now construct the ProblemSummary instance
                ProblemSummary problemSummary = new ProblemSummary(analysisId, problemId);
                problemSummary.setAlarmLevel(AlarmLevel.fromString(rs.getString("ALARMLEVEL")));
                problemSummary.setCategory(category);
                problemSummary.setItem(item);
                // getDouble returns 0 for an SQL NULL score, so a missing score arrives as 0.0
                // rather than null.
                problemSummary.setScore(rs.getDouble("SCORE"));
                problemSummary.setSummary(rs.getString("SUMMARY"));
                summary.addProblemSummary(problemSummary);
            }
        }
    }
}
