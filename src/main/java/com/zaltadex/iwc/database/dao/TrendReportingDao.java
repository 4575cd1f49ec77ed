/*
 * Declares repository lookups keyed by a database id, or by a table name for
 * getTrendTableDateRange, returning yes/no answers for a start and end time, single long times,
 * long arrays or a DataRange.
 */
package com.zaltadex.iwc.database.dao;

import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.zaltadex.iwc.database.DataRange;

public interface TrendReportingDao
        extends RepositoryAccessingDao
{
    boolean getTrendDataPublishedInInterval( Integer databaseId, long startTime, long endTime );

    boolean getStorageDataSummarizedInInterval( Integer databaseId, long startTime, long endTime );

    long getLastStorageIOSummaryTime( Integer databaseId );

    long[] getTrendDataRange( Integer databaseId );

    long[] getTrendTableDateRange( String tableName );

    Long getIOPerformanceLastDaySummarized( Integer databaseId );

    DataRange getMetricDataRange(Integer databaseId);
}
