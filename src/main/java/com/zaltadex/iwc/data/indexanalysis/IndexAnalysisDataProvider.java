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

    List<InefficientSqlOnTable> getInefficientSqlsOnTable(MonitoredDatabase db, long tableId, ZonedDateTime startTime, boolean failed);

    ObjectName getFqTableById(MonitoredDatabase db, long tableId);

    SqlExecutionDetails getSqlExecutionDetails(MonitoredDatabase db, ZonedDateTime fromTime, long sqlId);

    IndexAdvisor getTableIndexAdviceById(MonitoredDatabase db, ZonedDateTime fromTime);

    List<IndexRecommendation> getIndexRecommendationsForSql(MonitoredDatabase db, long tableFqId, ZonedDateTime fromTime, long sqlHash);

    List<IndexAdvisor> getTableAdvisorDataForSql(MonitoredDatabase db, ZonedInterval time, long sqlId);

    Double getAverageDataChurn(MonitoredDatabase db, long tableId);

    /**
     * currentAnalysisTime is a raw long while time is a date; callers must pass both, as the
     * signature gives no link between them.
     */
    List<RecommendedIndexForSQL> getRecommendedByOtherSqls(MonitoredDatabase db, long currentSqlId, long tableId, long sqlId, long currentAnalysisTime, LocalDate time);

    List<HighIOPlan> getHighIOPlans(MonitoredDatabase db, long sqlId, long highIOPlanId, ZonedDateTime atTime);

    List<SqlPlan> getSqlPlans(MonitoredDatabase db, long sqlId, long highIOPlanId, ZonedDateTime atTime);

    /**
     * Takes no database, so the level covers whatever scope the implementation chooses, looking
     * hoursBack hours before atTime.
     */
    AlarmLevel getIaAlarmLevel(int hoursBack, ZonedDateTime atTime);

    /**
     * The failed flag is passed through as given; getInefficientSqlsOnTable takes the same flag.
     */
    List<IndexRecommendationPerPlan> latestRecommendationsByPlanHash(MonitoredDatabase db, long sqlId, ZonedInterval atTime, boolean failed);
}
