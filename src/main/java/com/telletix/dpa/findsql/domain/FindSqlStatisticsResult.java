/*
 * A statistics summary for one SQL: total wait time, execution count, last time seen, and a list
 * of strings for each dimension, where the request types use numeric ids. It is made through the
 * nested Builder, whose with methods can be chained in any order and called again to overwrite a
 * value. build() reads the current values into a new result, so one builder can produce several
 * results.
 */
package com.telletix.dpa.findsql.domain;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

public class FindSqlStatisticsResult {
    private final double totalWaitTime;
    private final long executions;
    private final ZonedDateTime lastSeen;
    /**
     * Lists keep order and allow repeats, unlike the id sets used in the request types.
     */
    private final Map<FindSqlDimension, List<String>> dimensions;

    public FindSqlStatisticsResult(double totalWaitTime,
                                   long executions,
                                   ZonedDateTime lastSeen,
                                   Map<FindSqlDimension, List<String>> dimensions) {
        this.totalWaitTime = totalWaitTime;
        this.executions = executions;
        this.lastSeen = lastSeen;
        this.dimensions = dimensions;
    }

    @Override
    public String toString() {
        // The label reads FindSqlStatistics rather than the class name, so that is the text that
        // appears in printed output.
        return "FindSqlStatistics{" +
                "totalWaitTime=" + totalWaitTime +
                ", executions=" + executions +
                ", lastSeen=" + lastSeen +
                ", dimensions=" + dimensions +
                '}';
    }

    public double getTotalWaitTime() {
        return totalWaitTime;
    }

    public long getExecutions() {
        return executions;
    }

    public ZonedDateTime getLastSeen() {
        return lastSeen;
    }

    public Map<FindSqlDimension, List<String>> getDimensions() {
        return dimensions;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private double totalWaitTime;
        private long executions;
        private ZonedDateTime lastSeen;
        /**
         * Stays null unless withDimensions is called, in which case getDimensions on the built
         * result returns null; the map is kept by reference.
         */
        private Map<FindSqlDimension, List<String>> dimensions;

        public Builder withTotalWaitTime(double totalWaitTime) {
            this.totalWaitTime = totalWaitTime;
            return this;
        }

        public Builder withExecutions(long executions) {
            this.executions = executions;
            return this;
        }

        public Builder withLastSeen(ZonedDateTime lastSeen) {
            this.lastSeen = lastSeen;
            return this;
        }

        public Builder withDimensions(Map<FindSqlDimension, List<String>> dimensions) {
            this.dimensions = dimensions;
            return this;
        }

        public FindSqlStatisticsResult build() {
            return new FindSqlStatisticsResult(totalWaitTime, executions, lastSeen, dimensions);
        }
    }
}
