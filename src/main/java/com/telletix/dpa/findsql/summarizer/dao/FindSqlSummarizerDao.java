/*
 * Declares the data access for find-SQL backfill: a cutoff time, the hourly intervals from it, a
 * per-hour run that streams rows to a consumer, and a batched text lookup filling builders keyed
 * by hash.
 */
package com.telletix.dpa.findsql.summarizer.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.telletix.dpa.findsql.domain.DimensionData;
import com.telletix.dpa.findsql.domain.TextData;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public interface FindSqlSummarizerDao {
    LocalDateTime getBackFillCutoff(int dbId, int topSqlMaxBackfill);

    List<LocalDateTime> getBackFillHours(int dbId, LocalDateTime startInterval);

    /**
     * Each row reaches the consumer as it is read, and the returned set holds each row's hash
     * once.
     */
    Set<Long> runBackFill(int dbId, DatabaseType type, LocalDateTime startInterval, int topSqlLimit,
            Consumer<DimensionData> dataConsumer);

    void fetchSqlHashData(int dbId, Consumer<List<TextData>> consumer, Map<Long, TextData.Builder> builders);
}
