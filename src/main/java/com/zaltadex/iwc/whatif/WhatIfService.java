package com.zaltadex.iwc.whatif;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.telletix.dpa.database.whatif.domain.WhatIfIndexDetail;
import com.telletix.dpa.database.whatif.domain.WhatIfRecommendation;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Reads the indexes recommended by the what-if analysis and the index analysis it starts from.
 */
public interface WhatIfService {

    /**
     * The indexes recommended for the day, with the wait time of the statements they serve that
     * day; the largest estimated saving first.
     */
    List<WhatIfRecommendation> getRecommendations(int databaseId, LocalDate day);

    /**
     * The start of the analysed day, in the zone the analysis runs in.
     */
    ZonedDateTime getRunDayStart(LocalDate day);

    /**
     * Dismisses a recommended index, or brings it back.
     */
    void changeIndexDismissal(MonitoredDatabase database, long indexId, boolean dismissed, String note, String userName);

    /**
     * The statements the index would serve on the day, the largest estimated saving first.
     */
    List<WhatIfIndexDetail> getIndexDetails(int databaseId, long indexId, LocalDate day);

    /**
     * True once indexes have been recommended for the database.
     */
    boolean hasWhatIfData(int databaseId);

    /**
     * The start of the last day the index analysis ran for, or null if it never ran.
     */
    ZonedDateTime getLatestIndexAnalysisDay(int databaseId);

    /**
     * The tables read by the plans the index analysis scored, keyed by the name the monitored
     * database lists its indexes under: the database for PostgreSQL, the schema (owner)
     * otherwise.
     */
    Map<String, List<String>> getListOfPlanCollectedDbs(int databaseId, DatabaseType databaseType);

    /**
     * The columns each scored plan step filters on, keyed "planHash.sqlHash.FILTER.stepNumber":
     * the columns of the step's table, read from the monitored database, that its filter names.
     *
     * @param planCollectedDbs the tables of {@link #getListOfPlanCollectedDbs}
     * @param day the analysed day
     * @param planTablePrefix the prefix of the repository table holding the plan steps
     * @param monitoredDatabaseTemplate access to the monitored database
     */
    Map<String, List<String>> getPredicatesCols(Map<String, List<String>> planCollectedDbs, int databaseId,
                                                ZonedDateTime day, String planTablePrefix,
                                                JdbcTemplate monitoredDatabaseTemplate);
}
