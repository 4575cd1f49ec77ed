/*
 * Finds SQL statements whose weighted wait time is a large share of a monitored database's total
 * wait and turns them into SQL problems, either for the top statements of a period or for one
 * requested hash. Both paths filter the same way: non-positive hashes, silenced hashes, configured
 * hash exclusions and configured text matches are skipped, and a running rank counts the survivors
 * plus the silenced ones. Each kept statement then gets stored statistics and its top dimension
 * items, and MySQL and MariaDB statements also get summed live statistics read through the
 * monitored database's performance schema. Alarm levels are set separately by comparing each
 * problem's adjusted score with a baseline taken from past daily wait totals or, failing that, the
 * total database wait time. The services and DAOs are dereferenced without checks, so every setter
 * must be called before analysis runs.
 */
package com.zaltadex.iwc.analysis.problem;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.service.PerformanceSchemaService;
import com.zaltadex.idc.database.service.ps.PerformanceSchemaConsumerState;
import com.zaltadex.idc.database.service.ps.PerformanceSchemaServiceImpl;
import com.zaltadex.idc.database.service.ps.dao.PerformanceSchemaDaoImpl;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.analysis.AnalysisProperties;
import com.zaltadex.iwc.analysis.dao.data.sql.SQLAnalysisDataDao;
import com.zaltadex.iwc.analysis.dao.data.sql.SQLAnalysisMonitoredDatabaseDataDao;
import com.zaltadex.iwc.analysis.problem.data.DimensionItem;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatementWaitTime;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatisticValue;
import com.zaltadex.iwc.analysis.utils.AnalysisUtils;
import com.zaltadex.iwc.analysis.utils.DataSetStatistics;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.data.request.TrendDataRequestImpl;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.MonitoredDay;
import com.zaltadex.iwc.services.SearchService;
import com.zaltadex.iwc.services.SqlStatementService;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;
import com.zaltadex.iwc.sqlstatement.SQLText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.slf4j.MDC;

/**
 * Serves both whole-period scans through getProblemList and single-hash lookups through
 * getProblem.
 */
public class SQLProblemDetector extends AbstractProblemDetector implements SingleItemProblemDetector {
	
	private SearchService searchService;
	private SqlStatementService sqlService;
	private SQLAnalysisDataDao sqlAnalysisDataDao;
	private SQLAnalysisMonitoredDatabaseDataDao sqlAnalysisMonitoredDatabaseDataDao;
	/**
	 * Looked up by database id to reach the monitor that supplies both the live data source and
	 * the performance schema service.
	 */
	private DatabaseManager databaseManager;
	
	public void setSqlAnalysisDataDao(SQLAnalysisDataDao sqlAnalysisDataDao) {
		this.sqlAnalysisDataDao = sqlAnalysisDataDao; 
	}
	
	public void setSqlAnalysisMonitoredDatabaseDataDao(SQLAnalysisMonitoredDatabaseDataDao analysisMonitoredDatabaseDataDao) {
		this.sqlAnalysisMonitoredDatabaseDataDao = analysisMonitoredDatabaseDataDao; 
	}

	public void setSearchService(SearchService searchService) {
		this.searchService = searchService;
	}

	public void setSqlStatementService(SqlStatementService sqlService) {
		this.sqlService = sqlService;
	}
	
	public void setDatabaseManager(DatabaseManager databaseManager) {
		this.databaseManager = databaseManager;
	}
	
	/**
	 * Returns null with a warning when no data source is given; otherwise returns the monitor's
	 * own service after pointing it at a new DAO bound to that data source.
	 */
	public PerformanceSchemaService getPerformanceSchemaService(Integer databaseId, DataSource dataSource) {
		PerformanceSchemaService performanceSchemaService = null;
		if (dataSource != null) {
			PerformanceSchemaDaoImpl performanceSchemaDao = new PerformanceSchemaDaoImpl(databaseId);
			performanceSchemaDao.setDataSource(dataSource);
			
			DatabaseMonitor monitor = this.databaseManager.getDatabaseMonitorByID(databaseId);
			// The cast requires the monitor's service to be this implementation, and the DAO is
			// set on that shared instance rather than a new one, so later users of the monitor's
			// service also see this DAO.
			PerformanceSchemaServiceImpl autoConfigPerformanceSchemaService = (PerformanceSchemaServiceImpl)monitor.getPerformanceSchemaService();
			autoConfigPerformanceSchemaService.setPerformanceSchemaDao(performanceSchemaDao);
			performanceSchemaService = autoConfigPerformanceSchemaService;
		} else {
			this.logger.warn("Unable to create PerformanceSchemaService for MySQL/MariaDB advisors.  The datasource is null.");
		}
		return performanceSchemaService;
	}

	@Override
	public ProblemCategory getProblemCategory() {
		return ProblemCategory.SQL;
	}

	/**
	 * Builds one statement problem for the given hash; wait times, rank, statistics and dimensions
	 * are filled in only when the hash is found with positive wait time, otherwise the problem
	 * carries only its text, its name (the hash itself by default) and the analysis times.
	 */
	@Override
	public Problem getProblem(String hash, AnalysisProperties properties) {
		MonitoredDatabase db = properties.getDatabase();
		long startTime = properties.getStartTime();
		long endTime = properties.getEndTime();

		String name = hash;
		double totalSqlWaitTime = 0;
		double weightedSqlWaitTime = 0;
		double totalDatabaseWaitTime = properties.getTotalDatabaseWaitTime();

		String[] excludedHashes = properties.getAnalysisPropertyAsArray("problem.sql.excludedHashes");
		String[] excludedText = properties.getAnalysisPropertyAsArray("problem.sql.excludedTextPhrases");

		// First, we need to determine rank.
		List<SQLStatementWaitTime> dbStmtWaitTimes = sqlAnalysisDataDao.getSQLWaitTimes(db, startTime, endTime, hash);
		List<String> disabledHashes = getDisabledItems(db);
		// Example: listed before the requested hash are a silenced A, a row with hash 0, an
		// excluded B and a plain C; the rank becomes 3, one each for A, C and the hash itself.
		int rank = 0;
		for (SQLStatementWaitTime time : dbStmtWaitTimes) {
			String thisHash = time.getHash();
			// The loop stops at the requested hash, so only statements listed before it affect its
			// rank.
			if (hash.equals(thisHash)) {
				totalSqlWaitTime = time.getWaitTime();
				name = time.getName();
				rank++;
				break;
			}
			try {
				// Hashes that parse to a number below 1 are skipped without counting; non-numeric
				// hashes fall through to the other checks.
				long hashVal = Long.parseLong(thisHash);
				if (hashVal < 1) {
					// Quietly ignore "TOTAL (OTHERS)"
					continue;
				}
			} catch (NumberFormatException ignore) {}
			
			// Ignore silenced statements.
			if (disabledHashes.contains(thisHash)) {
				// Silenced statements still take a rank place, unlike excluded ones, so silencing
				// a statement does not shift the ranks of those after it.
				rank++;
				continue;
			}
			// Ignore specific hashes
			if (isExcludedByHash(thisHash, excludedHashes)) {
				continue;
			}
			// Ignore certain statements.  Useful for statements you know cause no problems.
			SQLText text = sqlService.getSQLText(db, thisHash);
			if (isExcludedByText(text, excludedText)) {
				continue;
			}
			// Keep track of the rank of all hashes to include
			rank++;
		}
		// Insure the minimum rank is 1
		rank = Math.max(rank, 1);

		// Finally, get the text and build out the statement
		SQLText sqlText = sqlService.getSQLText(db, hash);
		// The weighted time needs an extra trend query, so it is only fetched for a hash that was
		// found with positive wait.
		if (totalSqlWaitTime > 0) {
			weightedSqlWaitTime = getWeightedWaitTime(hash, properties);
		}
		ProblemSQLStatement sqlStmt = new ProblemSQLStatement(db, hash, name, sqlText);
		sqlStmt.setAnalysisTimes(properties.getRunTime(), startTime, endTime);
		if (totalSqlWaitTime > 0) {
			sqlStmt.setTotalSqlWaitTime(totalSqlWaitTime);
			sqlStmt.setWeightedSqlWaitTime(weightedSqlWaitTime);
			sqlStmt.setTotalDatabaseWaitTime(totalDatabaseWaitTime);
			sqlStmt.setSQLRank(rank);

			addSqlStatistics(sqlStmt, db, startTime, endTime);

			DataDimension[] dimensions = AnalysisUtils.getDimensionsForDatabase(db);
			List<Problem> topList = Collections.singletonList((Problem)sqlStmt);
			addDimensionsForTopSql(topList, dimensions, db, startTime, endTime);

			addRealTimeSQLStatistics(topList, db, startTime, endTime);
		}
		return sqlStmt;
	}

	/**
	 * Scans the top SQL series of the period in data set order and keeps those that pass the
	 * filters and reach the wait thresholds, ranking each and adding stored statistics, then
	 * enriches the whole list with dimensions and live statistics in one call each.
	 */
	@Override
	List<Problem> getProblemList(AnalysisProperties analysisProperties) {
		final boolean trace = logger.isTraceEnabled();
		List<Problem> problems = new ArrayList<Problem>();
		MonitoredDatabase db = analysisProperties.getDatabase();

		// Get total contribution of all statements to total database wait time (different than total SQL wait time!)
		DataDimensionDataSet dataSet = getTopSQLDataSet(analysisProperties);
		// Without top SQL data nothing further is queried and the empty list is returned.
		if (!dataSet.containsData()) {
			logger.debug("Top SQL Data Set is empty for database [{}]", db.getName());
			return problems;
		}

		long startTime = analysisProperties.getStartTime();
		long endTime = analysisProperties.getEndTime();
		double totalDatabaseWaitTime = analysisProperties.getTotalDatabaseWaitTime();
		// Ids, names and totals are parallel arrays by series position, so index i ties a hash to
		// its name and raw wait total.
		String[] hashes = dataSet.getSeriesIds();
		String[] names = dataSet.getSeries();
		float[] totalContribution = dataSet.getSeriesTotals();

		double minPercentageOfTotal = analysisProperties.getNumericAnalysisProperty("problem.sql.minimumPercentDatabaseWait");
		double thresholdPercentageOfTotal = analysisProperties.getNumericAnalysisProperty("problem.sql.percentDatabaseWait");
		// This count does not cap problems over the main threshold; it only limits how many
		// below-threshold statements may be added to fill the list.
		double maxSqlLimit = analysisProperties.getNumericAnalysisProperty("problem.sql.minimumNumberSql");
		String[] excludedHashes = analysisProperties.getAnalysisPropertyAsArray("problem.sql.excludedHashes");
		String[] excludedText = analysisProperties.getAnalysisPropertyAsArray("problem.sql.excludedTextPhrases");

		// Analyze
		List<String> disabledHashes = getDisabledItems(db);
		int rankCount = 0;
		for (int i = 0; i < hashes.length; i++) {
			String hash = hashes[i];
			if (trace) {
				logger.trace("Evaluating SQL hash [{}] in database [{}] for problem analysis", hash, db.getName());
			}
			try {
				long hashVal = Long.parseLong(hash);
				if (hashVal < 1) {
					if (trace) {
						logger.trace("Ignoring SQL hash [{}] in database [{}] for problem analysis because it is below 1.", hash, db.getName());
					}
					continue;
				}
			} catch (NumberFormatException ignore) {}

			// Ignore silenced statements.
			if (disabledHashes.contains(hash)) {
				// Counted toward rank for the same reason as in getProblem, so ranks match between
				// the two paths.
				rankCount++;
				if (trace) {
					logger.trace("Ignoring SQL hash [{}] in database [{}] for problem analysis because this hash has been silenced.", hash, db.getName());
				}
				continue;
			}
			// Ignore statements by hash
			if (isExcludedByHash(hash, excludedHashes)) {
				if (trace) {
					logger.trace("Ignoring SQL hash [{}] in database [{}] for problem analysis because this hash has been explicitly excluded.", hash, db.getName());
				}
				continue;
			}

			// Ignore certain statements.  Useful for statements you know cause no problems.
			SQLText text = sqlService.getSQLText(db, hash);
			if (isExcludedByText(text, excludedText)) {
				if (trace) {
					logger.trace("Ignoring SQL hash [{}] in database [{}] for problem analysis because this statement contains text marked for exclusion.", hash, db.getName());
				}
				continue;
			}

			// Keep track of the rank of all hashes to include
			rankCount++;
			double percentageOfTotal = 0;

			double weightedWaitTime = getWeightedWaitTime(hash, analysisProperties);		
			// The raw series total is stored as the statement's SQL wait time, but inclusion is
			// decided on the multiplier-weighted time.
			double sqlWaitTime = totalContribution[i];
			// Example: a weighted time of 30 against a database wait of 200 gives 15 percent.
			percentageOfTotal = ((weightedWaitTime / totalDatabaseWaitTime) * 100);

			int include = 0;
			// At or over the main threshold a statement is always included, whatever the list
			// size; with threshold 10, the 15 percent above qualifies.
			if (percentageOfTotal >= thresholdPercentageOfTotal) {
				include = 1;
				if (trace) {
					logger.trace("Including SQL hash [{}] in database [{}] for problem analysis [percentOfTotalWaitTime={}, thresold={}]", 
							hash, db.getName(), percentageOfTotal, thresholdPercentageOfTotal);
				}
			}
			else if (problems.size() < maxSqlLimit && percentageOfTotal >= minPercentageOfTotal) {
				// Reached only below the main threshold: the statement is added while fewer
				// problems than the count property exist and it still reaches the minimum; with
				// count 3, minimum 2 and four problems already kept, a 5 percent statement is
				// skipped.
				include = 1;
				if (trace) {
					logger.trace("Including SQL hash [{}] in database [{}] for problem analysis [percentOfTotalWaitTime={}, minThresold={}, includedToReachMinSQLNum=true]", 
							hash, db.getName(), percentageOfTotal, minPercentageOfTotal);
				}
			}

			if (include == 1) {
				ProblemSQLStatement sqlStatement = new ProblemSQLStatement(db, hash, names[i], text);
				sqlStatement.setAnalysisTimes(analysisProperties.getRunTime(), analysisProperties.getStartTime(), analysisProperties.getEndTime());
				sqlStatement.setTotalSqlWaitTime(sqlWaitTime);
				sqlStatement.setWeightedSqlWaitTime(weightedWaitTime);
				sqlStatement.setTotalDatabaseWaitTime(totalDatabaseWaitTime);
				// The rank is the running count here, so statements ahead that passed the filters
				// but missed the thresholds still push it up.
				sqlStatement.setSQLRank(rankCount);

				addSqlStatistics(sqlStatement, db, startTime, endTime);

				problems.add(sqlStatement);
			}
		}

		// Add Dimensions for the top problems to each problem
		if (!problems.isEmpty()) {
			// Dimension and live statistic lookups take the whole list at once and find each
			// problem again by its position among the hashes.
			DataDimension[] dimensions = AnalysisUtils.getDimensionsForDatabase(db);
			addDimensionsForTopSql(problems, dimensions, db, startTime, endTime);

			addRealTimeSQLStatistics(problems, db, startTime, endTime);
		}

		return problems;
	}


	/**
	 * Appends the stored statistics for the period in the order the DAO returns them, and adds
	 * nothing when the database does not collect statistics.
	 */
	private void addSqlStatistics(ProblemSQLStatement sql, MonitoredDatabase db, long startTime, long endTime) {
		if (db.isStatisticsCollected()) {
			List<SQLStatisticValue> stats = this.sqlAnalysisDataDao.getStatisticsForSql(db, sql.getHash(), startTime, endTime);
			for (int i=0; i<stats.size(); i++) {
				sql.addStatistic(stats.get(i));
			}
		}
	}

	/**
	 * Sums live performance schema statistics across every digest mapped to each problem's hash
	 * and appends them, doing nothing for other database types, for an unusable monitor, or when
	 * the schema is not allowed or its needed consumers are off. Every listed problem must be a
	 * ProblemSQLStatement.
	 */
	private void addRealTimeSQLStatistics(List<Problem> problems, MonitoredDatabase db, long startTime, long endTime) {
		// The database name is put in the logging diagnostic context for the messages below; the
		// finally block clears the whole context on every return path, early ones included.
		MDC.put("name", db.getName() + "] ");
		try {
			// Only do this for MySQL and MariaDB databases right now
			if (db.getDatabaseType() != DatabaseType.MYSQL && db.getDatabaseType() != DatabaseType.MARIADB) {
				return;
			}
			// Get DataSource
			DataSource dataSource = getDatasource(db);
			// Get the Performance Schema Service
			PerformanceSchemaService performanceSchemaService = getPerformanceSchemaService(db.getId(), dataSource);
			if (performanceSchemaService == null) {
				this.logger.warn("Unable to get real time statistics for MySQL/MariaDB advisors.  The PerformanceSchemaService is null.");
				return;
			}
			// Check if performance schema is allowed and enabled
			boolean isPerformanceSchemaAllowed = performanceSchemaService.isPerformanceSchemaAllowed(db.getId());
			boolean isConsumerGlobalInstrumentationEnabled = performanceSchemaService.isConsumerGlobalInstrumentationEnabled();
			// Only the ENABLED state counts; any other consumer state makes the schema
			// unavailable.
			boolean isConsumerStatementDigestEnabled = performanceSchemaService.isConsumerStatementsDigestEnabled() == PerformanceSchemaConsumerState.ENABLED ? true : false;
			boolean isPerformanceSchemaAvailable = isPerformanceSchemaAllowed && isConsumerGlobalInstrumentationEnabled && isConsumerStatementDigestEnabled;
			if (!isPerformanceSchemaAvailable) {
				this.logger.trace("Performance schema is not available to get MySQL/MariaDB Statistics: "
						+ "isPerformanceSchemaAllowed={} isConsumerGlobalInstrumentationEnabled={} isConsumerStatementsDigestEnabled={}", 
				isPerformanceSchemaAllowed, isConsumerGlobalInstrumentationEnabled, isConsumerStatementDigestEnabled);
				return;
			}
			// The hash list keeps the order of the problems, so an index found in it is also the
			// problem's index.
			List<String> hashes = new ArrayList<String>();
			for (int i=0; i<problems.size(); i++) {
				ProblemSQLStatement sql = (ProblemSQLStatement)problems.get(i);
				hashes.add(sql.getHash());
			}
			// A hash may map to several digests; all of them are flattened into one list so the
			// live statistics come back from a single query.
			Map<String, List<String>> digestsForSQLHashMap = sqlAnalysisDataDao.getDigestsForSQLHash(db, hashes);
			List<List<String>> digests = new ArrayList<List<String>>(digestsForSQLHashMap.values());
			List<String> sqlDigests = new ArrayList<String>();
			for (List<String> thisSQLDigests : digests) {
				for (String digest : thisSQLDigests) {
					sqlDigests.add(digest);
				}
			}
			// Get real time statistics
			if (!sqlDigests.isEmpty()) {
				// Runs only when at least one digest exists; otherwise problems keep only their
				// stored statistics.
				Map<String, List<SQLStatisticValue>> realTimeStats = sqlAnalysisMonitoredDatabaseDataDao.getRealTimeStatistics(db, sqlDigests, dataSource);
				Iterator<Entry<String, List<String>>> dit = digestsForSQLHashMap.entrySet().iterator();
				while(dit.hasNext()) {
					Entry<String, List<String>> thisSQLEntry = dit.next();
					String sql = thisSQLEntry.getKey();
					int sqlIndex = hashes.indexOf(sql);
					ProblemSQLStatement stmt = (ProblemSQLStatement)problems.get(sqlIndex);
					// Total all stats for this SQL hash across all digests
					List<String> thisSQLDigests = thisSQLEntry.getValue();
					Map<SQLStatisticType, Double> stats = new HashMap<SQLStatisticType, Double>();
					Iterator<String> thisSQLDigestsIt = thisSQLDigests.iterator();
					while (thisSQLDigestsIt.hasNext()) {
						String digest = thisSQLDigestsIt.next();
						// Digests with no live row are skipped rather than counted as zero.
						List<SQLStatisticValue> thisDigestStats = realTimeStats.get(digest);
						if (thisDigestStats == null) {
							continue;
						}
						for (SQLStatisticValue thisStat : thisDigestStats) {
							// Values of the same type are added across digests; example: one
							// digest reports a count of 4 and another 6, so the hash gets 10.
							Double statValue = stats.get(thisStat.getStatisticType());
							double value = thisStat.getValue();
							if (statValue != null) {
								value += statValue;
							}
							stats.put(thisStat.getStatisticType(), value);
						}
					}
					// Add all statistics to SQL problem
					Map<SQLStatisticType, SQLStatisticValue> statsMap = AnalysisUtils.getSQLStatisticValueMap(stats, SQLStatisticType.COUNT_STAR);
					// The summed values were turned into statistic objects with COUNT_STAR passed
					// as the reference type, and each one is appended to the problem here.
					Iterator<Entry<SQLStatisticType, SQLStatisticValue>> it = statsMap.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<SQLStatisticType, SQLStatisticValue> entry = it.next();
						SQLStatisticValue statistic = entry.getValue();
						stmt.addStatistic(statistic);
					}
				}
			}
		} finally {
			MDC.clear();
		}
	}
	
	/**
	 * Returns the data source only when the monitor exists, is healthy, running and not stopping;
	 * otherwise it logs the monitor state and returns null, which makes the live statistics step
	 * stop early.
	 */
	private DataSource getDatasource(MonitoredDatabase db) {
		DataSource dataSource = null;
		DatabaseMonitor monitor = this.databaseManager.getDatabaseMonitorByID(db.getId());
		if (monitor != null && monitor.isHealthy() && monitor.isRunning() && !monitor.isStopping()) {
			dataSource = monitor.getMonitoredDatabaseDataSource();
		} else {
			String monitorState = monitor == null ? "null" : "isHealthy=" + monitor.isHealthy() + ", isRunning=" + monitor.isRunning() + ", isStopping=" + monitor.isStopping();
			this.logger.warn("Unable to create datasource for database monitor: {}", monitorState);
		}
		return dataSource;
	}

	/**
	 * Fetches the top items per dimension for all listed hashes in one DAO call and attaches them
	 * to the matching problems, each with its share of that statement's total SQL wait time.
	 */
	private void addDimensionsForTopSql(List<Problem> problems, DataDimension[] dimensions, MonitoredDatabase db, long startTime, long endTime) {
		List<String> sqlHashes = new ArrayList<>();
		for(int i = 0; i < problems.size(); i++ ){
			ProblemSQLStatement sql = (ProblemSQLStatement)problems.get(i);
			sqlHashes.add(sql.getHash());
		}
		DataDimension[] wdims = dimensions;
		String[] hashes = sqlHashes.toArray(new String[sqlHashes.size()]);
		Map<String, Map<DataDimension, Map<String,DimensionItem>>> results = sqlAnalysisDataDao.getTopDimensionsForSqls(wdims, db.getId(), db.getDatabaseType(), hashes, startTime, endTime);

		for (Entry<String, Map<DataDimension, Map<String,DimensionItem>>> result : results.entrySet()) {
			String hash = result.getKey();
			Map<DataDimension, Map<String, DimensionItem>> resultMap = result.getValue();
			// Results are matched back by the hash's position in the list, which follows the order
			// of the problems.
			ProblemSQLStatement sql = (ProblemSQLStatement)problems.get(sqlHashes.indexOf(hash));
			double stmtTotalWaitTime = sql.getTotalSqlWaitTime();
			for (int i = 0; i < wdims.length; i++) {
				DataDimension dim = wdims[i];
				Map<String,DimensionItem> items = resultMap.get(dim);
				// Dimensions with no result rows get no items at all, not even a placeholder.
				if (items == null || items.isEmpty()) {
					continue;
				}

				// The sorted set orders items by their own comparison, so items it treats as equal
				// collapse into one.
				TreeSet<DimensionItem> top = new TreeSet<>();
				top.addAll(items.values());
				boolean hasItem = false;
				for (DimensionItem item : top) {
					String id = item.getId();
					// Items are dropped if their id is empty or excluded by the dimension, or if
					// the resolved name is empty or a no-item name.
					if (StringUtils.hasText(id) && !dim.isExcludedId(id)) {
						String name = searchService.getParameterName(db, dim, item.getId());
						if(StringUtils.hasText(name) && !dim.isNoItemName(name)) {
							item.setName(name);
							// Example: an item with wait 25 in a statement whose total is 100 gets
							// 25 percent.
							item.setPercentOfTotal((item.getWaitTime() / stmtTotalWaitTime) * 100);
							hasItem = true;
							sql.addTopDimensionItem(item);
						}
					}
				}
				// A dimension that had rows but none that survived gets one not-applicable item,
				// so it still appears on the problem.
				if(!hasItem){
					DimensionItem item = new DimensionItem(dim);
					item.setAsNotApplicable();
					sql.addTopDimensionItem(item);
				}
			}
		}
	}

	/**
	 * Scales each wait type's total for the statement by its configured multiplier and sums the
	 * results; example: 40 at multiplier 1 and 20 at multiplier 0.5 give 50. A statement with no
	 * wait series scores 0.
	 */
	private double getWeightedWaitTime(String hash, AnalysisProperties analysisProperties) {
		DataDimensionDataSet waitTypesDataSet = getSQLByWaitDataSet(hash, analysisProperties);
		String[] waitTypes = waitTypesDataSet.getSeries();
		float[] waitTypesActiveSessions = waitTypesDataSet.getSeriesTotals();

		double adjusted_score = 0;
		for (int wtIndex = 0; wtIndex < waitTypes.length; wtIndex++) {
			String waitType = waitTypes[wtIndex];
			double multiplier = analysisProperties.getWaitEventWaitTimeMultiplier(waitType);
			double waitTypeTime = waitTypesActiveSessions[wtIndex];
			double adjustedTime = waitTypeTime * multiplier;
			adjusted_score += adjustedTime;
		}
		return adjusted_score;
	}

	/**
	 * An empty hash counts as excluded; otherwise the hash must equal one configured entry
	 * exactly.
	 */
	private boolean isExcludedByHash(String stmtHash, String[] excludedHashes) {
		if (StringUtils.isEmpty(stmtHash)) {
			return true;
		}
		for (int i=0; i<excludedHashes.length; i++) {
			String excludeHash = excludedHashes[i];
			if (stmtHash.equals(excludeHash)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A statement without text counts as excluded, so it never becomes a problem or takes a rank
	 * place. Otherwise its whole raw text is compared, ignoring case, for equality with each
	 * phrase, so a phrase matching only part of the text does not exclude it.
	 */
	private boolean isExcludedByText(SQLText text, String[] excludedFromText) {
		if (!text.textExists()) {
			return true;
		}
		String lowerText = text.getRawText().toLowerCase();
		for (int i=0; i<excludedFromText.length; i++) {
			String excludedItem = excludedFromText[i];
			if (lowerText.equals(excludedItem.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Requests the hourly wait-type breakdown for one statement by fixing the SQL parameter to the
	 * hash, with up to 500 series and the others option on; the custom range is built from the
	 * start time, and an hour range derived from the end time is applied when one is returned.
	 */
	private DataDimensionDataSet getSQLByWaitDataSet(String sqlId, AnalysisProperties analysisProperties) {
		MonitoredDatabase db = analysisProperties.getDatabase();
		TrendChart chart = TrendChart.TOP_WAITS_FOR_SQL;
		TrendDataRequest trendRequest = new TrendDataRequestImpl(db.getRepository(), db, chart);
		trendRequest.setFixedParameter(sqlId, sqlId);
		trendRequest.setTopN(500);
		trendRequest.setShowAllOthers(true);
		trendRequest.setGranularity(TrendDataGranularity.HOUR);
		trendRequest.getTemporalProperties().setDataDuration(TrendDataDuration.USER_DEFINED);
		trendRequest.getTemporalProperties().setCustomDateRange(analysisProperties.getStartTime(), analysisProperties.getStartTime());
		
		int[] hours = AnalysisUtils.getTrendDataHourRange(analysisProperties.getEndTime());
		if (hours != null) {
			trendRequest.getTemporalProperties().setHourRange(hours[0], hours[1]);
		}
		return getDataSet(trendRequest);
	}
	
	/**
	 * Uses the same time setup as the wait breakdown, but for the top SQL chart capped at 20
	 * series with the others option off, which bounds how many statements getProblemList can
	 * examine.
	 */
	private DataDimensionDataSet getTopSQLDataSet(AnalysisProperties analysisProperties) {
		MonitoredDatabase db = analysisProperties.getDatabase();
		TrendChart chart = TrendChart.TOP_SQL;
		TrendDataRequest trendRequest = new TrendDataRequestImpl(db.getRepository(), db, chart);
		trendRequest.setTopN(20);
		trendRequest.setShowAllOthers(false);
		trendRequest.setGranularity(TrendDataGranularity.HOUR);
		trendRequest.getTemporalProperties().setDataDuration(TrendDataDuration.USER_DEFINED);
		trendRequest.getTemporalProperties().setCustomDateRange(analysisProperties.getStartTime(), analysisProperties.getStartTime());
		
		int[] hours = AnalysisUtils.getTrendDataHourRange(analysisProperties.getEndTime());
		if (hours != null) {
			trendRequest.getTemporalProperties().setHourRange(hours[0], hours[1]);
		}
		return getDataSet(trendRequest);
	}

	/**
	 * Grades each problem's adjusted score as a percentage of the historical baseline: at least
	 * the critical percent is CRITICAL, at least the warning percent is WARNING, anything less is
	 * NORMAL. With the defaults and a baseline of 100, scores 12, 7 and 3 give CRITICAL, WARNING
	 * and NORMAL.
	 */
	@Override
	public void setProblemAlarmLevels(Problem[] problems, AnalysisProperties analysisProperties) {
		// We set this to 10 in case we fail to get a critical percentage from the analysis properties
		double criticalPercent = 10;
		try {
			criticalPercent = analysisProperties.getNumericAnalysisProperty("problem.sql.alarmlevel.critical");
		} catch (Exception ignore) {}
		// We set this to 5 in case we fail to get a warning percentage from the analysis properties
		double warningPercent = 5;
		try {
			warningPercent = analysisProperties.getNumericAnalysisProperty("problem.sql.alarmlevel.warning");
		} catch (Exception ignore) {}

		double historicalBaseline = getHistoricalBaselineWaitTime(analysisProperties);

		// A zero baseline returns before any level is set, so problems keep whatever level they
		// already had.
		if (historicalBaseline == 0) {
			return;
		}

		for (int i=0; i<problems.length; i++) {
			// Every problem must be an AbstractProblem for this cast to succeed.
			AbstractProblem problem = (AbstractProblem)problems[i];
			double waitTime = problem.getAdjustedScore();
			double percentOverBaseline = (waitTime / historicalBaseline) * 100;
			if (percentOverBaseline >= criticalPercent) {
				problem.setAlarmLevel(AlarmLevel.CRITICAL);
			} else if (percentOverBaseline >= warningPercent) {
				problem.setAlarmLevel(AlarmLevel.WARNING);
			} else {
				problem.setAlarmLevel(AlarmLevel.NORMAL);
			}
		}
	}

	/**
	 * Derives a baseline from daily wait totals between a past monitored day and the analysis
	 * start, falling back to the total database wait time when history gives nothing, but
	 * returning 0 outright when the start time is not after that past day.
	 */
	private double getHistoricalBaselineWaitTime(AnalysisProperties analysisProperties) {
		double baselineWaitTime = 0;
		MonitoredDatabase db = analysisProperties.getDatabase();
		MonitoredDay[] days = db.getMonitoredDays(); 
		int numberOfDays = days.length;
		// With one or no monitored days the query is skipped and the fallback applies.
		if (days.length > 1) {
			int numberOfDaysForBaseLine =  db.getHistoricalDaysForBaseline() - 1;
			// The index is the smaller of the last day and the baseline day count minus one;
			// example: 30 days with 14 baseline days give index 13, and 5 days with 14 give index
			// 4.
			int dayIndex = numberOfDays - 1;
			if (dayIndex > numberOfDaysForBaseLine) {
				dayIndex = numberOfDaysForBaseLine;
			}
			long baselineEndTime = days[dayIndex].getTime();
			long startTime = analysisProperties.getStartTime();
			if (startTime <= baselineEndTime) {
				return 0;
			}
			DataDimensionDataSet baseline = null;
			double maxSqlLimit = analysisProperties.getNumericAnalysisProperty("problem.sql.baselineWait.numberOfSQLs");
			TrendDataRequest trendRequest;
			// A positive count sums the top N statements per day; otherwise the instance's whole
			// daily wait is used.
			if (maxSqlLimit > 0) {
				trendRequest = new TrendDataRequestImpl(db.getRepository(), db, TrendChart.TOP_SQL);
				trendRequest.setTopN((int)maxSqlLimit);
				trendRequest.setShowAllOthers(false);
			} else {
				trendRequest = new TrendDataRequestImpl(db.getRepository(), db, TrendChart.TOP_INSTANCES);
				trendRequest.addUserDefinedParameter(db.getId().toString(), db.getName());
			}
			trendRequest.getTemporalProperties().setDataDuration(TrendDataDuration.USER_DEFINED);
			trendRequest.setGranularity(TrendDataGranularity.DAY);
			trendRequest.getTemporalProperties().setCustomDateRange(baselineEndTime, startTime);
			baseline = getDataSet(trendRequest);
			if(baseline != null) {
				float[] categoryTotals = baseline.getCategoryTotals();
				DataSetStatistics baselineStats = new DataSetStatistics();
				for(int i = 0; i < categoryTotals.length; i++) {
					// Days with no positive total are left out of the percentile.
					if(categoryTotals[i] > 0) {
						baselineStats.addValue(categoryTotals[i]);
					}
				}
				// At least four positive days are needed; example: a percentile value of 200 with
				// 25 percent of the day analyzed gives a baseline of 50.
				if(baselineStats.getNumberOfValues() > 3) {
					double percentile = analysisProperties.getNumericAnalysisProperty("problem.sql.baselineWait.percentile");
					baselineWaitTime = (baselineStats.getPercentile(percentile) * analysisProperties.getPercentOfDayAnalyzed()) / 100.0;
				}
			}
		}
		// The fallback also covers too few positive days and a null data set.
		if (baselineWaitTime == 0) {
			baselineWaitTime = analysisProperties.getTotalDatabaseWaitTime();
		}
		return baselineWaitTime;
	}
}
