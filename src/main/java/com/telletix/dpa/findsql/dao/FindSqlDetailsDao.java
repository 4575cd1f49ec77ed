package com.telletix.dpa.findsql.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.telletix.dpa.findsql.domain.FindSqlDimensionsResult;
import com.telletix.dpa.findsql.domain.FindSqlSearchResultItem;
import com.telletix.dpa.findsql.domain.FindSqlStatisticsResult;
import com.telletix.dpa.findsql.domain.TextData;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Reads from the repository what find-SQL shows beside the Lucene search results.
 */
public interface FindSqlDetailsDao {

    /**
     * Fills the builders, keyed by SQL hash, with SQL text, procedure, SQL name and Oracle SQL id,
     * then hands each builder to the function when one is given.
     */
    void fetchSqlDetails(int dbId, DatabaseType databaseType, Map<Long, FindSqlSearchResultItem.Builder> items,
                         Consumer<FindSqlSearchResultItem.Builder> itemBuilderFunction);

    /**
     * Total wait time and executions of the SQL in [from, to), both epoch milliseconds.
     */
    FindSqlStatisticsResult getSqlStatistics(int dbId, long sqlHash, long from, long to);

    /**
     * The dimension values (id and name) that have wait time in [start, end).
     */
    FindSqlDimensionsResult getAllDimensionsForTimeframe(int dbId, DatabaseType databaseType, OffsetDateTime start,
                                                         OffsetDateTime end);

    /**
     * The text data of one SQL, as indexed in the text index.
     */
    TextData getDetailsForSingleSql(int dbId, DatabaseType databaseType, long sqlHash);
}
