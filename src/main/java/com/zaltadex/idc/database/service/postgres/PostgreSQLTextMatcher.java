/*
 * Matches query texts from wait events, which may be cut short, to full reference texts by prefix,
 * and returns the matched reference text for each event SQL hash. findMatching runs
 * findMatchingRecord for each event. Untruncated events count as exact; truncated ones are
 * compared as prefixes against the reference hash forms, with one retry after dropping the last
 * word. With advanced logging on, results also feed the statistics collector and a per-bucket
 * cache of earlier results, and only results that differ from that cache reach the CSV log.
 */
package com.zaltadex.idc.database.service.postgres;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.telletix.dpa.logging.CsvLogger;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Matches possibly truncated query texts against a collection of full reference query texts.
 */
public class PostgreSQLTextMatcher {

    /**
     * Static and shared by every instance; overwriteCsvLogger replaces it for all of them.
     */
    private static CsvLogger csvLogger = new CsvLogger("com.zaltadex.idc.POSTGRESQL_TEXT_MATCHER");
    private static final int QUERY_LENGTH_LIMIT_FOR_LOGGING = 4096;

    private final int allowTrimWhenMatchingMinLength;
    private final int maxMatchResultsCacheSize;
    private final boolean advancedLoggingEnabled;
    /**
     * Previous match results per bucket index, keyed by SQL hash. Each bucket keeps at most maxMatchResultsCacheSize
     * entries.
     */
    private final Map<Integer, Map<Long, PostgreSQLMatchCacheRecord>> matchingCache = new ConcurrentHashMap<>();

    private final PostgreSQLTextNormalizer sqlTextNormalizer;

    public PostgreSQLTextMatcher(int maxMatchResultsCacheSize, final int allowTrimWhenMatchingMinLength, final PostgreSQLTextNormalizer sqlTextNormalizer, final boolean advancedLoggingEnabled) {
        this.maxMatchResultsCacheSize = maxMatchResultsCacheSize;
        this.allowTrimWhenMatchingMinLength = allowTrimWhenMatchingMinLength;
        this.sqlTextNormalizer = sqlTextNormalizer;
        this.advancedLoggingEnabled = advancedLoggingEnabled;
    }

    /**
     * Outputs map of {@link SQLWaitEvent#getSqlHash()} to matched {@link PostgreSQLText}. Assumes that the source- and
     * referential data result from the same normalization called with the same parameters.
     */
    public Map<Long, PostgreSQLText> findMatching(Map<Long, SQLWaitEvent> sqlWaitEventMap,
            Collection<PostgreSQLText> referenceData, int pgTrackActivityQuerySize, int activityTrackQuerySizeBucketIndex) {
        // Timing starts before the try so the finally block reports elapsed time, bucket and event
        // count even when matching throws.
        long startOfSession = TimingService.getStartTime();

        try {
            Map<Long, PostgreSQLMatchRecord> logRecordSqlHashToReferenceDataMatch = new HashMap<>();
            Map<Long, PostgreSQLText> matchedResults = new HashMap<>();
            // Every event gets a record, but only non-NONE ones reach the returned map; the full
            // map feeds the statistics and the cache.
            sqlWaitEventMap.forEach((sqlHash, sqlWaitEvent) -> {
                        PostgreSQLMatchRecord matchRecord = findMatchingRecord(sqlWaitEvent, referenceData, activityTrackQuerySizeBucketIndex);
                        if (matchRecord.getMatchType() != PostgreSQLMatchType.NONE) {
                            matchedResults.put(sqlHash, matchRecord.getNormalizedSqlText());
                        }
                        logRecordSqlHashToReferenceDataMatch.put(sqlHash, matchRecord);
                    }
            );

            // The collector must see the bucket's cache before it is updated, so it counts only
            // results that changed since earlier calls; calling these two in the other order would
            // make every result look unchanged.
            if (advancedLoggingEnabled) {
                PostgreSQLTextMatcherStatisticsCollector.getInstance()
                        .insertEntry(logRecordSqlHashToReferenceDataMatch, pgTrackActivityQuerySize, matchingCache.getOrDefault(activityTrackQuerySizeBucketIndex, Map.of()));

                updateMatchingCache(activityTrackQuerySizeBucketIndex, logRecordSqlHashToReferenceDataMatch);
            }

            return matchedResults;
        } finally {
            TimingService.end(TimingEvent.POSTGRESQL_MATCHING, startOfSession, activityTrackQuerySizeBucketIndex, sqlWaitEventMap.size());
        }
    }

    @NotNull
    PostgreSQLMatchRecord findMatchingRecord(final SQLWaitEvent sqlWaitEvent,
        final Collection<PostgreSQLText> referenceData, final int bucketIndex) {
        // Untruncated text needs no reference lookup: its own normalized form is returned as an
        // EXACT match.
        if (!sqlWaitEvent.isSqlTextTruncated()) {
            PostgreSQLText matchingRecord = sqlTextNormalizer.normalize(sqlWaitEvent.getRawSqlText(), bucketIndex);
            return new PostgreSQLMatchRecord(matchingRecord, PostgreSQLMatchType.EXACT);
        }

        PostgreSQLText normalizedText = sqlTextNormalizer.normalize(sqlWaitEvent.getRawSqlText(), bucketIndex);

        Set<PostgreSQLText> matchingCandidates = findMatchingCandidates(normalizedText.getSqlTextForSqlHash(), referenceData);
        boolean cutOffWasUsed = false;

        // When no reference starts with the full text, the text is cut at its last space and tried
        // again. For example, "SELECT a FROM t WHERE co" is retried as "SELECT a FROM t WHERE" (21
        // characters), but only if 21 is at least allowTrimWhenMatchingMinLength; text with no
        // space, or a cut text below that limit, gets no retry.
        if (matchingCandidates.isEmpty()) {
            String sqlTextForSqlHash = normalizedText.getSqlTextForSqlHash();
            int lastSpaceCharacterIndex = sqlTextForSqlHash.lastIndexOf(' ');

            // Cutting off everything after last space
            if (lastSpaceCharacterIndex != -1) {
                String cutOffQueryText = sqlTextForSqlHash.substring(0, lastSpaceCharacterIndex);
                // With short text there is a very high risk of false positive
                if (cutOffQueryText.length() >= allowTrimWhenMatchingMinLength) {
                    matchingCandidates = findMatchingCandidates(cutOffQueryText, referenceData);
                    cutOffWasUsed = true;
                }
            }
        }

        // With no candidate, the event's own normalized text is returned as NONE, so findMatching
        // leaves it out of its result.
        if (matchingCandidates.isEmpty()) {
            final PostgreSQLText matchedData = sqlTextNormalizer.normalize(sqlWaitEvent.getRawSqlText(), bucketIndex);
            PostgreSQLMatchRecord matchRecord = new PostgreSQLMatchRecord(matchedData, PostgreSQLMatchType.NONE);
            logMatchingResult(bucketIndex, sqlWaitEvent, matchRecord, Set.of());
            return matchRecord;
        }

        // A single candidate is taken as the match. It is HEURISTIC when it was found only after
        // the cut, otherwise TRUNCATED.
        if (matchingCandidates.size() == 1) {
            PostgreSQLMatchType matchType = cutOffWasUsed ? PostgreSQLMatchType.HEURISTIC : PostgreSQLMatchType.TRUNCATED;

            Set<PostgreSQLText> loggableMatchingCandidates = sqlWaitEvent.isSqlTextTruncated() ? matchingCandidates : Set.of();
            final PostgreSQLText matchedData = matchingCandidates.iterator().next();

            PostgreSQLMatchRecord matchRecord = new PostgreSQLMatchRecord(matchedData, matchType);
            logMatchingResult(bucketIndex, sqlWaitEvent, matchRecord, loggableMatchingCandidates);
            return matchRecord;
        } else {
            // Several candidates make the match ambiguous, so the result is NONE with the event's
            // own text, and all candidates are logged.
            final PostgreSQLText matchedData = sqlTextNormalizer.normalize(sqlWaitEvent.getRawSqlText(), bucketIndex);

            PostgreSQLMatchRecord matchRecord = new PostgreSQLMatchRecord(matchedData, PostgreSQLMatchType.NONE);
            logMatchingResult(bucketIndex, sqlWaitEvent, matchRecord, matchingCandidates);
            return matchRecord;
        }
    }

    @NotNull
    private Set<PostgreSQLText> findMatchingCandidates(String matchedQueryText, Collection<PostgreSQLText> referenceData) {
        // StringUtils.left returns the whole string when it is shorter than the requested length,
        // so a reference shorter than the query text never matches, and a null reference hash form
        // never matches either. An empty query text matches every entry. Collecting to a Set
        // merges entries whose hash forms are equal.
        return referenceData.stream().filter(
            referenceDataEntry -> matchedQueryText.equals(StringUtils.left(referenceDataEntry.getSqlTextForSqlHash(), matchedQueryText.length()))).collect(Collectors.toSet());
    }

    private void updateMatchingCache(final int bucketIndex, Map<Long, PostgreSQLMatchRecord> matchCacheEntries) {
        if (!advancedLoggingEnabled) {
            return;
        }

        if (!matchingCache.containsKey(bucketIndex)) {
            // Each bucket's cache is a LinkedHashMap in insertion order. Once a put pushes it past
            // maxMatchResultsCacheSize entries, the earliest inserted entry is evicted. Putting an
            // existing SQL hash again replaces its value without moving it in that order.
            matchingCache.put(bucketIndex, new LinkedHashMap<>(850, 0.75f, false) {
                private static final long serialVersionUID = 5901661628155328764L;

                @Override
                protected boolean removeEldestEntry(final Map.Entry<Long, PostgreSQLMatchCacheRecord> oldestCacheEntry) {
                    return size() > maxMatchResultsCacheSize;
                }
            });
        }

        Map<Long, PostgreSQLMatchCacheRecord> bucketMatchingCache = matchingCache.get(bucketIndex);

        matchCacheEntries
                .forEach((sqlHash, matchRecord) -> bucketMatchingCache.put(sqlHash, new PostgreSQLMatchCacheRecord(matchRecord.getMatchType(), matchRecord.getNormalizedSqlText().getSqlTextForSqlHash())));
    }

    private void logMatchingResult(final int bucketIndex, final SQLWaitEvent sqlWaitEvent, final PostgreSQLMatchRecord matchRecord, final Set<PostgreSQLText> loggableMatchingCandidates) {
        // EXACT results are never logged, and nothing is logged when advanced logging is off.
        if (!advancedLoggingEnabled || matchRecord.getMatchType() == PostgreSQLMatchType.EXACT) {
            return;
        }

        // The cache still holds results from earlier calls here, because findMatching updates it
        // only after all events are matched; a result identical to the cached one is not logged
        // again.
        PostgreSQLMatchCacheRecord cachedResult = matchingCache.getOrDefault(bucketIndex, Map.of()).get(sqlWaitEvent.getSqlHash());

        if (cachedResult == null || matchRecord.getMatchType() != cachedResult.getMatchType() || matchRecord.getSqlTextHash() != cachedResult.getMatchedSqlHash()) {

            List<String> sortedCandidates =
                    loggableMatchingCandidates.stream().map(candidate -> StringUtils.left(candidate.getSqlTextUserFriendly(), QUERY_LENGTH_LIMIT_FOR_LOGGING)).distinct().sorted()
                            .collect(Collectors.toList());

            // There are five fixed columns: time to the second, bucket, SQL hash, event text cut
            // to 4096 characters, and match type. After them come the candidates' display texts,
            // each cut to 4096, deduplicated and sorted; two distinct candidates give seven
            // columns.
            String[] logRecord = new String[5 + sortedCandidates.size()];
            logRecord[0] = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
            logRecord[1] = Integer.toString(bucketIndex);
            logRecord[2] = Long.toString(sqlWaitEvent.getSqlHash());
            logRecord[3] = StringUtils.left(sqlWaitEvent.getSqlText(), QUERY_LENGTH_LIMIT_FOR_LOGGING);
            logRecord[4] = matchRecord.getMatchType().toString();

            // Append the candidate query texts, if any
            for (int i = 0; i < sortedCandidates.size(); i++) {
                logRecord[5 + i] = sortedCandidates.get(i);
            }

            csvLogger.log(logRecord);
        }
    }

    @VisibleForTesting
    void overwriteCsvLogger(final CsvLogger csvLogger) {
        PostgreSQLTextMatcher.csvLogger = csvLogger;
    }

    @VisibleForTesting
    int getAllowTrimWhenMatchingMinLength() {
	return allowTrimWhenMatchingMinLength;
    }
}
