/*
 * Stores and reads problem-analysis results in repository tables whose names end with the
 * monitored database's id. Each analysis run is one CON_PROBLEM_ANALYSIS row, each of its problems
 * one CON_PROBLEM_SUMMARY row, and each problem's XML is split over ordered CON_PROBLEM_DETAIL
 * rows that readers join back together and pass to the problem digestor. Saving writes the
 * analysis row first, because its generated id becomes the summaries' ANALYSISID and part of every
 * problem id; deleting runs details, summaries, analyses, so each delete's subquery still finds
 * the rows it links through. CON_PROBLEM_SILENCE rows mark items as disabled, and the summary
 * listing reads them as it builds its results. Dialect differences are handled either by the SQL
 * translator or by a switch on the repository database type.
 */
package com.zaltadex.iwc.analysis.dao.results;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.analysis.DatabaseAnalysisResults;
import com.zaltadex.iwc.analysis.DatabaseAnalysisSummary;
import com.zaltadex.iwc.analysis.ProblemAlarmLevel;
import com.zaltadex.iwc.analysis.dao.results.parsers.ProblemDigestor;
import com.zaltadex.iwc.analysis.problem.AbstractProblem;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemCategory;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.core.dao.KeyGeneratorDao;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.utils.sql.DateTruncationType;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

/**
 * Stateless apart from two injected collaborators, so every query and write goes straight to the
 * repository through the inherited JDBC template.
 */
public class AnalysisResultsDaoImpl extends AbstractRepositoryDao implements AnalysisResultsDao {
    /**
     * Turns concatenated detail XML back into Problem objects; must be set before any read that
     * loads problems.
     */
    private ProblemDigestor problemDigestor;
    /**
     * Supplies new analysis ids; must be set before analysis results are saved.
     */
    private KeyGeneratorDao keyGeneratorDao;

    public void setProblemDigestor(ProblemDigestor problemDigestor) {
        this.problemDigestor = problemDigestor;
    }

    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    /**
     * Finds the stored problem id for an item within the analysis that has exactly these start and
     * end times; it returns the first matching row, or null when there is none.
     */
    @Override
    public String getProblemId(MonitoredDatabase database, final String item, final long analysisStartTime, final long analysisEndTime) {
        StringBuilder sqlBuf = new StringBuilder();
        sqlBuf.append("select SUM.PROBLEMID from CON_PROBLEM_SUMMARY_").append(database.getId()).append(" SUM, CON_PROBLEM_ANALYSIS_").append(database.getId()).append(" ANL");
        sqlBuf.append(" where SUM.ANALYSISID=ANL.ID and ANL.STARTTIME=? and ANL.ENDTIME=? and SUM.ITEM=?");

        Object[] args = new Object[] {new Timestamp(analysisStartTime), new Timestamp(analysisEndTime), item};
        int[] types = new int[] { Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR };
        List<String> resultList = getJdbcTemplate().query(sqlBuf.toString(), args, types, new RowMapper<String>() {
            @Override
            public String mapRow(ResultSet resultSet, int i) throws SQLException {
                return resultSet.getString(1);
            }
        });
        // An empty result maps to null rather than an exception, unlike the queryForObject lookups
        // below.
        return resultList.isEmpty() ? null : resultList.get(0);
    }

    /**
     * Picks the analysis whose ENDTIME equals the table maximum; with no analyses the subquery
     * yields null, no row matches and the empty-result exception becomes null.
     */
    @Override
    public String getIdOfLastAnalysis(MonitoredDatabase database) {
        final String databaseId = database.getId().toString();
        String sql = "select ID from CON_PROBLEM_ANALYSIS_"+databaseId+" where ENDTIME=(" +
                "select max(ENDTIME) from CON_PROBLEM_ANALYSIS_" + databaseId + ")";
        try {
            return getJdbcTemplate().queryForObject(sql, String.class);
        } catch(EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Like the last-analysis lookup, but the newest analysis only counts when it ended after now
     * minus lookbackHours, so a stale latest analysis gives null.
     */
    @Override
    public String getIdOfCurrentAnalysis(MonitoredDatabase database, int lookbackHours) {
        final String databaseId = database.getId().toString();
        String sql = "select ID from CON_PROBLEM_ANALYSIS_"+databaseId+" where ENDTIME=(" +
                "select max(ENDTIME) from CON_PROBLEM_ANALYSIS_"+databaseId + ") and ENDTIME > ?";
        Calendar cutoffTimestamp = new GregorianCalendar();
        // The 60L makes the product long, so large hour counts cannot overflow int; for 24 hours
        // the cutoff is now minus 86,400,000 ms.
        cutoffTimestamp.setTimeInMillis(System.currentTimeMillis() - (lookbackHours * 60L * 60 * 1000));
        Object[] args = { cutoffTimestamp };
        int[] types = { Types.TIMESTAMP };
        try {
            return getJdbcTemplate().queryForObject(sql, args, types, String.class);
        } catch(EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Returns the newest ENDTIME in epoch milliseconds, or 0 when no analysis exists.
     */
    @Override
    public long getEndTimeOfLastAnalysis(MonitoredDatabase database) {
        String sql = "select max(ENDTIME) from CON_PROBLEM_ANALYSIS_" + database.getId();
        final List<Long> timeList = new ArrayList<Long>();
        getJdbcTemplate().query(sql, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet resultSet) throws SQLException {
                // max() over an empty table still returns one row holding SQL NULL, so the null
                // case is kept in the list and later turned into 0.
                Timestamp timestamp = resultSet.getTimestamp(1);
                if (timestamp != null) {
                    timeList.add(Long.valueOf(timestamp.getTime()));
                } else {
                    timeList.add(null);
                }
            }
        });

        long lastEndTime = 0;
        if (!timeList.isEmpty()) {
            Long time = timeList.get(0);
            lastEndTime = time != null ? time.longValue() : 0;
        }
        return lastEndTime;
    }

    /**
     * IncorrectResultSizeDataAccessException covers both no row and more than one row for this
     * start/end pair, so either case returns null.
     */
    @Override
    public String getAnalysisId(MonitoredDatabase database, long startTime, long endTime) {
        String sql = "select ID from CON_PROBLEM_ANALYSIS_" + database.getId() + " where STARTTIME=? and ENDTIME=?";
        Calendar startTimestamp = new GregorianCalendar();
        startTimestamp.setTimeInMillis(startTime);
        Calendar endTimestamp = new GregorianCalendar();
        endTimestamp.setTimeInMillis(endTime);
        Object[] args = new Object[] { startTimestamp, endTimestamp };
        int[] types = new int[] { Types.TIMESTAMP, Types.TIMESTAMP };
        try {
            return getJdbcTemplate().queryForObject(sql, args, types, String.class);
        } catch(IncorrectResultSizeDataAccessException e) {
            return null;
        }
    }

    /**
     * Loads one analysis by id and attaches all of its problems, ordered by descending score;
     * returns null when the id has no analysis row.
     */
    @Override
    public DatabaseAnalysisResults getAnalysisResults(final MonitoredDatabase database, String analysisId) {
        final String sql = "select RUNTIME,STARTTIME,ENDTIME,USER_RUN from CON_PROBLEM_ANALYSIS_" + database.getId() + " where ID=?";
        final List<DatabaseAnalysisResults> analysisResultsList = new ArrayList<DatabaseAnalysisResults>();
        getJdbcTemplate().query(sql, new Object[] { analysisId }, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                long startTime = rs.getTimestamp("STARTTIME").getTime();
                long endTime = rs.getTimestamp("ENDTIME").getTime();
                long analysisTime = rs.getTimestamp("RUNTIME").getTime();
                // USER_RUN is written as "Y" or NULL by saveAnalysisSummary, so anything other
                // than "Y" reads as a scheduled run.
                boolean userInitiatedAnalysis = "Y".equals(rs.getString("USER_RUN"));
                DatabaseAnalysisResults analysisResults = new DatabaseAnalysisResults(database, startTime, endTime, analysisTime, userInitiatedAnalysis);
                analysisResultsList.add(analysisResults);
            }
        });

        if (analysisResultsList.isEmpty()) {
            return null;
        }
        DatabaseAnalysisResults analysisResults = analysisResultsList.get(0);
        List<Problem> problems = getProblems(database, analysisId);
        for (Problem problem : problems) {
            // Relies on the digestor returning AbstractProblem instances; each problem takes the
            // times of the analysis it was loaded with.
            AbstractProblem aProblem = (AbstractProblem) problem;
            aProblem.setAnalysisTimes(analysisResults.getAnalysisTime(), analysisResults.getStartTime(), analysisResults.getEndTime());
            analysisResults.addProblem(aProblem);
        }
        return analysisResults;
    }

    /**
     * Returns the distinct days, newest first, on which analyses started, each as the epoch
     * milliseconds of the truncated STARTTIME.
     */
    @Override
    public Long[] getAllDaysWithAnalyses(MonitoredDatabase database) {
        // The translator supplies the dialect-specific truncation expression, aliased DAYS so the
        // ordering and the column read below can refer to it.
        String sql = "select distinct " + getSqlTranslator().getDateTruncationPhrase("STARTTIME", DateTruncationType.DAY) + " DAYS from CON_PROBLEM_ANALYSIS_" + database.getId() + " order by DAYS desc";
        final List<Long> analysisDayList = new ArrayList<Long>();
        getJdbcTemplate().query(sql, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                analysisDayList.add(rs.getTimestamp("DAYS").getTime());
            }
        });

        return analysisDayList.toArray(new Long[analysisDayList.size()]);
    }

    /**
     * Lists analyses joined to their problem summaries, optionally dropping SQL problems whose
     * item hash is in the excluded-SQL table for this database, and optionally bounded by start
     * and end times. A filter value of zero or less means that bound is not applied.
     */
    @Override
    public List<DatabaseAnalysisSummary> getAnalysisSummaries(MonitoredDatabase database, long startTimeFilter, long endTimeFilter,
                                                              boolean excludeSqlRules) {
        final Integer dbId = database.getId();
        StringBuilder sqlBuf = new StringBuilder();
        sqlBuf.append("select A.ID,A.RUNTIME,A.STARTTIME,A.ENDTIME,A.USER_RUN,P.PROBLEMID,P.CATEGORY,P.ALARMLEVEL,P.SCORE,P.ITEM,P.SUMMARY");
        sqlBuf.append(" from CON_PROBLEM_ANALYSIS_").append(dbId).append(" A");
        // Tracks whether a where clause already exists, so the time filter joins with " where " or
        // " and ".
        String prefix;
        if (getSqlTranslator().supportsJoinKeyword()) {
            sqlBuf.append(" left outer join CON_PROBLEM_SUMMARY_").append(dbId).append(" P");
            sqlBuf.append(" on A.ID=P.ANALYSISID");
            // Excluded rows are found by an anti-join: an outer join to the exclusions keeps only
            // rows with no match. Non-SQL problems never match the join condition, so they always
            // survive.
            if (excludeSqlRules) {
                sqlBuf.append(" left outer join CON_EXCLUDED_SQL").append(" E");
                sqlBuf.append(" on (P.CATEGORY='SQL' and P.ITEM=E.SQLHASH and ").append(dbId).append("=E.DBID)");
                sqlBuf.append(" where E.SQLHASH is null");
                prefix = " and ";
            } else {
                prefix = " where ";
            }
        } else {
            // Oracle-style (+) outer join
            sqlBuf.append(",CON_PROBLEM_SUMMARY_").append(dbId).append(" P");
            if (excludeSqlRules) {
                sqlBuf.append(",CON_EXCLUDED_SQL").append(" E");
            }
            sqlBuf.append(" where A.ID=P.ANALYSISID(+)");
            if (excludeSqlRules) {
                sqlBuf.append(" and P.ITEM=E.SQLHASH(+) and ").append(dbId).append("=E.DBID(+)");
                sqlBuf.append(" and (P.CATEGORY <> 'SQL' or E.SQLHASH is null)");
            }
            prefix = " and ";
        }

        int argCount = 0;
        Calendar startTimestamp = null;
        Calendar endTimestamp = null;
        // Placeholders and arguments are appended in the same order, start then end. For example,
        // start 0 and end 1000 gives one argument and "A.ENDTIME <= ?".
        if (startTimeFilter > 0 && endTimeFilter > 0) {
            argCount = 2;
            sqlBuf.append(prefix).append("A.STARTTIME >= ? and A.ENDTIME <= ?");
            startTimestamp = new GregorianCalendar();
            startTimestamp.setTimeInMillis(startTimeFilter);
            endTimestamp = new GregorianCalendar();
            endTimestamp.setTimeInMillis(endTimeFilter);
        } else if (startTimeFilter > 0) {
            argCount = 1;
            sqlBuf.append(prefix).append("A.STARTTIME >= ?");
            startTimestamp = new GregorianCalendar();
            startTimestamp.setTimeInMillis(startTimeFilter);
        } else if (endTimeFilter > 0) {
            argCount = 1;
            sqlBuf.append(prefix).append("A.ENDTIME <= ?");
            endTimestamp = new GregorianCalendar();
            endTimestamp.setTimeInMillis(endTimeFilter);
        }
        // Newest analyses come first, and within one end time the highest-scoring problems come
        // first.
        sqlBuf.append(" order by A.ENDTIME desc, P.SCORE desc");
        Object[] args = new Object[argCount];
        int index = 0;
        // Only the non-null timestamps fill args, so its length always equals argCount.
        if (startTimestamp != null) {
            args[index++] = startTimestamp;
        }
        if (endTimestamp != null) {
            args[index] = endTimestamp;
        }
        int[] argTypes = new int[argCount];
        for (int i=0; i<argTypes.length; i++) {
            argTypes[i] = Types.TIMESTAMP;
        }

        // Silenced items, and the id of the latest analysis if it ended within the last 24 hours
        // (else null), are handed to the row handler, which builds the summaries into
        // analysisList.
        Map<ProblemCategory, List<String>> disabledItemsMap = getDisabledItems(database);
        String latestAnalysisId = getIdOfCurrentAnalysis(database, 24);
        List<DatabaseAnalysisSummary> analysisList = new ArrayList<DatabaseAnalysisSummary>();
        AnalysisSummaryRowCallbackHandler handler = new AnalysisSummaryRowCallbackHandler(database, 
            analysisList, disabledItemsMap, latestAnalysisId);
        getJdbcTemplate().query(sqlBuf.toString(), args, argTypes, handler);
        return analysisList;
    }

    /**
     * Rebuilds a single problem from its detail chunks, stamps it with its analysis times and
     * flags it when no later analysis exists; returns null when the id has no detail rows.
     */
    @Override
    public Problem getProblem(MonitoredDatabase database, String problemId) {
        final Integer dbId = database.getId();
        // Ordering by P restores the chunk order written by saveProblemDetail, so appending the
        // chunks gives back the full XML.
        String sql = "select P,DETAIL from CON_PROBLEM_DETAIL_" + dbId + " where PROBLEMID=? order by P";
        StringBuilder problemXMLBuf = new StringBuilder();
        Object[] args = new Object[] { problemId };
        getJdbcTemplate().query(sql, args, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet resultSet) throws SQLException {
                problemXMLBuf.append(resultSet.getString("DETAIL"));
            }
        });
        String problemXML = problemXMLBuf.toString();
        if (problemXML.isEmpty()) {
            return null;
        }

        AbstractProblem problem = (AbstractProblem) problemDigestor.parseProblem(database, problemId, problemXML);

        // Load the times of the analysis the problem belongs to
        String analysisTimeSql = "select A.RUNTIME,A.STARTTIME,A.ENDTIME from CON_PROBLEM_ANALYSIS_" + dbId + " A, CON_PROBLEM_SUMMARY_" + dbId + " S where A.ID=S.ANALYSISID and S.PROBLEMID=?";
        // Array slots hold run, start and end times so the callback can write them; if no summary
        // row links the problem, all three stay 0, and with several rows the last one wins.
        final long[] analysisTimes = new long[3];
        getJdbcTemplate().query(analysisTimeSql, args, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                analysisTimes[0] = rs.getTimestamp("RUNTIME").getTime();
                analysisTimes[1] = rs.getTimestamp("STARTTIME").getTime();
                analysisTimes[2] = rs.getTimestamp("ENDTIME").getTime();
            }
        });
        problem.setAnalysisTimes(analysisTimes[0], analysisTimes[1], analysisTimes[2]);

        // Extra query is used to determine if problem is most recent
        String eventCountSql = "select count(*) from CON_PROBLEM_ANALYSIS_" + dbId + " where ENDTIME>?";
        Calendar cutoffTimestamp = new GregorianCalendar();
        cutoffTimestamp.setTimeInMillis(problem.getAnalysisEndTime());
        Object[] countArgs = new Object[] { cutoffTimestamp };
        int[] types = new int[] { Types.TIMESTAMP };
        // A count of zero means no analysis ended after this problem's analysis, so the problem
        // belongs to the newest one.
        if (SpringJdbcUtils.queryForInt(getJdbcTemplate(), eventCountSql, countArgs, types) == 0) {
            problem.markAsMostRecentProblem();
        }

        return problem;
    }

    /**
     * Loads every problem of one analysis in a single query; problems with no detail rows drop out
     * of the inner join.
     */
    private List<Problem> getProblems(MonitoredDatabase database, String analysisId) {
        final String dbId = database.getId().toString();
        StringBuilder sqlBuf = new StringBuilder();
        sqlBuf.append("select S.SCORE,D.PROBLEMID,D.P,D.DETAIL");
        sqlBuf.append(" from CON_PROBLEM_SUMMARY_").append(dbId).append(" S, CON_PROBLEM_DETAIL_").append(dbId).append(" D");
        // The sort groups each problem's chunks together in P order, while the score ordering
        // decides the order in which problem ids are first seen.
        sqlBuf.append(" where S.ANALYSISID=? and S.PROBLEMID = D.PROBLEMID order by S.SCORE desc, D.PROBLEMID, D.P");
        Object[] args = new Object[] { analysisId };
        final Map<String, StringBuilder> problemXMLMap = new HashMap<String, StringBuilder>();
        // The HashMap does not keep order, so this list records first-seen order and thus the
        // descending-score order of the result.
        final List<String> problemIdList = new ArrayList<String>();
        RowCallbackHandler handler = new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet resultSet) throws SQLException {
                String problemId = resultSet.getString("PROBLEMID");
                StringBuilder problemXML = problemXMLMap.get(problemId);
                if (problemXML == null) {
                    // New problem
                    problemXML = new StringBuilder();
                    problemXMLMap.put(problemId, problemXML);
                    problemIdList.add(problemId);
                }
                problemXML.append(resultSet.getString("DETAIL"));
            }
        };
        getJdbcTemplate().query(sqlBuf.toString(), args, handler);
        List<Problem> problemList = new ArrayList<Problem>();
        for (String problemId : problemIdList) {
            StringBuilder problemXML = problemXMLMap.get(problemId);
            problemList.add(problemDigestor.parseProblem(database, problemId, problemXML.toString()));
        }
        return problemList;
    }

    /**
     * The analysis row must exist first, because its generated id is the foreign key and the
     * problem-id prefix for every summary.
     */
    @Override
    public void saveAnalysisResults(DatabaseAnalysisResults analysisResults) {
        long analysisId = saveAnalysisSummary(analysisResults);
        saveProblemSummary(analysisResults, analysisId);
    }

    private long getNextAnalysisId(Integer dbId) {
        // Keys are generated per database id and base table name.
        return keyGeneratorDao.generateKey(dbId, "CON_PROBLEM_ANALYSIS");
    }

    private long saveAnalysisSummary(final DatabaseAnalysisResults analysisResults) {
        Integer dbId = analysisResults.getDatabase().getId();
        String sql = "insert into CON_PROBLEM_ANALYSIS_" + dbId + " (ID,RUNTIME,STARTTIME,ENDTIME,PROBLEM_COUNT,USER_RUN)" +
                " values (?,?,?,?,?,?)";

        Calendar runTimestamp = new GregorianCalendar();
        runTimestamp.setTimeInMillis(analysisResults.getAnalysisTime());

        Calendar startTimestamp = new GregorianCalendar();
        startTimestamp.setTimeInMillis(analysisResults.getStartTime());
        Calendar endTimestamp = new GregorianCalendar();
        endTimestamp.setTimeInMillis(analysisResults.getEndTime());

        // A scheduled run stores NULL instead of "N"; readers only test for "Y".
        String userInitiatedAnalysis = analysisResults.isUserInitiatedAnalysis() ? "Y" : null;

        long nextId = getNextAnalysisId(dbId);
        Object[] args = new Object[] { nextId, runTimestamp, startTimestamp, endTimestamp,
                (long) analysisResults.getProblemCount(), userInitiatedAnalysis };
        int[] types = new int[] { Types.NUMERIC, Types.TIMESTAMP, Types.TIMESTAMP, Types.TIMESTAMP, Types.NUMERIC, Types.VARCHAR };
        getJdbcTemplate().update(sql, args, types);
        return nextId;
    }

    /**
     * Writes one summary row per problem, followed at once by that problem's detail rows.
     */
    private void saveProblemSummary(final DatabaseAnalysisResults analysisResults, long analysisId) {
        Problem[] problems = analysisResults.getProblems();
        Integer dbId = analysisResults.getDatabase().getId();
        String sql = "insert into CON_PROBLEM_SUMMARY_" + dbId + " (ANALYSISID,PROBLEMID,CATEGORY,ALARMLEVEL,SCORE,ITEM,SUMMARY)" +
                " values (?,?,?,?,?,?,?)";
        int[] types = new int[] { Types.NUMERIC, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.NUMERIC, Types.VARCHAR, Types.VARCHAR };
        for (int i=0; i<problems.length; i++) {
            Problem problem = problems[i];
            // Problem ids combine the analysis id with a 1-based position, e.g. the third problem
            // of analysis 42 becomes "42-3".
            String problemId = analysisId + "-" + String.valueOf(i+1);
            Object[] args = new Object[] { analysisId, problemId, problem.getCategory().getName(), problem.getAlarmLevel().toString(), problem.getAdjustedScore(), problem.getItem(), problem.getSummary() };
            getJdbcTemplate().update(sql, args, types);
            saveProblemDetail(dbId, problem, problemId);
        }
    }

    /**
     * Stores the problem's XML as rows numbered P = 0, 1, 2 and so on in chunk order, which the
     * readers sort by to reassemble it.
     */
    private void saveProblemDetail(Integer databaseId, Problem problem, String problemId) {
        String problemXML = ((AbstractProblem) problem).toXML();
        // break the XML into 2000 character length chunks
        int maxChunkSize = 2000;
        String[] chunkArray = StringUtils.chunkString(problemXML, maxChunkSize);
        String sql = "insert into CON_PROBLEM_DETAIL_" + databaseId + " (PROBLEMID,P,DETAIL)" +
                " values (?,?,?)";
        int[] types = new int[] { Types.VARCHAR, Types.NUMERIC, Types.VARCHAR };
        for (int i=0; i<chunkArray.length; i++) {
            Object[] args = new Object[] { problemId, i, chunkArray[i] };
            getJdbcTemplate().update(sql, args, types);
        }
    }

    /**
     * Deletion runs child-first: detail rows are found through summary rows, so summaries must
     * still exist when details go, and the analysis row is removed last.
     */
    @Override
    public void deleteAnalysisResults(MonitoredDatabase database, String analysisId) {
        Integer dbId = database.getId();
        removeProblemDetails(dbId, analysisId);
        removeProblemSummaries(dbId, analysisId);
        removeAnalysisSummaries(dbId, analysisId);
    }

    /**
     * Removes every analysis ending at or before endTime, with all of its summaries and details,
     * in the same child-first order.
     */
    @Override
    public void deleteAnalysisResults(MonitoredDatabase database, long endTime) {
        Integer dbId = database.getId();
        Calendar max = new GregorianCalendar();
        max.setTimeInMillis(endTime);
        removeProblemDetails(dbId, max);
        removeProblemSummaries(dbId, max);
        removeAnalysisSummaries(dbId, max);
    }

    /**
     * Deletes only analyses that do not cover a full day among those ending by endTime; exclusions
     * are off, so summaries with excluded SQL still count.
     */
    @Override
    public void deletePartialDayAnalysisResults(MonitoredDatabase database, long endTime) {
        List<DatabaseAnalysisSummary> analysisList = getAnalysisSummaries(database, 0, endTime, false);
        for (DatabaseAnalysisSummary analysisSummary : analysisList) {
            if (!analysisSummary.isFullDayAnalysis()) {
                deleteAnalysisResults(database, analysisSummary.getAnalysisId());
            }
        }
    }

    /**
     * A String argument is treated as one analysis id; any other value is bound as a timestamp and
     * matches every analysis ending at or before it.
     */
    private void removeProblemDetails(Integer databaseId, Object maxOrString) {
        Object[] removeProblemArgs = new Object[1];
        int[] removeProblemArgTypes = new int[1];
        String sql = "delete from CON_PROBLEM_DETAIL_" + databaseId + " where PROBLEMID in (select PROBLEMID from CON_PROBLEM_SUMMARY_" + databaseId + " where ANALYSISID";
        if (maxOrString instanceof String) {
            sql += "=?)";
            removeProblemArgTypes[0] = Types.NUMERIC;
        } else {
            sql += " in (select ID from CON_PROBLEM_ANALYSIS_" + databaseId + " where ENDTIME<=?))";
            removeProblemArgTypes[0] = Types.TIMESTAMP;
        }
        removeProblemArgs[0] = maxOrString;
        getJdbcTemplate().update(sql, removeProblemArgs, removeProblemArgTypes);
    }

    /**
     * Same id-or-timestamp rule as removeProblemDetails; the time form uses the analysis table, so
     * it must run before analyses are removed.
     */
    private void removeProblemSummaries(Integer databaseId, Object maxOrString) {
        Object[] removeProblemSummaryArgs = new Object[1];
        int[] removeProblemSummaryArgTypes = new int[1];
        String sql = "delete from CON_PROBLEM_SUMMARY_" + databaseId + " where ANALYSISID";
        if (maxOrString instanceof String) {
            sql += "=?";
            removeProblemSummaryArgTypes[0] = Types.NUMERIC;
        } else {
            sql += " in (select ID from CON_PROBLEM_ANALYSIS_" + databaseId + " where ENDTIME<=?)";
            removeProblemSummaryArgTypes[0] = Types.TIMESTAMP;
        }
        removeProblemSummaryArgs[0] = maxOrString;
        getJdbcTemplate().update(sql, removeProblemSummaryArgs, removeProblemSummaryArgTypes);
    }

    /**
     * Final step of both delete paths; a String deletes one analysis by ID, any other value
     * deletes all with ENDTIME at or before it.
     */
    private void removeAnalysisSummaries(Integer databaseId, Object maxOrString) {
        Object[] removeAnalysisArgs = new Object[1];
        int[] removeAnalysisArgTypes = new int[1];
        String sql = "delete from CON_PROBLEM_ANALYSIS_" + databaseId + " where ";
        if (maxOrString instanceof String) {
            sql += "ID=?";
            removeAnalysisArgTypes[0] = Types.NUMERIC;
        } else {
            sql += "ENDTIME<=?";
            removeAnalysisArgTypes[0] = Types.TIMESTAMP;
        }
        removeAnalysisArgs[0] = maxOrString;
        getJdbcTemplate().update(sql, removeAnalysisArgs, removeAnalysisArgTypes);
    }

    /**
     * Works out the most severe alarm level among the problems of the newest analysis, with the
     * end time of that analysis. The result is the database's default level and time 0 when
     * nothing is more severe or no analysis exists.
     */
    @Override
    public ProblemAlarmLevel getCurrentAlarmLevel(MonitoredDatabase database) {
        final String dbId = database.getId().toString();
        StringBuilder sqlBuf = new StringBuilder();
        switch (getRepositoryDatabaseType()) {
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
            case MYSQL: {
                // The outer join keeps the newest analysis even when it has no problems; its NULL
                // level becomes 'Normal', and distinct leaves one row per level.
                sqlBuf.append("select distinct coalesce(PS.ALARMLEVEL,'Normal') ALARMLEVEL,PA.ENDTIME");
                sqlBuf.append(" from (").append("select ID,ENDTIME").append(" from CON_PROBLEM_ANALYSIS_").append(dbId).append(" where ENDTIME=(");
                sqlBuf.append("select max(ENDTIME) from CON_PROBLEM_ANALYSIS_").append(dbId).append(')').append(") PA");
                sqlBuf.append(" left outer join CON_PROBLEM_SUMMARY_").append(dbId).append(" PS on PS.ANALYSISID=PA.ID");
                break;
            }
            // Oracle gets the same query written with nvl and (+) outer-join syntax.
            case ORACLE: {
                sqlBuf.append("select distinct nvl(PS.ALARMLEVEL,'Normal') ALARMLEVEL,PA.ENDTIME");
                sqlBuf.append(" from (").append("select ID,ENDTIME").append(" from CON_PROBLEM_ANALYSIS_").append(dbId).append(" where ENDTIME=(");
                sqlBuf.append("select max(ENDTIME) from CON_PROBLEM_ANALYSIS_").append(dbId).append(')').append(") PA, ").append("CON_PROBLEM_SUMMARY_").append(dbId).append(" PS");
                sqlBuf.append(" where PA.ID = PS.ANALYSISID (+)");
                break;
            }
            default: {
                throw new IllegalArgumentException("Unsupported Repository type" + getRepositoryDatabaseType());
            }
        }
        final List<ProblemAlarmLevel> alarmList = new ArrayList<ProblemAlarmLevel>();
        getJdbcTemplate().query(sqlBuf.toString(), new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                AlarmLevel alarmLevel = AlarmLevel.fromString(rs.getString(1));
                long endTime = rs.getTimestamp(2).getTime();
                alarmList.add(new ProblemAlarmLevel(alarmLevel, endTime));
            }
        });

        // Starts from the database's default level, and a row replaces it only when strictly more
        // severe, so ties keep the earlier value and the end time stays 0 until something beats
        // the default.
        AlarmLevel alarmLevel = AlarmLevel.getDefaultAlarmLevel(database);
        long analysisEndTime = 0;
        for (ProblemAlarmLevel problemAlarm : alarmList) {
            if (problemAlarm.getAlarmLevel().isMoreSevere(alarmLevel)) {
                analysisEndTime = problemAlarm.getAnalysisEndTime();
                alarmLevel = problemAlarm.getAlarmLevel();
            }
        }
        return new ProblemAlarmLevel(alarmLevel, analysisEndTime);
    }

    /**
     * Removing any earlier silence first keeps this method from leaving two rows for the same
     * category and item.
     */
    @Override
    public void disableProblemItem(MonitoredDatabase database, ProblemCategory category, String item, Long activateDate) {
        removeProblemItemFromDisabled(database, category, item);
        String sql = "insert into CON_PROBLEM_SILENCE_" + database.getId() + " (CATEGORY,ITEM,SILENCE_DATE,ACTIVATE_DATE) values (?,?,?,?)";

        // The silence date is the current time; a null activateDate stores NULL, which the
        // disabled-item queries treat as silenced with no end.
        GregorianCalendar silenceDate = new GregorianCalendar();
        Calendar activateDateCal = null;
        if (activateDate != null) {
            activateDateCal = new GregorianCalendar();
            activateDateCal.setTimeInMillis(activateDate);
        }
        Object[] args = new Object[] { category.toString(), item, silenceDate, activateDateCal };
        int[] types = new int[] { Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP };
        getJdbcTemplate().update(sql, args, types);
    }

    @Override
    public boolean isProblemAnalysisEnabled(MonitoredDatabase database, ProblemCategory category, String item) {
        // Counts only silence rows whose ACTIVATE_DATE is in the future or NULL, so an expired
        // silence reports as enabled.
        String sql = "select count(1) from CON_PROBLEM_SILENCE_" + database.getId() + " where CATEGORY = ? AND ITEM = ? AND (ACTIVATE_DATE>? or ACTIVATE_DATE IS NULL)";
        Object[] args = new Object[] { category.toString(), item, new GregorianCalendar() };
        int[] types = new int[] { Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP };
        int count = getJdbcTemplate().queryForObject(sql, args, types, Integer.class);
        // Any single active silence row makes the item count as disabled.
        return count == 0;
    }

    @Override
    public void removeProblemItemFromDisabled(MonitoredDatabase database, ProblemCategory category, String item) {
        String sql = "delete from CON_PROBLEM_SILENCE_" + database.getId() + " where CATEGORY=? and ITEM=?";
        Object[] args = new Object[] { category.toString(), item };
        int[] types = new int[] { Types.VARCHAR, Types.VARCHAR };
        getJdbcTemplate().update(sql, args, types);
    }

    /**
     * Lists items in one category whose silence is still active, meaning ACTIVATE_DATE is later
     * than now or NULL; the list is empty when there are none.
     */
    @Override
    public List<String> getDisabledItemInCategory(MonitoredDatabase database, ProblemCategory category) {
        String sql = "select ITEM from CON_PROBLEM_SILENCE_" + database.getId() + " where CATEGORY=? and (ACTIVATE_DATE>? or ACTIVATE_DATE IS NULL)";
        Object[] args = new Object[] { category.toString(), new GregorianCalendar() };
        int[] types = new int[] { Types.VARCHAR, Types.TIMESTAMP };
        final ArrayList<String> resultList = new ArrayList<String>();
        getJdbcTemplate().query(sql, args, types, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                resultList.add(rs.getString("ITEM"));
            }
        });

        return resultList;
    }

    /**
     * Groups the currently silenced items by category, using the same active rule; categories with
     * no active silence are absent from the map rather than mapped to empty lists.
     */
    @Override
    public Map<ProblemCategory, List<String>> getDisabledItems(MonitoredDatabase database) {
        String sql = "select CATEGORY,ITEM from CON_PROBLEM_SILENCE_" + database.getId() + " where ACTIVATE_DATE>? or ACTIVATE_DATE IS NULL";
        Object[] args = new Object[] { new GregorianCalendar() };
        int[] types = new int[] { Types.TIMESTAMP };
        final Map<ProblemCategory, List<String>> itemMap = new HashMap<ProblemCategory, List<String>>();
        getJdbcTemplate().query(sql, args, types, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                ProblemCategory category = ProblemCategory.fromString(rs.getString("CATEGORY"));
                // computeIfAbsent creates each category's list on its first row, and later rows
                // add to the same list.
                List<String> itemList = itemMap.computeIfAbsent(category, pc -> new ArrayList<String>());
                itemList.add(rs.getString("ITEM"));
            }
        });
        return itemMap;
    }
}
