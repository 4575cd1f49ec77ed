package com.telletix.dpa.database.whatif.dao;

import com.telletix.dpa.database.whatif.domain.WhatIfAnalysisStep;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

/**
 * Repository access of the what-if analysis: the index analysis of a day as input, the
 * recommended indexes (CON_WHATIF_IDX_n) and the statements they serve (CON_WHATIF_SRC_n) as
 * output.
 */
public interface WhatIfJobDao {

    /**
     * The plan steps the index analysis scored on the day, with their tables.
     */
    List<WhatIfAnalysisStep> getAnalysisSteps(int databaseId, ZonedDateTime day);

    /**
     * Per statement of the day: [wait seconds, executions].
     */
    Map<Long, long[]> getSqlWaitAndExecutions(int databaseId, ZonedDateTime day);

    /**
     * The id of the recommended index on the table and columns, created when there is none.
     */
    long getOrCreateIndex(int databaseId, String database, String schema, String table, String columns,
                          String indexSql, int origin);

    /**
     * Replaces the statements of the index for the day.
     */
    void saveIndexSources(int databaseId, long indexId, ZonedDateTime day, List<IndexSource> sources);

    /**
     * A statement an index would serve, with its estimated savings.
     */
    final class IndexSource {

        /**
         * Statement hash; together with planHash it identifies one source, because the job groups
         * a statement's steps by both hashes.
         */
        private final long sqlHash;
        private final long planHash;
        /**
         * The distinct step numbers of the plan in the order they were first met, comma separated,
         * e.g. "3,5".
         */
        private final String planSteps;
        /**
         * The summed step scores in percent, capped at 100 by the job.
         */
        private final double estimatedSaving;
        /**
         * Wait seconds times estimatedSaving / 100, rounded: 200 seconds at 37.5 percent gives 75.
         */
        private final long estimatedWaitSaving;
        private final long executions;
        private final long waitSeconds;

        /**
         * Executions come before waitSeconds here, the reverse of the [wait, executions] array of
         * getSqlWaitAndExecutions. Both are long, so swapping them still compiles.
         */
        public IndexSource(final long sqlHash, final long planHash, final String planSteps, final double estimatedSaving,
                           final long estimatedWaitSaving, final long executions, final long waitSeconds) {
            this.sqlHash = sqlHash;
            this.planHash = planHash;
            this.planSteps = planSteps;
            this.estimatedSaving = estimatedSaving;
            this.estimatedWaitSaving = estimatedWaitSaving;
            this.executions = executions;
            this.waitSeconds = waitSeconds;
        }

        public long getSqlHash() {
            return sqlHash;
        }

        public long getPlanHash() {
            return planHash;
        }

        public String getPlanSteps() {
            return planSteps;
        }

        public double getEstimatedSaving() {
            return estimatedSaving;
        }

        public long getEstimatedWaitSaving() {
            return estimatedWaitSaving;
        }

        public long getExecutions() {
            return executions;
        }

        public long getWaitSeconds() {
            return waitSeconds;
        }
    }
}
