package com.zaltadex.iwc.analysis.dao.data.sql;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.analysis.problem.data.DimensionItem;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLBlockingHour;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatementWaitTime;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatisticValue;
import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;

import java.util.List;
import java.util.Map;

/**
 * Per-statement analysis queries keyed by SQL hash, over a time window in epoch milliseconds.
 */
public interface SQLAnalysisDataDao extends RepositoryAccessingDao {

	List<SQLStatisticValue> getStatisticsForSql(MonitoredDatabase database, String sqlHash, long startTime, long endTime);

	/**
	 * Result is nested SQL hash, then dimension, then item name to its data.
	 */
	Map<String, Map<DataDimension, Map<String, DimensionItem>>> getTopDimensionsForSqls(DataDimension[] dataDimensions, Integer sqlRepositoryId, DatabaseType databaseType, String[] sqlHashes, long startTime, long endTime);

	/**
	 * Statistics grouped by an integer hour key for one SQL hash.
	 */
	Map<Integer, Map<SQLStatisticType, SQLStatisticValue>> getStatisticsByHourForSql(MonitoredDatabase database, String sqlHash, long startTime, long endTime);

	List<SQLBlockingHour> getBlockingWaitTimeByHourForSql(MonitoredDatabase database, String sqlHash, long startTime, long endTime);

	List<String> getPolledPlanHashesForSql(MonitoredDatabase database, String sqlHash, long startTime, long endTime);

	List<SQLStatementWaitTime> getSQLWaitTimes(MonitoredDatabase database, long startTime, long endTime, String item);

	/**
	 * Maps each SQL hash to the digests matching it; justSQLHash returns every digest of the hash,
	 * otherwise only digests that belong to a single SQL hash are kept, and the overload without it
	 * leaves that choice to the implementation.
	 */
	Map<String, List<String>> getDigestsForSQLHash(MonitoredDatabase database, List<String> sqlHashes, boolean justSQLHash);

	Map<String, List<String>> getDigestsForSQLHash(MonitoredDatabase database, List<String> sqlHashes);
	
}
