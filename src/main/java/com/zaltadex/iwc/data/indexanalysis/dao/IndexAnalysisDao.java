/*
 * Declares the read operations of index analysis. Each method takes the database to read plus
 * table, SQL or plan ids and a time, day or interval, and returns domain objects or maps keyed by
 * ids. Ids carried in the results, such as an advice's table id, an inefficient SQL's hash or a
 * high-IO plan's hash, match other methods' parameters, so a caller can go from table to statement
 * to plan.
 */
package com.zaltadex.iwc.data.indexanalysis.dao;

import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.data.indexanalysis.domain.HighIOPlan;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexAdvice;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexAdvisor;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexRecommendationPerDay;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexRecommendationPerPlan;
import com.zaltadex.iwc.data.indexanalysis.domain.InefficientSqlOnTable;
import com.zaltadex.iwc.data.indexanalysis.domain.PlanAdvice;
import com.zaltadex.iwc.data.indexanalysis.domain.RecommendedIndexForSQL;
import com.zaltadex.iwc.data.indexanalysis.domain.SqlExecutionDetails;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

public interface IndexAnalysisDao {
    List<IndexRecommendationPerDay> getIndexRecommendationPerDay(MonitoredDatabase monitoredDatabase, long tableFqId);

    /**
     * showOracleSqlId is also taken by getRecommendedByOtherSqls and
     * getLatestRecommendationsByPlan.
     */
    List<InefficientSqlOnTable> getInefficientSqlsOnTable(MonitoredDatabase monitoredDatabase, long fqTableId, ZonedDateTime date, boolean showOracleSqlId);

    ObjectName getFqTableById(MonitoredDatabase monitoredDatabase, long fqTableId);

    SqlExecutionDetails getSqlExecutionDetails(MonitoredDatabase monitoredDatabase, ZonedDateTime date, long sqlHash);

    /**
     * Each HighIOPlan returned carries its plan hash and its steps keyed by step number, which are
     * the values getRecommendedByOtherSqls and getLatestRecommendationsByPlan take.
     */
    List<HighIOPlan> getHighIOPlans(MonitoredDatabase monitoredDatabase, long tableFqId, long sqlHash, ZonedDateTime date);

    List<IndexAdvice> getTableAdvisorData(MonitoredDatabase metadataSourceDatabase, ZonedDateTime runDate);

    /**
     * tableFqId restricts the search to recommendations for one table; the SQL hash, plan hash and
     * step number identify the asking statement and its plan step.
     */
    List<RecommendedIndexForSQL> getRecommendedByOtherSqls(MonitoredDatabase database, long tableFqId, long sqlHash,
                                                           long planHash, long stepNumber, LocalDate date, boolean showOracleSqlId);

    /**
     * Unlike getRecommendedByOtherSqls, it takes no plan hash or step number, and it takes a
     * ZonedDateTime rather than a LocalDate.
     */
    Map<String, Integer> getRecommendedByOtherSqlsCount(MonitoredDatabase database, long tableFqId, long sqlHash,
                                                        ZonedDateTime runDate);

    List<IndexAdvisor> getTableAdvisorDataForSql(MonitoredDatabase monitoredDatabase, ZonedInterval zonedInterval, long sqlHash);

    List<String> getAdvicesForSql(MonitoredDatabase monitoredDatabase, long tableFqId, ZonedDateTime sqlRunDate, long sqlHash);

    /**
     * The final modifiers have no effect on implementing methods; each PlanAdvice in a list also
     * holds its own plan hash besides the Long key.
     */
    Map<Long, List<PlanAdvice>> getAdviceForSqlPerPlanHash(final MonitoredDatabase monitoredDatabase, final long tableFqId, final ZonedDateTime sqlRunDate, final long sqlHash);

    Map<Long, List<String>> getAdvicesPerSql(MonitoredDatabase monitoredDatabase, long tableFqId, ZonedDateTime time);

    Map<Long, List<String>> getAdvicesPerTable(MonitoredDatabase metadataSourceDatabase, ZonedDateTime runDate);

    Map<Long, Integer> getInefficientQueriesCounts(MonitoredDatabase metadataSourceDatabase, ZonedDateTime runDate);

    Map<Long, Double> getWaitTime(MonitoredDatabase metadataSourceDatabase, ZonedDateTime runDate);

    List<IndexRecommendationPerPlan> getLatestRecommendationsByPlan(MonitoredDatabase metadataSourceDatabase, long planHash,
                                                                    ZonedInterval zonedInterval, boolean showOracleSqlId);

    /**
     * The boxed Double lets an implementation return null.
     */
    Double getAverageDataChurn(MonitoredDatabase metadataSourceDatabase, long fqTableId, ZonedInterval zonedInterval,
                               boolean includeUpdates);

    /**
     * The only method keyed by database id instead of a monitored database.
     */
    AlarmLevel getIaAlarmLevel(int dbId, ZonedDateTime runDate);

    /**
     * Answers with a Long-keyed map holding one LocalDate per key.
     */
    Map<Long, LocalDate> getPlanFetchDate(MonitoredDatabase metadataSourceDatabase, List<Long> sqlHashes);
}
