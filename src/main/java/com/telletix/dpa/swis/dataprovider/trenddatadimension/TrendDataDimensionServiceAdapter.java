/*
 * Builds chart records of wait time for one data dimension over a time interval, at hourly or
 * daily granularity. The public queryData checks its arguments and resolves a default instance
 * limit from repository parameters. It then sends the work to one of three collectors, each of
 * which appends to the same result list: per-database chart data built from a report template, top
 * databases ranked by average wait, or databases whose wait trends up or down against a reference
 * day. The collected records are sorted by time and then by descending wait before they are
 * returned. All collaborators are injected through setters and must be set before querying;
 * dataServices and mapSqlHashToText are not declared here and come from BaseServiceAdapter.
 */
package com.telletix.dpa.swis.dataprovider.trenddatadimension;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.charts.TrendChartProperties;
import com.zaltadex.iwc.charts.data.DataDimensionChartData;
import com.zaltadex.iwc.charts.data.DataDimensionChartDataProviderFactory;
import com.zaltadex.iwc.charts.types.DataDimensionChartFamily;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.data.trends.TrendDataTemporalProperties;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.UnauthorizedDatabaseAccessException;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.ReportService;
import com.zaltadex.iwc.waittime.InstanceWaitTime;
import com.zaltadex.iwc.waittime.WaitTimeManager;
import com.zaltadex.iwc.waittime.analysis.InstanceWaitTimeTrendData;
import com.zaltadex.iwc.waittime.dao.WaitTimeDao;
import com.telletix.dpa.swis.dataprovider.BaseServiceAdapter;
import com.telletix.dpa.swis.dataprovider.utils.TimeUnit;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.math.util.MathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrendDataDimensionServiceAdapter extends BaseServiceAdapter {
	private final static Logger LOGGER = LoggerFactory.getLogger(TrendDataDimensionServiceAdapter.class);
	
	/**
	 * Each collaborator below stays null until its setter runs. The chart path uses the report
	 * service and the provider factory, the top-wait path uses the wait-time manager and the
	 * parameter service, and the trending path uses the wait-time manager and the DAO.
	 */
	private DataDimensionChartDataProviderFactory dataDimensionChartDataProviderFactory;
	private ReportService reportService;
	private WaitTimeManager waitTimeManager;
	private WaitTimeDao waitTimeDao;
	private IgniteParameterService igniteParameterService;
	

	public void setDataDimensionChartDataProviderFactory(DataDimensionChartDataProviderFactory dataDimensionChartDataProviderFactory) {
		this.dataDimensionChartDataProviderFactory	= dataDimensionChartDataProviderFactory;
	}
	
	public void setReportService(ReportService reportService) {
		this.reportService	= reportService;
	}
	
	public void setWaitTimeManager(WaitTimeManager waitTimeManager){
		this.waitTimeManager = waitTimeManager;
	}
	
	public void setWaitTimeDao(WaitTimeDao waitTimeDao) {
		this.waitTimeDao = waitTimeDao;
	}
	
	public void setIgniteParameterService(IgniteParameterService igniteParameterService) {
		this.igniteParameterService = igniteParameterService;
	}
	
	/**
	 * Returns the sorted records for the dimension. A negative maxInstances means the configured
	 * limit is used, and zero means no limit in every collector. Null arguments are thrown before
	 * the try block, so they reach the caller. Any failure inside the try block only truncates the
	 * result.
	 */
	public List<Record> queryData(Repository repository, ZonedInterval requestedInterval, TimeUnit intervalGranularity, Set<Integer> databaseIds, NormalizedDataDimension dataDimension, int maxInstances) {
		LOGGER.debug("queryData({}, {}, {}, {}, {})", requestedInterval, intervalGranularity, databaseIds, dataDimension, maxInstances);
		
		if(repository == null) {
			throw new IllegalArgumentException("repository is null");
		}

		if(requestedInterval == null) {
			throw new IllegalArgumentException("requestedInterval is null");
		}
		
		if(intervalGranularity == null) {
			throw new IllegalArgumentException("intervalGranularity is null");
		}
		
		// Only HOUR and DAY get past this check, so the collectors never see another unit from
		// here.
		if(intervalGranularity != TimeUnit.HOUR && intervalGranularity != TimeUnit.DAY) {
			throw new IllegalStateException("query not implemented yet for requested intervalGranularity: " + intervalGranularity);
		}
		
		// databaseIds can only be empty if querying top or trending wait across all monitored databases
		if (dataDimension != NormalizedDataDimension.TOP_WAIT && 
				dataDimension != NormalizedDataDimension.TRENDING_UP_WAIT && 
				dataDimension != NormalizedDataDimension.TRENDING_DOWN_WAIT &&
				(databaseIds == null || databaseIds.isEmpty())) {
			throw new IllegalArgumentException("databaseIds is null or empty: " + databaseIds);
		}
		
		List<Record> returnList = new ArrayList<>();
		
		// An UnauthorizedDatabaseAccessException or IllegalArgumentException raised inside this
		// block is logged, and whatever records were gathered before it is still sorted and
		// returned, possibly an empty list.
		try {
			// fall back to the configured number of instances
			if (maxInstances < 0) {
				Parameter param =  dataDimension == NormalizedDataDimension.TOP_WAIT ? 
						Parameter.TOP_INSTANCE_CHART_INSTANCES :
						Parameter.INSTANCE_TREND_CHARTS_INSTANCES;
				
				// A non-numeric parameter value makes parseInt throw NumberFormatException. That
				// is an IllegalArgumentException, so the handler below catches it and the call
				// yields an empty list.
				maxInstances = Integer.parseInt(igniteParameterService.getRepositoryOptionParameter(param).getValue());
			}
			
			switch(dataDimension) {
				case TOP_WAIT: queryTopWaitData(databaseIds,requestedInterval, intervalGranularity, maxInstances, repository, returnList);
					break;
				case TRENDING_UP_WAIT:
				case TRENDING_DOWN_WAIT: queryTrendingData(dataDimension, databaseIds, requestedInterval, maxInstances, returnList);
					break;
				// Only the first id in the set's iteration order is queried for chart dimensions,
				// and any other requested ids are ignored.
				default: queryData(dataDimension, databaseIds.iterator().next(), requestedInterval, intervalGranularity, maxInstances, repository, returnList);
				break;
			}

			LOGGER.trace("queried {} records for data-dimension '{}'", returnList.size(), dataDimension);
		}catch(UnauthorizedDatabaseAccessException e) {
			LOGGER.warn("Database with ID={} cannot be accessed: {}", databaseIds, e.getMessage(), e);
		}catch(IllegalArgumentException e) {
			LOGGER.debug("IllegalArgumentException caught: {}: requestedInterval={}, intervalGranularity={}, databaseIds={}, dataDimension={}, maxInstances={}", e.getMessage(), requestedInterval, intervalGranularity, databaseIds, dataDimension, maxInstances, e);
		}
		
		// Record.compareTo orders by ascending time and then by descending wait, so records for
		// the same time point are grouped and ranked.
		Collections.sort(returnList);
		return returnList;
	}

	/**
	 * Loads one database's trend chart for the dimension over the interval and turns each
	 * (instance, timestamp) cell into a Record. When numberInstances is positive, at most that
	 * many are kept per timestamp. It returns silently when the database is missing, does not
	 * support the dimension, or has no chart data.
	 */
	private void queryData(NormalizedDataDimension dataDimension, int databaseId, ZonedInterval requestedInterval, TimeUnit intervalGranularity, int numberInstances, Repository repository, List<Record> returnList) {

		MonitoredDatabase database = repository.getDatabaseById(databaseId);
		if (database == null) {
			LOGGER.debug("Could not find database [id={}]", databaseId);
			return;
		}
		
		// not all dataDimensions are supported for all DB types. Filter them out.
		if (!dataDimension.supportsDatabaseType(database.getDatabaseType())) {
			return;
		}
		
		// get base template trendChartProperties for charts with their dimensions and other attributes.
	    TrendChart chartType = TrendChart.fromInt(dataDimension.getTrendChartId());
		// The returned properties object serves as a template and is changed in place below
		// (granularity, duration, date range) before being handed to the data service.
		TrendChartProperties trendChartProperties = reportService.getEmbeddedDatabaseReport(database, chartType, true, chartType.getSeriesDimension() == DataDimension.WAIT).getTrendChartProperties();
		
		// set requested granularity and time-frame
		trendChartProperties.setGranularity(intervalGranularity.toTrendDataGranularity());
		
		// a zero-length interval means the database's full detailed data range
		if(requestedInterval.getDurationMillis() == 0) { 
			// Element 0 is taken as the start and element 1 as the end in epoch millis. The
			// replaced interval is also the one used to filter timestamps further down.
			long[] detailedDataDateRange = database.getDetailedDataDateRange();
			requestedInterval = new ZonedInterval(
					DateTimeUtils.zdtFromMillis(detailedDataDateRange[0]),
					DateTimeUtils.zdtFromMillis(detailedDataDateRange[1]));				
		}
		TrendDataTemporalProperties temporalProperties = trendChartProperties.getTemporalProperties();
		temporalProperties.setDataDuration(TrendDataDuration.USER_DEFINED);
		temporalProperties.setCustomDateRange(requestedInterval.getStartTimeMillis(), requestedInterval.getEndTimeMillis());
		
		DataDimensionDataSet dataset = dataServices.getDataSet(trendChartProperties);
		DataDimensionChartData provider = dataDimensionChartDataProviderFactory.getChartDataProvider(DataDimensionChartFamily.TREND).getChartData(trendChartProperties, dataset);
		if(provider == null) {
			LOGGER.debug("No chart data found, returning empty list");
			return;
		}
		
		// These are parallel arrays: series i has id instanceIds[i] and name instanceNames[i], its
		// values are data[i][t], and timestamps[t] is the category id of column t, parsed as epoch
		// millis.
		String[] instanceIds 	= provider.getSeriesIds();
		String[] instanceNames 	= provider.getSeries();
		Float[][] data 			= provider.getValues();
		
		String[] timestamps 	= provider.getCategoryIds();
		// Raw values are scaled to seconds. For example, a scale-unit interval of 60 and a cell
		// value of 0.5 give a wait of 30.
		float sampleUnitToSecondsMultiplier = provider.getScaleUnit().getIntervalInSeconds();
		
		boolean getInstanceValue  = dataDimension == NormalizedDataDimension.SQL; 
		Map<String, String> instanceValues 	= null;
		// For the SQL dimension each series id is looked up in this map to fill instanceValue;
		// other dimensions leave instanceValue null.
		if (getInstanceValue) {
			instanceValues = mapSqlHashToText(instanceIds, database);
		}
		
		// Records are gathered per timestamp in localRecords so that the instance limit applies to
		// each time point separately.
		for(int timestampIndex = 0; timestampIndex < timestamps.length; timestampIndex++) {
			List<Record> localRecords = new ArrayList<>();
			ZonedDateTime time;
			try {
				time = DateTimeUtils.zdtFromMillis( Long.parseLong(timestamps[timestampIndex]));
			}catch(NumberFormatException nfe) {
				LOGGER.warn("Could not parse long from timestamp: {}", timestamps[timestampIndex]);
				continue; 
			}
			
			// skip data points outside of the requested time-frame
			if(time.isBefore(requestedInterval.getStartTime()) || time.isAfter(requestedInterval.getEndTime())) { 
				LOGGER.trace("dataService returned data out of requested time-frame {}: {}", requestedInterval, time);
				continue;
			}
			
			for(int instanceIndex = 0; instanceIndex < instanceIds.length; instanceIndex++) {
				
				long instanceId;
				try{
					instanceId = Long.parseLong(instanceIds[instanceIndex]);
				}catch(NumberFormatException nfe) {
					LOGGER.warn("Could not parse long from instanceId: {}", instanceIds[instanceIndex]);
					continue;
				}
				String instanceName = instanceNames[instanceIndex];

				// A series with no name, or a missing value at this timestamp, produces no record
				// at all rather than a zero.
				if(instanceName == null || data[instanceIndex][timestampIndex] == null) {
					continue;
				}

				
				Float waitTime = data[instanceIndex][timestampIndex] * sampleUnitToSecondsMultiplier;

				localRecords.add(new Record()
					.setDatabaseId(databaseId)
					.setWait(waitTime)
					.setTime(time)
					.setInstanceId(instanceId)
					.setInstanceName(instanceName)
					.setMaxInstances(numberInstances)
					.setInstanceValue((getInstanceValue) ? 
							instanceValues.get(instanceIds[instanceIndex]) : 
							null)
				);
			}
			// Example: with numberInstances 3 and five records at one timestamp, sorting by
			// descending wait (the times are equal) keeps the three largest. A limit of zero, or
			// one at least the record count, keeps them all.
			if (numberInstances > 0 && numberInstances < localRecords.size()) {
								
				Collections.sort(localRecords);
				returnList.addAll(localRecords.subList(0, numberInstances));
				
			} else {
				returnList.addAll(localRecords);
				
			}
		}
	}
	
	// queryTopWaitData queries by top instances regardless of specified databases, cuts out databases not requested.
	@SuppressWarnings("rawtypes")
	private void queryTopWaitData(Set<Integer> databaseIds, ZonedInterval requestedInterval, TimeUnit intervalGranularity, int numberInstances, Repository repository, List<Record> returnList) {
		// An empty set means no database filter in the checks below.
		if(databaseIds == null) { // Query top-instances across all databases
			databaseIds = Collections.emptySet();
		}

		
		// With a zero-length interval the window ends at the start of the day after the one
		// returned by getBeginningOfDay. With TOP_INSTANCE_CHART_DAYS set to 7 and a day start D,
		// the window is D-6 00:00 to D+1 00:00, which is seven whole days.
		if (requestedInterval.getDurationMillis() == 0) {
			
			int numberDays = Integer.parseInt(igniteParameterService.getRepositoryOptionParameter(Parameter.TOP_INSTANCE_CHART_DAYS).getValue());
			
			ZonedDateTime roundToBeginningOfDay = DateTimeUtils.getBeginningOfDay();
			ZonedDateTime endTime = roundToBeginningOfDay.plusDays(1);
			ZonedDateTime startTime = endTime.minusDays(numberDays);

			requestedInterval = new ZonedInterval(startTime, endTime);
		}

		
		// The comparator uses the final, possibly defaulted interval, so the ranking is based on
		// the same window the records cover.
		@SuppressWarnings("unchecked")
		AverageInstanceWaitTimeComparator comparator = new AverageInstanceWaitTimeComparator(requestedInterval);
		
		// iterate through databases sorted by average wait time until numberInstances reached. 
		List<InstanceWaitTime> sortedTopInstances = waitTimeManager.getSortedInstanceWaitTimes(comparator);
		
		// Counts instances whose granularity branch ran without an exception, even when that
		// branch added no records.
		int instancesAdded = 0;
		for(InstanceWaitTime instanceWaitTime : sortedTopInstances) {
			try {
				// check if database still exists
				if (repository.getDatabaseById(instanceWaitTime.getDatabaseId()) == null) {
					LOGGER.debug("Could not find database [id={}, name={}]", instanceWaitTime.getDatabaseId(), instanceWaitTime.getDatabaseName());	
					continue;
				}


				// only check databaseIds if sets requested and not empty
				if(!databaseIds.isEmpty() && !databaseIds.contains(instanceWaitTime.getDatabaseId())) {
						LOGGER.debug("Not including database [{}] as it is not requested by IDs set [{}]", instanceWaitTime.getDatabaseName(), databaseIds);
						continue;
				}

			}catch(Exception e) {
				LOGGER.warn("Cannot access database with id: {}", instanceWaitTime.getDatabaseId());
				continue;
			}

			try {
				switch(intervalGranularity) {
					// Produces one record per non-null hourly entry. Hourly records leave
					// maxInstances and averageWait at 0.
					case HOUR: Map<Long, Double> tempHourlyMap = instanceWaitTime.getHourlyWaitTimeMap(requestedInterval.getStartTimeMillis(), requestedInterval.getEndTimeMillis());
						for(Long keyTime : tempHourlyMap.keySet()) {
							Double waitTime = tempHourlyMap.get(keyTime);
							if (waitTime == null) continue;
							returnList.add(new Record()
									.setDatabaseId(instanceWaitTime.getDatabaseId())
									.setTime(DateTimeUtils.zdtFromMillis(keyTime))
									.setWait(waitTime));
						}
						break;
					case DAY: 
						// start at the first beginning of a day within the requested interval
						final long MILLIS_IN_DAY = 86_400_000;
						// Starts at the first midnight that is not before the interval start. A
						// start of 10:30 on day D gives D+1 00:00, while a start exactly at
						// midnight is used as is.
						long startTime = !requestedInterval.getStartTime().isAfter(DateTimeUtils.roundToBeginningOfDay(requestedInterval.getStartTime())) ? 
								requestedInterval.getStartTimeMillis() : DateTimeUtils.zdtToMillis(DateTimeUtils.roundToBeginningOfDay(requestedInterval.getStartTime()).plusDays(1));
						// Each day window is [dayTime, dayTime + 86,399,999] in millis, stepping
						// by a fixed 86,400,000 ms while dayTime is before the interval end.
						for (long dayTime = startTime; dayTime < requestedInterval.getEndTimeMillis(); dayTime += MILLIS_IN_DAY) {
							long dayEndTimeMillis = dayTime + MILLIS_IN_DAY - 1;
								// Only the first returned value becomes the day's wait, and an
								// empty list adds no record. averageWait covers the whole
								// requested interval, so it is the same on every day record of
								// this instance.
								List<Double> waitTimes = instanceWaitTime.getDailyWaitTime(dayTime, dayEndTimeMillis, 23);
								if (waitTimes.isEmpty())
									continue;
								returnList.add(new Record()
												.setDatabaseId(instanceWaitTime.getDatabaseId())
												.setTime(DateTimeUtils.zdtFromMillis(dayTime))
												.setWait(waitTimes.get(0))
												.setMaxInstances(numberInstances)
												.setAverageWait(instanceWaitTime.getAverageDailyWaitTime(requestedInterval.getStartTimeMillis(), requestedInterval.getEndTimeMillis())));
									
						}
						break;
					// Skips the instance without counting it toward the limit.
					default: LOGGER.warn("Unimplemented interval granularity: {}", intervalGranularity); continue;
				
				}
				instancesAdded++;
			}catch(Exception e) {
				LOGGER.warn("Could not find or access wait-time map: {}", e.getMessage(), e);
			}
			// Stops once the positive limit is reached, or once as many instances as requested ids
			// have been counted. For example, two requested ids with a limit of 0 stop after two
			// instances.
			if ( (numberInstances > 0 && instancesAdded  >= numberInstances) || (!databaseIds.isEmpty() && instancesAdded >= databaseIds.size())) {
 				break;
			}
		} // end for databases
	}

	/**
	 * Queries up or down trending wait time data per database.
	 */
	private void queryTrendingData(NormalizedDataDimension dataDimension, Set<Integer> requestedDatabaseIds, ZonedInterval requestedInterval, int numberInstances, List<Record> returnList) {
		// Null becomes an empty set, which the filter below treats as all databases.
		if(requestedDatabaseIds == null) { // Query trends across all databases
			requestedDatabaseIds = Collections.emptySet();
		}

  		List <InstanceWaitTimeTrendData> instanceTrendDataList = new ArrayList <InstanceWaitTimeTrendData> ();
  		// With latest day D, daily totals are read from D-43 to D. A zero-length interval shows
  		// D-14 through D; otherwise the requested start and end bound the output points.
  		ZonedDateTime latestDay = DateTimeUtils.zdtFromMillis(waitTimeManager.getMostRecentDayMonitored());
  		ZonedDateTime referenceDay = requestedInterval.getDurationMillis() != 0 ? requestedInterval.getStartTime() : latestDay.minusDays(14);
  		ZonedDateTime requestedIntervalEndDay = requestedInterval.getDurationMillis() != 0 ? requestedInterval.getEndTime() : latestDay;
  		ZonedDateTime earliestDayInTrendAnalysis = latestDay.minusDays(43);
  		for (InstanceWaitTime instance : waitTimeManager.getInstanceWaitTimes()) {
  			int databaseId = instance.getDatabaseId();
  			
  			// only include requested IDs. An empty set allows all databases. 
  			if(!requestedDatabaseIds.isEmpty() && !requestedDatabaseIds.contains(databaseId)) {
    			LOGGER.trace("Skipping wait-time instance {} as it was not requested", instance.getDatabaseName());
  				continue;
  			}
  			
  			String databaseName = instance.getDatabaseName();
  			TreeMap<Long, Double> totalWaitTimeByDayMap = waitTimeDao.getTotalWaitTimeByDayMap(databaseId, DateTimeUtils.zdtToMillis(earliestDayInTrendAnalysis), DateTimeUtils.zdtToMillis(latestDay));

  			// do not use database if it does not have sufficient data
			if (totalWaitTimeByDayMap.size() <= 2) {
				LOGGER.debug("Database will not be used for trend wait time analysis: Database does not have sufficient data");
				continue;
			}
			
			// do not use database if it does not have data from the day before the most recent monitored day
			if (totalWaitTimeByDayMap.lastKey() != DateTimeUtils.zdtToMillis(latestDay.minusDays(1))) {
				LOGGER.debug("Database will not be used for trend wait time analysis: Database does not have data from previous day [lastDay={}]", new Date(totalWaitTimeByDayMap.lastKey()));
				continue;
			}
  			
			// drop first day included in counts
			totalWaitTimeByDayMap.remove(totalWaitTimeByDayMap.firstKey());

			// do not use database if it does not have data after the reference day
			if (totalWaitTimeByDayMap.tailMap(DateTimeUtils.zdtToMillis(referenceDay)).isEmpty()) {
				LOGGER.debug("Database will not be used for trend wait time analysis: Database does not have data after reference day [{}]", referenceDay);
				continue;
			}
			
  			// Trend data that reports no content is left out of the ranking.
  			InstanceWaitTimeTrendData instanceTrendData = new InstanceWaitTimeTrendData(databaseId, databaseName, totalWaitTimeByDayMap, DateTimeUtils.zdtToMillis(referenceDay));
  			if (instanceTrendData.containsData())
  				instanceTrendDataList.add(instanceTrendData);
  		}
  		
  		// Natural ordering of InstanceWaitTimeTrendData decides the ranking; for a downward trend
  		// the list is walked from the opposite end.
  		Collections.sort(instanceTrendDataList);
  		
		// if trend down, analyze in reverse order
  		if (dataDimension == NormalizedDataDimension.TRENDING_DOWN_WAIT)
  			Collections.reverse(instanceTrendDataList);
  		
  		int instancesAdded = 0;
  		for (int trend = 0; trend < instanceTrendDataList.size(); trend++) {
  			InstanceWaitTimeTrendData trendData = instanceTrendDataList.get(trend);
  			// only show instances trending in the requested direction
  			if ((dataDimension == NormalizedDataDimension.TRENDING_UP_WAIT && trendData.getAveragePercentChange() > 0) ||
  					(dataDimension == NormalizedDataDimension.TRENDING_DOWN_WAIT && trendData.getAveragePercentChange() < 0)){
  				instancesAdded ++;
  			}else {
  				break;
  			}
  			
  			// show point at reference day with wait = 0% and average percent change,
  			// only if the reference day is within the requested range
			Long referenceTime = trendData.getReferenceTime();
			// The reference point is added with wait 0 only if it lies within [referenceDay,
			// requestedIntervalEndDay], both inclusive.
			if (referenceTime != null && referenceTime >= DateTimeUtils.zdtToMillis(referenceDay) && referenceTime <= DateTimeUtils.zdtToMillis(requestedIntervalEndDay)) {
					returnList.add(new Record()
							.setDatabaseId(trendData.getDatabaseId())
							.setTime(DateTimeUtils.zdtFromMillis(referenceTime))
							.setWait(0)
							.setMaxInstances(numberInstances)
							.setAverageWait(trendData.getAveragePercentChange()));	
			}
			
  			// Percent-change points outside the same inclusive bounds are skipped. Here wait holds
  			// the percent change and averageWait holds the average percent change.
  			for (Map.Entry<Long, Double> percentChangeEntry : trendData.getPercentChangeFromBaselineMap().entrySet()) {
  				
  				// only add from specified start date. 
  				if (percentChangeEntry.getKey() < DateTimeUtils.zdtToMillis(referenceDay))
  						continue;
  			
  				// skip points after the specified end time
  				if (percentChangeEntry.getKey() > DateTimeUtils.zdtToMillis(requestedIntervalEndDay))
  					continue;
  				
  				returnList.add(new Record()
		  				.setDatabaseId(trendData.getDatabaseId())
		  				.setTime(DateTimeUtils.zdtFromMillis(percentChangeEntry.getKey()))
		  				.setWait(percentChangeEntry.getValue())
		  				.setMaxInstances(numberInstances)
		  				.setAverageWait(trendData.getAveragePercentChange()));	
  				
  			}
  			
  			// Uses the same stopping rule as the top-wait collector: a positive limit, or the
  			// number of requested ids.
  			if ((numberInstances > 0 && instancesAdded >= numberInstances) || (!requestedDatabaseIds.isEmpty() && instancesAdded >= requestedDatabaseIds.size())) {
  				break;
  			}
  		}

	}
	
	
	/**
	 * Single chart point. Setters return this so that they can be chained, and fields never set
	 * keep their defaults of 0 or null. The meaning of wait and averageWait depends on the
	 * collector: seconds of wait for chart records, and percent change for trend records.
	 */
	static class Record implements Comparable<Record>{
		private int databaseId;
		private double wait;
		private ZonedDateTime time;
		private long instanceId;
		private String instanceName;
		private String instanceValue;
		private int maxInstances;
		private double averageWait;

				
		
		public int getDatabaseId() {
			return databaseId;
		}

		public Record setDatabaseId(int databaseId) {
			this.databaseId = databaseId;
			return this;
		}

		public double getWait() {
			return wait;
		}

		public Record setWait(double wait) {
			this.wait = wait;
			return this;
		}

		public ZonedDateTime getTime() {
			return time;
		}

		public Record setTime(ZonedDateTime time) {
			this.time = time;
			return this;
		}

		public long getInstanceId() {
			return instanceId;
		}

		public Record setInstanceId(long instanceId) {
			this.instanceId = instanceId;
			return this;
		}

		public String getInstanceName() {
			return instanceName;
		}

		public Record setInstanceName(String instanceName) {
			this.instanceName = instanceName;
			return this;
		}

		public String getInstanceValue() {
			return instanceValue;
		}

		public Record setInstanceValue(String instanceValue) {
			this.instanceValue = instanceValue;
			return this;
		}

		public int getMaxInstances() {
			return maxInstances;
		}

		public Record setMaxInstances(int maxInstances) {
			this.maxInstances = maxInstances;
			return this;
		}
		

		public double getAverageWait() {
			return averageWait;
		}
		
		public Record setAverageWait(double averageWait) {
			this.averageWait = averageWait;
			return this;
		}

		@Override
		public String toString() {
			return "Record [time=" + time + ", wait=" + wait + ", averageWait=" + averageWait + ", instanceId=" + instanceId + ", instanceName=" + instanceName+ ", instanceValue="+instanceValue+ ", maxInstances=" + maxInstances + "]";
		}

		@Override
		public int compareTo(Record o) {
			if(o == null)
				return 1; 
			else if(time.isBefore(o.time)) {
				return -1;
			}else if(time.isAfter(o.time)) {
				return +1;
			}else {
				return (int) MathUtils.sign(o.wait - wait);
			}
		}
		
		
		
	}
	

	/**
	 * Comparator<InstanceWaitTime> sorting instance wait times by average daily
	 * wait time within the interval, in descending order.
	 */
	private class AverageInstanceWaitTimeComparator implements Comparator<InstanceWaitTime> {

		/**
		 * Bounds in millis are fixed at construction, so every comparison averages over the same
		 * window.
		 */
		private long from;
		private long to;

		public AverageInstanceWaitTimeComparator (ZonedInterval requestedInterval) {
			this.from = requestedInterval.getStartTimeMillis();
			this.to = requestedInterval.getEndTimeMillis();
		}
		
		@Override
		public int compare(final InstanceWaitTime o1, final InstanceWaitTime o2) {
		    // Example: averages of 5.0 for o1 and 3.0 for o2 give sign(2.0) = 1, negated to -1, so
		    // o1 sorts first and the list runs from highest average to lowest.
		    return -1*(int)MathUtils.sign(
		    		o1.getAverageDailyWaitTime(from, to) - 
		    		o2.getAverageDailyWaitTime(from, to));
		 }
	    
	}

}
