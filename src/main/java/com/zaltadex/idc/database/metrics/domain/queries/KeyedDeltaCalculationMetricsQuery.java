/*
 * Collects keyed rows of numbers, either from one data source or in parallel from every registered
 * monitored database, and turns the change since the last run into metric results. In each row,
 * the first column is the key and the other columns are values. Results from several databases are
 * summed per key. doExecute keeps the last run's map and timestamp on the instance, so deltas
 * appear only from the second run onward, and only when both samples have equal key counts and the
 * older one is recent enough. Per-key deltas are summed into one array, optionally averaged, and
 * passed to each enabled metric's expression.
 */
package com.zaltadex.idc.database.metrics.domain.queries;

import com.zaltadex.idc.database.metrics.domain.MetricsContext;
import com.zaltadex.idc.database.metrics.domain.MetricsQueryTarget;
import com.zaltadex.idc.database.metrics.domain.MetricsQueryType;
import com.zaltadex.idc.database.metrics.domain.MetricsResult;
import com.zaltadex.idc.jdbc.DatabaseUtils;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Delta calculation is performed on a two set of values both the sets should have same keys as identifiers for the values
 * (for example : for set1 ( a ->2, b -> 3) and set2 ( a ->4, b -> 6)
 * The query returns a static keys and set of values 
 * This class calulates the data point base on difference of all the values from two set of values with same keys 
 * As the query return set of values without timestamp, average timestamp has been used for both the perfromance metrics calculation
 */
public class KeyedDeltaCalculationMetricsQuery extends  DeltaCalculationMetricsQuery {

	/**
	 * Holds the per-key values of the previous run. It survives between calls on this instance and
	 * is set to null when a multi-database sample is incomplete.
	 */
	private Map<String, BigDecimal[]> previousValuesMap;
	/**
	 * Rebuilt at the start of every run and becomes the previous map at its end.
	 */
	private Map<String, BigDecimal[]> currentValuesMap;

	/**
	 * When true, the summed delta of each column is divided by the number of keys, turning a total
	 * across rows into a per-row average.
	 */
	private boolean avgMultipleRows = false;

	public void setAvgMultipleRows(boolean avgRows) {
		this.avgMultipleRows = avgRows;
	}

	public boolean isAvgMultipleRows() {
		return avgMultipleRows;
	}

	@Override
	public MetricsQueryType getQueryType() {
		return MetricsQueryType.KEYED_DELTA_CALCULATION;
	}

	@Override
	public MetricsResult[] doExecute(MetricsContext context, Date timestamp, String dbName) throws Exception {
		// Returns null without touching any database when the context reports the query's metrics
		// as disabled.
		if (!context.isMetricsEnabled(this.getMetricsNames())) {
			return null;
		}
		List<MetricsResult> metricsValues = new ArrayList<>();

		String query = getSql(context);
		// This start time serves two purposes: the age check against the previous sample, and the
		// value stored as the previous timestamp.
		currentTimestamp = new Timestamp(System.currentTimeMillis());
		currentValuesMap = new HashMap<>();


		try {
			if (queryTarget.getId() == MetricsQueryTarget.MULTI_MONITORED_DATABASE.getId()) {
				List<Future<Map<String, BigDecimal[]>>> resultList;
				if (context.getDb2DataSourceMap().isEmpty()) {
					context.addDb2MultiDataSource(null);
				}
				List<String> databaseList = new ArrayList<>(context.getDb2DataSourceMap().keySet());
				// One thread per database, so all queries run at the same time. The pool is shut
				// down in the finally block below.
				ExecutorService executorService = Executors.newFixedThreadPool(databaseList.size());
				Map<String, BigDecimal[]> resultAverageMap = new HashMap<String, BigDecimal[]>();
				resultList = new ArrayList();
				for (final String databaseName : databaseList) {
					resultList.add(executorService.submit(new Callable<Map<String, BigDecimal[]>>() {
						@Override
						public Map<String, BigDecimal[]> call() throws Exception {
							Map<String, BigDecimal[]> resultMap = new HashMap<String, BigDecimal[]>();
							Connection con = null;
							Statement st = null;
							ResultSet rs = null;
							DataSource ds = null;
	
							try {
								int counter = 0;
								ds = context.getDbNameDataSource(queryTarget, databaseName);
								con = ds.getConnection();
								logger.trace("cn{}", con);
	
								st = con.createStatement();
								st.setQueryTimeout(getQueryTimeout());
								rs = st.executeQuery(query);
								// first column will be the key so we have rs.getMetaData().getColumnCount() - 1 values
								counter = rs.getMetaData().getColumnCount() - 1;
								String key = null;
								while (rs.next()) {
	
									key = rs.getString(1);
									// Each row gets its own array because the map keeps the
									// reference.
									BigDecimal[] bigDecimalArray = new BigDecimal[counter];
	
									for (int i = 0; i < counter; i++) {
										// JDBC columns are 1-based and column 1 is the key, so
										// value i comes from column i + 2.
										bigDecimalArray[i] = rs.getBigDecimal(i + 2);
									}
									logger.trace("key value {} and BigDecimal array {}", key, Arrays.toString(bigDecimalArray));
									resultMap.put(key, bigDecimalArray);
	
								}
							}
	
							catch (Exception e) {
								// A failing database fails its future, so the whole run is skipped
								// rather than summing a partial sample.
								logger.error("Exception in KeyedDeltaCalculationMetricsQuery add future metrics result {}", e);
								throw e;
							}

							finally {
								if (con != null) {
									context.cleanupDatabaseResources(ds, con, st, rs);
								}
							}
							return resultMap;
						}
					}));
				}

				// Taken right after the tasks are submitted, so the sample time is the midpoint
				// between the run start and submission, not query completion.
				currentValuesTimestamp = getAverageTimestamp(currentTimestamp.getTime(), System.currentTimeMillis());

				try {
					Map<String, BigDecimal[]> tempMap;
					for (Future<Map<String, BigDecimal[]>> result : resultList) {
						try {
							tempMap = result.get();
							logger.trace("currentValuesMap.size() {}", currentValuesMap.size());
							// The first future's map becomes the base. Later maps add their values
							// element-wise to keys already present, and keys absent from the base
							// are not added. For example, base a->[2], b->[3] merged with a->[4]
							// gives a->[6], b->[3].
							if(currentValuesMap.size() == 0) {
								currentValuesMap = tempMap;
								continue;
							}
								
							for(Map.Entry<String, BigDecimal[]> entry : tempMap.entrySet()) {
								int argsCount = entry.getValue().length;
								BigDecimal[] bd2;
								logger.trace("argsCount() {} Key() {}  value {}" , argsCount, entry.getKey(),currentValuesMap.get(entry.getKey()));
								if(currentValuesMap.get(entry.getKey()) != null){
									BigDecimal bd1[] = entry.getValue() ;
									bd2 = currentValuesMap.get(entry.getKey());
									BigDecimal bd3[] = new BigDecimal[bd1.length];
									for (int i = 0; i < bd3.length; ++i) {
										bd3[i] = bd1[i].add(bd2[i]);
										logger.trace("bd1 {} bd2() {}  bd3 {}" , bd1[i],bd2[i],bd3[i]);
									}
									currentValuesMap.put(entry.getKey(),bd3 );
								}
							}
						} catch (InterruptedException | ExecutionException e) {
							logger.error("InterruptedException or ExecutionException in metrics result {}", e);
							// Rethrown as IllegalStateException so the outer handler clears the
							// previous sample and the run returns null.
							throw new IllegalStateException("incomplete sample across monitored databases", e);
						} catch (Exception e) {
							logger.error("Exception in KeyedDeltaCalculationMetricsQuery process future metrics result {}", e);
						}
					}
				} finally {
					// Runs even when a future fails, interrupting any task still running and
					// releasing the pool's threads.
					executorService.shutdownNow();

				}
			}
			 else {

				DataSource ds = null;
				// A null or empty name selects the target's default data source instead of a named
				// database.
				if (dbName == null || dbName.isEmpty()) {
					ds = context.getDataSource(this.queryTarget);
				}
				else {
					ds = context.getDbNameDataSource(queryTarget, dbName);
				}

				Connection con = null;
				Statement st = null;
				ResultSet rs = null;
				try {
					con = DataSourceUtils.getConnection(ds);
					st = con.createStatement();
					st.setQueryTimeout(this.getQueryTimeout());
					// Monitored databases on the Microsoft driver run the query through
					// DatabaseUtils rather than executeQuery directly.
					if (! JdbcConnectionUtils.isMonDbUsingMicrosoftDriver(context.getMonitoredDatabaseProperties().getJdbcDriverClassName())) {
						rs = st.executeQuery(query);
					}
					else {
						rs = DatabaseUtils.executStatement(query, st);
					}
					// Measured after the query returns, so the sample time is the midpoint of the
					// query's duration.
					currentValuesTimestamp = getAverageTimestamp(currentTimestamp.getTime(), System.currentTimeMillis());

					// first column will be the key so we have rs.getMetaData().getColumnCount() - 1 values
					int counter = rs.getMetaData().getColumnCount() - 1;
					String key = null;
					while (rs.next()) {
						
						key = rs.getString(1);
						BigDecimal[] bigDecimalArray = new BigDecimal[counter];
						
						for (int i = 0; i < counter; i++) {
							bigDecimalArray[i] = rs.getBigDecimal(i + 2);
						}

						// The exception is caught just below and only logged, so the map keeps the
						// rows read before the duplicate and the delta step still runs.
						if (currentValuesMap.put(key, bigDecimalArray) != null) {
							throw new Exception("key [" + key + "] not unique");
						}
					}
				}
				catch (Exception e) {
					logger.error("Exception in metrics  {}", e);
				} finally {
					if (con != null) {
						context.cleanupDatabaseResources(ds, con, st, rs);
					}
				}
			}

			// Only calculate deltas when the previous values are younger than 10000 ms times the frequency
			int j = 0;


			// With frequency 3, for example, the previous sample must be under 30000 ms older than
			// this one. The size check compares key counts only, not key names.
			if (getPreviousValuesMap() != null && !previousValuesMap.isEmpty() && previousValuesMap.size() == currentValuesMap.size() && 
					((currentTimestamp.getTime()-previousTimestamp.getTime()) < (10000 * this.getFrequency()))) {
				BigDecimal[] deltaArray = null;
				BigDecimal[] tempDeltaArray = null;
				for (String key : currentValuesMap.keySet()) {
					BigDecimal curValArray[] = currentValuesMap.get(key);
					BigDecimal prevValArray[] = previousValuesMap.get(key);
					if (deltaArray == null) {
						// The array length comes from the value count of the first key visited.
						deltaArray = new BigDecimal[currentValuesMap.get(key).length];
					}
					tempDeltaArray = getDeltaArray(curValArray, prevValArray);
					// Accumulates this key's delta column by column into the running total.
					sumDeltaArray(deltaArray, tempDeltaArray);
					logger.trace("deltaArray {} tempDeltaArray {}",Arrays.toString(deltaArray), Arrays.toString(tempDeltaArray));
				}
				if(isAvgMultipleRows()) {
					averageDeltaArray(deltaArray, currentValuesMap.size());
				}
				// Every enabled metric evaluates its expression against the same summed or
				// averaged delta array.
				for (j = 0; j < getMetrics().size(); ++j) {
					DeltaCalculationMetric metric = getMetrics().get(j);
					if (context.isMetricsEnabled(metric.getMetricsName())) {
						MetricsResult result = evaluateExpression(context, metric, deltaArray);
						if (result != null) {
							logger.trace("metricsResult in keydelta physical {}", result);
							metricsValues.add(result);
						}
					}
				}
			}
			// The current sample becomes the baseline even when no delta was computed, so an old
			// or mismatched sample is replaced rather than kept.
			previousValuesMap = currentValuesMap;
			previousTimestamp = currentTimestamp;

			int resultSize = metricsValues.size();
			logger.trace("numberOfResults {} ", resultSize);
			MetricsResult[] results = null;
			// Returns null rather than an empty array when no metric produced a value.
			if (resultSize > 0) {
				results = new MetricsResult[resultSize];
				results = metricsValues.toArray(results);
			}
			return results;
		}
		catch (IllegalStateException ise) {
			if (context.getLogger().isTraceEnabled()) {
				context.getLogger().trace("Skipping data points for metric [{}] due to [{}]", this.getName(), ise.getMessage());
			}
			// Clearing both fields means the next run only records a baseline instead of computing
			// a delta against a partial sample.
			previousValuesMap = null;
			previousTimestamp = null;
			return null;
		}
		catch (Exception e) {
			logger.error("Exception in metrics  {}", e);
			return null;
		}
	}

	
	private Map<String, BigDecimal[]> getPreviousValuesMap() {
		return previousValuesMap;
	}


	
	/**
	 * Adds tempDeltaArray into deltaArray in place, copying a value directly into any null slot.
	 * For example, [null, null] plus [2, 3] gives [2, 3], and then plus [1, 1] gives [3, 4].
	 */
	private void sumDeltaArray(BigDecimal[] deltaArray, BigDecimal[] tempDeltaArray) {
		int j;
		int appCount = deltaArray.length;
		for (j = 0; j < appCount; ++j) {
			if (deltaArray[j] != null) {
				deltaArray[j] = deltaArray[j].add(tempDeltaArray[j]);
			}
			else {
				deltaArray[j] = tempDeltaArray[j];
			}
		}
	}
	
	/**
	 * Divides each non-null total by the row count in place, keeping 4 decimals with HALF_UP
	 * rounding. For example, 10 over 3 rows gives 3.3333.
	 */
	private void averageDeltaArray(BigDecimal[] deltaArray, int size) {
		int j;
		int appCount = deltaArray.length;

		BigDecimal bSize = new BigDecimal(size);
		for (j = 0; j < appCount; ++j) {
			if (deltaArray[j] != null) {
				deltaArray[j] = deltaArray[j].divide(bSize, 4, RoundingMode.HALF_UP);
			}
		}
	}
	
}
