/*
 * Accumulates, across all matchers, a histogram of matched text lengths in 1 KB rows and per-row
 * counts of each match type, with rows chosen by the tracked query size. insertEntry counts only
 * results that differ from the cached previous result and tallies them in local arrays. It then
 * adds them to the shared arrays while holding a lock on the array or row. The getters turn the
 * counters into CSV-style rows with percentages, or into per-bucket objects.
 */
package com.zaltadex.idc.database.service.postgres;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Collects SQL text length and matching effectiveness statistics of the PostgreSQL text matcher.
 */
public final class PostgreSQLTextMatcherStatisticsCollector {

    private static PostgreSQLTextMatcherStatisticsCollector instance;
    /**
     * Rows 0 to 9 each cover 1024 characters; row 10 collects everything from 10240 up.
     */
    static final int MAX_SQL_TEXT_LENGTH_COLUMNS = 11;                 // buckets of length up to 10KB + bucket for 10+KB
    private static final int MAX_MATCHING_EFFECTIVENESS_COLUMNS = 11;  // buckets of length up to 10KB + bucket for 10+KB

    /**
     * Counts by the length of the matched text's hash form, not of the event text.
     */
    private final long[] sqlTextHistogram;
    /**
     * One row per size bucket and one column per match type, indexed by its id.
     */
    @VisibleForTesting
    final long[][] matchEffectivenessCounters;


    private PostgreSQLTextMatcherStatisticsCollector() {
        this.sqlTextHistogram = new long[MAX_SQL_TEXT_LENGTH_COLUMNS];
        this.matchEffectivenessCounters = new long[MAX_MATCHING_EFFECTIVENESS_COLUMNS][PostgreSQLMatchType.values().length];
        // Only the length histogram is restored, and only its first 11 values; the effectiveness
        // counters start at zero.
        long[] previousHistogram = PostgreSQLTextMatcherStatisticsLogger.loadStatistics();

        if (previousHistogram != null) {
            System.arraycopy(previousHistogram, 0, this.sqlTextHistogram, 0, MAX_SQL_TEXT_LENGTH_COLUMNS);
        }
    }

    /**
     * Created on the first call; the null check is repeated inside the class lock so two threads
     * racing on that call do not both construct it.
     */
    public static PostgreSQLTextMatcherStatisticsCollector getInstance() {
        if (instance == null) {
            synchronized (PostgreSQLTextMatcherStatisticsCollector.class) {
                if (instance == null) {
                    instance = new PostgreSQLTextMatcherStatisticsCollector();
                }
            }
        }
        return instance;
    }

    /**
     * Inserts entry to sqlText length histogram and matching effectiveness statistics.
     */
    void insertEntry(Map<Long, PostgreSQLMatchRecord> matchingResults, int pgTrackActivityQuerySize, Map<Long, PostgreSQLMatchCacheRecord> matchingCacheMap) {
        long[] privateSqlTextHistogram = new long[MAX_SQL_TEXT_LENGTH_COLUMNS];
        long[] privateMatchEffectivenessCounters = new long[PostgreSQLMatchType.values().length];

        matchingResults.forEach((sqlHash, matchRecord) -> {
            final PostgreSQLMatchCacheRecord matchingCacheRecord = matchingCacheMap.get(sqlHash);
            // A result counts only when nothing is cached for its SQL hash, or its type or
            // matched-text hash differs, so a query matched the same way again is not counted
            // while its entry stays cached.
            boolean resultsChanged =
                    matchingCacheRecord == null || matchRecord.getMatchType() != matchingCacheRecord.getMatchType() || matchRecord.getSqlTextHash() != matchingCacheRecord.getMatchedSqlHash();

            if (resultsChanged) {
                // For example, a matched text of 2500 characters goes to row 2500 / 1024 = 2; one
                // of 20000 characters gives 19, which is capped to row 10.
                privateSqlTextHistogram[computeLengthRow(matchRecord.getNormalizedSqlText().getSqlTextForSqlHash().length(), MAX_SQL_TEXT_LENGTH_COLUMNS)]++;
                privateMatchEffectivenessCounters[matchRecord.getMatchType().getId()]++;
            }
        });

        // The whole batch lands in one effectiveness row chosen by the tracked query size, while
        // the histogram is filled per text length.
        insertMatchingEffectivenessEntry(privateMatchEffectivenessCounters, pgTrackActivityQuerySize);
        insertSqlLengthEntry(privateSqlTextHistogram);
    }

    List<String[]> getLengthStatistics() {
        List<String[]> statistics = new ArrayList<>();
        long total = Arrays.stream(sqlTextHistogram).sum();

        for (int i = 0; i < MAX_SQL_TEXT_LENGTH_COLUMNS; i++) {
            String[] statsEntry = new String[3];
            // Labels are inclusive ranges such as "1024 - 2047" for row 1, and percentages are of
            // the total over all rows.
            statsEntry[0] = i == MAX_SQL_TEXT_LENGTH_COLUMNS - 1 ? "above 10KB" : (i * 1024L) + " - " + ((i + 1L) * 1024L - 1);
            statsEntry[1] = Long.toString(sqlTextHistogram[i]);
            statsEntry[2] = getPercentageOutput(sqlTextHistogram[i], total);
            statistics.add(statsEntry);
        }
        return statistics;
    }

    List<String[]> getEffectivenessStatistics() {
        List<String[]> statistics = new ArrayList<>();
        String date = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
        for (int i = 0; i < MAX_MATCHING_EFFECTIVENESS_COLUMNS; i++) {
            long total = Arrays.stream(matchEffectivenessCounters[i]).sum();
            // Rows with no counts are left out. Each row gives the date, size label, EXACT,
            // TRUNCATED and HEURISTIC shares, the matched share (all but NONE), the NONE share and
            // the total.
            if (total > 0) {
                String[] statsEntry = new String[PostgreSQLMatchType.values().length + 4];
                statsEntry[0] = date;
                statsEntry[1] = (i + 1) + " KB";
                statsEntry[2] = getPercentageOutput(matchEffectivenessCounters[i][PostgreSQLMatchType.EXACT.getId()], total);
                statsEntry[3] = getPercentageOutput(matchEffectivenessCounters[i][PostgreSQLMatchType.TRUNCATED.getId()], total);
                statsEntry[4] = getPercentageOutput(matchEffectivenessCounters[i][PostgreSQLMatchType.HEURISTIC.getId()], total);
                statsEntry[5] = getPercentageOutput(total - matchEffectivenessCounters[i][PostgreSQLMatchType.NONE.getId()], total);
                statsEntry[6] = getPercentageOutput(matchEffectivenessCounters[i][PostgreSQLMatchType.NONE.getId()], total);
                statsEntry[7] = Long.toString(total);
                statistics.add(statsEntry);
            }
        }
        return statistics;
    }

    public List<PostgreSQLMatcherStatsPerBucket> getAggregatedEffectivenessStatistics() {
        return Stream.iterate(0, a -> a < MAX_MATCHING_EFFECTIVENESS_COLUMNS, a -> a + 1)
                .map(bucketId -> {
                    int bucketLowerLimit = bucketId * 1024;
                    // Bucket 3 spans 3072 to 4095; the last bucket has no upper end, so its limit
                    // is Integer.MAX_VALUE.
                    int bucketUpperLimit = (bucketId + 1 >= MAX_MATCHING_EFFECTIVENESS_COLUMNS) ? Integer.MAX_VALUE : bucketLowerLimit + 1023;
                    long totalQueries = Arrays.stream(matchEffectivenessCounters[bucketId]).sum();
                    long matchedQueries = totalQueries - matchEffectivenessCounters[bucketId][PostgreSQLMatchType.NONE.getId()];

                    return new PostgreSQLMatcherStatsPerBucket(bucketLowerLimit, bucketUpperLimit, totalQueries, matchedQueries);
                })
                .collect(Collectors.toList());
    }

    private void insertSqlLengthEntry(long[] privateSqlTextHistogram) {
        synchronized (sqlTextHistogram) {
            for (int i = 0; i < MAX_SQL_TEXT_LENGTH_COLUMNS; i++) {
                sqlTextHistogram[i] = sqlTextHistogram[i] + privateSqlTextHistogram[i];
            }
        }
    }

    @VisibleForTesting
    void insertMatchingEffectivenessEntry(long[] privateMatchingEffectivenessCounters, int activityTrackQuerySizeBucket) {
        // A tracked size of 4096 lands in row 4, and any size of 10240 or more lands in row 10.
        int lengthRow = computeLengthRow(activityTrackQuerySizeBucket, MAX_MATCHING_EFFECTIVENESS_COLUMNS);

        synchronized (matchEffectivenessCounters[lengthRow]) {
            for (int i = 0; i < PostgreSQLMatchType.values().length; i++) {
                matchEffectivenessCounters[lengthRow][i] = matchEffectivenessCounters[lengthRow][i] + privateMatchingEffectivenessCounters[i];
            }
        }
    }

    private int computeLengthRow(int textLength, int columnNumber) {
        return Math.min(textLength / 1024, columnNumber - 1);
    }

    private String getPercentageOutput(long number, long total) {
        if (total == 0) {
            return "0.00%";
        }

        // Locale.US keeps a dot as the decimal separator; 1 of 3 gives "33.33%".
        return String.format(Locale.US, "%.2f%%", (((double) number) / total) * 100);
    }
}
