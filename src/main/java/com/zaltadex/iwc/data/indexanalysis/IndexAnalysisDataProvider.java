package com.zaltadex.iwc.data.indexanalysis;

import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.data.indexanalysis.domain.HighIOPlan;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexAdvisor;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexRecommendation;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexRecommendationPerDay;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexRecommendationPerPlan;
import com.zaltadex.iwc.data.indexanalysis.domain.InefficientSqlOnTable;
import com.zaltadex.iwc.data.indexanalysis.domain.RecommendedIndexForSQL;
import com.zaltadex.iwc.data.indexanalysis.domain.SqlExecutionDetails;
import com.zaltadex.iwc.data.indexanalysis.domain.SqlPlan;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.List;

/**
 * Reads index analysis data for a monitored database, by table, SQL, plan or advisor id.
 */
public interface IndexAnalysisDataProvider {
    List<IndexRecommendationPerDay> getIndexRecommendationPerDay(MonitoredDatabase db, long tableId);

    List<InefficientSqlOnTable> getInefficientSqlsOnTable(MonitoredDatabase db, long tableId, ZonedDateTime startTime, boolean showOracleSqlId);

    ObjectName getFqTableById(MonitoredDatabase db, long tableId);

    SqlExecutionDetails getSqlExecutionDetails(MonitoredDatabase db, ZonedDateTime fromTime, long sqlId);

    IndexAdvisor getTableIndexAdviceById(MonitoredDatabase db, ZonedDateTime fromTime);

    List<IndexRecommendation> getIndexRecommendationsForSql(MonitoredDatabase db, long tableFqId, ZonedDateTime fromTime, long sqlHash);

    List<IndexAdvisor> getTableAdvisorDataForSql(MonitoredDatabase db, ZonedInterval interval, long sqlId);

    Double getAverageDataChurn(MonitoredDatabase db, long tableId);

    /**
     * step is a raw plan step number while day is a date; callers must pass both, as the
     * signature gives no link between them.
     */
    List<RecommendedIndexForSQL> getRecommendedByOtherSqls(MonitoredDatabase db, long tableFqId, long sqlHash, long planHash, long step, LocalDate day);

    List<HighIOPlan> getHighIOPlans(MonitoredDatabase db, long tableFqId, long sqlHash, ZonedDateTime atTime);

    List<SqlPlan> getSqlPlans(MonitoredDatabase db, long tableFqId, long sqlHash, ZonedDateTime atTime);

    /**
     * Takes the database id rather than a monitored database, and reads the level for the day of
     * atTime.
     */
    AlarmLevel getIaAlarmLevel(int dbId, ZonedDateTime atTime);

    /**
     * The showOracleSqlId flag is passed through as given; getInefficientSqlsOnTable takes the same flag.
     */
    List<IndexRecommendationPerPlan> latestRecommendationsByPlanHash(MonitoredDatabase db, long planHash, ZonedInterval interval, boolean showOracleSqlId);
}
