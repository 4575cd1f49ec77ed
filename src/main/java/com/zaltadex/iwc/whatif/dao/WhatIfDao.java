package com.zaltadex.iwc.whatif.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.telletix.dpa.database.whatif.domain.WhatIfIndexDetail;
import com.telletix.dpa.database.whatif.domain.WhatIfRecommendation;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

/**
 * Repository reads of the what-if analysis (CON_WHATIF_IDX_n, CON_WHATIF_SRC_n) and of the
 * index analysis it starts from.
 */
public interface WhatIfDao {

    /**
     * day must equal the stored day exactly, so pass a start of day.
     */
    List<WhatIfRecommendation> getRecommendations(int databaseId, ZonedDateTime day);

    List<WhatIfIndexDetail> getIndexDetails(int databaseId, long indexId, ZonedDateTime day);

    /**
     * @return false if there is no such index
     */
    boolean setDismissed(int databaseId, long indexId, boolean dismissed);

    /**
     * True if the index table has any row at all, for any day, dismissed or not.
     */
    boolean hasRecommendedIndexes(int databaseId);

    /**
     * @return the last analysed time, or null if the index analysis never ran
     */
    ZonedDateTime getLatestIndexAnalysisTime(int databaseId);

    /**
     * The tables of the scored plan steps, keyed by database for PostgreSQL and by schema
     * otherwise.
     */
    Map<String, List<String>> getAnalysedTables(int databaseId, DatabaseType databaseType);

    /**
     * The filters of the plan steps the index analysis scored on the day.
     *
     * @param planTablePrefix the prefix of the plan table, e.g. "CONMPT_"
     */
    List<PlanStepFilter> getPlanStepFilters(int databaseId, ZonedDateTime day, String planTablePrefix);

    /**
     * The filter of one plan step and the table it reads.
     */
    final class PlanStepFilter {

        /**
         * These three fields name the plan step and form the key
         * planHash.sqlHash.FILTER.stepNumber in the service.
         */
        private final long planHash;
        private final long sqlHash;
        private final int stepNumber;
        /**
         * Schema and table as stored in the plan table. The service matches them to
         * information_schema ignoring case.
         */
        private final String schema;
        private final String table;
        /**
         * May be the filter of the parent FILTER step when the step has none of its own.
         */
        private final String filter;

        public PlanStepFilter(final long planHash, final long sqlHash, final int stepNumber, final String schema,
                              final String table, final String filter) {
            this.planHash = planHash;
            this.sqlHash = sqlHash;
            this.stepNumber = stepNumber;
            this.schema = schema;
            this.table = table;
            this.filter = filter;
        }

        public long getPlanHash() {
            return planHash;
        }

        public long getSqlHash() {
            return sqlHash;
        }

        public int getStepNumber() {
            return stepNumber;
        }

        public String getSchema() {
            return schema;
        }

        public String getTable() {
            return table;
        }

        public String getFilter() {
            return filter;
        }
    }
}
