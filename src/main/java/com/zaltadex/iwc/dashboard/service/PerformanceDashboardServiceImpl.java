/*
 * Builds and caches the dashboard charts of instance wait times and passes winner and loser chart
 * requests to the trend manager, returning data only to repositories allowed to view charts.
 * getTopInstanceChartData rebuilds both the Performance and Virtualization top-instance charts
 * together under instanceChartLock, then returns the one asked for. Hourly wait-time updates mark
 * the cache expired, and a rebuild happens on the next request once a five-minute cooldown has
 * passed. Clearing the cache, or a database being unregistered, expires it with no cooldown and
 * also asks the trend manager to regenerate its charts.
 */
package com.zaltadex.iwc.dashboard.service;

import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.listener.DatabaseRegistrationListener;
import com.zaltadex.ignite.common.messages.DatabaseConnectionData;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.charts.web.DashboardInstanceChartData;
import com.zaltadex.iwc.charts.web.WebChartData;
import com.zaltadex.iwc.core.AbstractRepositoryService;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.utils.DateFormatFactory;
import com.zaltadex.iwc.waittime.InstanceWaitTime;
import com.zaltadex.iwc.waittime.WaitTimeManager;
import com.zaltadex.iwc.waittime.WaitTimeUpdateListener;
import com.zaltadex.iwc.waittime.analysis.WaitTimeTrendManager;

import java.text.DateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PerformanceDashboardServiceImpl extends AbstractRepositoryService 
					implements DatabaseRegistrationListener, PerformanceDashboardService, WaitTimeUpdateListener {
		
	private WaitTimeManager waitTimeManager;
	private WaitTimeTrendManager waitTimeTrendManager;

	private WebChartData topInstancesChartDataPerformance;
	private WebChartData topInstancesChartDataVirtualization;
	private boolean expireTopInstancesChartData;
	private long nextTimeToCreateChartData;
	private final Object instanceChartLock = new Object();

	public PerformanceDashboardServiceImpl() {
		// Registering here lets databaseUnregistered reach this instance, which refreshes the
		// charts when a database goes away.
		IDCStateProviderService.addDatabaseRegistrationListener(this);
	}

	// -------------------------------------
    // DEPENDENCY INJECTION SETTERS
    // -------------------------------------
	
	public void setWaitTimeManager(WaitTimeManager waitTimeManager) {
		this.waitTimeManager = waitTimeManager;
	}

    public void setWaitTimeTrendManager(WaitTimeTrendManager waitTimeTrendManager) {
		this.waitTimeTrendManager = waitTimeTrendManager;
	}

	

	// -------------------------------------
    // DASHBOARD CHART METHODS
    // -------------------------------------

	@Override
	public boolean isPermittedToViewCharts(Repository repository) {
		// Any one of the three flags is enough to allow viewing.
		return repository.isDemoMode() 
				|| repository.getIsRepositoryAdministrator() 
				|| repository.getUserHasReadOnlyPrivileges();
	}

	@Override
	public WebChartData getBiggestLosersChartData(Repository repository, IgniteProduct product) {
		// Without permission the caller gets null instead of a chart.
		if (isPermittedToViewCharts(repository))
			return waitTimeTrendManager.getBiggestLosersChartData(product);
		else
			return null;
	}

	@Override
	public WebChartData getBiggestWinnersChartData(Repository repository, IgniteProduct product) {
		if (isPermittedToViewCharts(repository))
			return waitTimeTrendManager.getBiggestWinnersChartData(product);
		else
			return null;
	}

	@Override
	public WebChartData getTopInstanceChartData(Repository repository, IgniteProduct product) {
		if (repository == null)
			throw new IllegalArgumentException("Repository parameter is null");
		if (!isPermittedToViewCharts(repository))
			return null;		
		// A null product falls back to the Performance chart.
		if (product == null)
			product = IgniteProduct.PERFORMANCE;
		// The same lock guards the expiry flag and cooldown time written by waitTimeUpdated and
		// triggerChartRefresh.
		synchronized (this.instanceChartLock) {
			long now = System.currentTimeMillis();
			// The charts are rebuilt only when both cached charts are null, or when the cache is
			// expired and the cooldown has passed.
			if ((topInstancesChartDataPerformance == null && topInstancesChartDataVirtualization == null) || 
						(expireTopInstancesChartData && now > nextTimeToCreateChartData)) {
				boolean debug = logger.isDebugEnabled();
				int numberOfDays = waitTimeManager.getNumberOfDaysInTopInstanceChart();
				logger.debug("Number of days in Top Instances dashboard chart: {}", numberOfDays);
				long lastDayMonitored = waitTimeManager.getMostRecentDayMonitored();
				// The window ends at the start of the day after the last monitored day. For
				// example, with 7 days and a last day D, the chart covers the start of day D-6 up
				// to the start of day D+1.
				ZonedDateTime endDate = DateTimeUtils.zdtFromMillis(lastDayMonitored).plusDays(1).toLocalDate().atStartOfDay(ZoneId.systemDefault());
				long endTime = endDate.toInstant().toEpochMilli();
				ZonedDateTime startDate = endDate.minusDays(numberOfDays);
				long startTime = startDate.toInstant().toEpochMilli();
				if (debug) {
					logger.debug("Number of days in Top Instances dashboard chart: {}", numberOfDays);
					logger.debug("Last day monitored: {}", DateTimeUtils.zdtFromMillis(lastDayMonitored));
					logger.debug("Start date for chart: {}", startDate);
					logger.debug("End date for chart: {}", endDate);
				}
				DateFormat dateFormat = DateFormatFactory.getDashboardInstanceChartDateFormat();
				Map<Long, String> categoriesMap = new LinkedHashMap<Long, String>();
				// Each category key is the start time of one day in milliseconds, so there is one
				// category per day, in date order.
				ZonedDateTime dayDate = ZonedDateTime.from(startDate);
				for (int i = 0; i < numberOfDays; i++) {
					categoriesMap.put(dayDate.toInstant().toEpochMilli(), dateFormat.format(Date.from(dayDate.toInstant())));
					logger.debug("Chart category date: {}", dayDate);
					dayDate = dayDate.plusDays(1);
				}
				int initialSeriesCount = categoriesMap.size();
				int numberOfInstances = waitTimeManager.getNumberOfInstancesInTopInstanceChart();
				AverageDailyInstanceWaitTimeComparator comparator = new AverageDailyInstanceWaitTimeComparator(startTime, endTime);
				// The list comes sorted by the comparator below, highest average daily wait first,
				// so the first series added are the busiest instances.
				List<InstanceWaitTime> instanceList = waitTimeManager.getSortedInstanceWaitTimes(comparator);
				// Both product charts are built in one pass, whichever product was asked for.
				for (IgniteProduct productIsPerformance : new IgniteProduct[]{IgniteProduct.PERFORMANCE, IgniteProduct.VIRTUALIZATION}) {
					DashboardInstanceChartData chartData = new DashboardInstanceChartData(productIsPerformance);
					chartData.setCategoriesMap(categoriesMap);
					int seriesCount = 0;
					for (InstanceWaitTime instance : instanceList) {
						try {
							MonitoredDatabase db = repository.getDatabaseById(instance.getDatabaseId());
							if (db == null) {
								if (debug)
									logger.debug("Could not find database [id={},name={}]", instance.getDatabaseId(), instance.getDatabaseName());
								continue;
							}
							// The Virtualization chart only takes databases that are linked to a
							// virtual machine.
							if (productIsPerformance == IgniteProduct.VIRTUALIZATION && !db.isLinkedToVirtualMachine()) {
								if (debug)
									logger.debug("Not including database [{}] for Virtualization chart as it is not linked to a VM.", instance.getDatabaseName());
								continue;
							}
						} catch (Exception ex) {
							if (debug)
								logger.debug("Not including database [{}] due to error: {}", instance.getDatabaseName(), ex.toString());
							continue;
						}
						try {
							Map<Long, Double> dataMap = instance.getWaitTimeMap(startTime, endTime);
							if (!dataMap.isEmpty()) {
								// The array has one slot per category, and a day with no entry in
								// dataMap stays null.
								Double[] dataArray = new Double[initialSeriesCount];
								int dataIndex = 0;
								for (Long dayStartTime : categoriesMap.keySet()) {
									dataArray[dataIndex] = dataMap.get(dayStartTime);
									dataIndex++;
								}
								chartData.addSeries(instance.getDatabaseId(), instance.getDatabaseName(), dataArray);
								seriesCount++;
							}
						} catch (Exception ex) {
							// An instance whose wait times cannot be read is left out of the chart.
						}
						// Only instances that added a series count toward the limit, so a skipped
						// or empty instance does not use up a place.
						if (seriesCount >= numberOfInstances)
							break;
					}
					if (seriesCount > 0) {
						chartData.scaleData();
						chartData.setValueAxisLabel(chartData.getTimeUnit());
						chartData.setDataUnits(chartData.getTimeUnit());
						chartData.reverseSeries();
					} else {
						// A chart with no series is cached as null, and the caller then gets null
						// for that product.
						chartData = null;
					}
					if (productIsPerformance == IgniteProduct.PERFORMANCE)
						topInstancesChartDataPerformance = chartData;
					else
						topInstancesChartDataVirtualization = chartData;
				}
				// The cooldown is 60000 × 5 = 300000 ms, which is five minutes.
				nextTimeToCreateChartData = now + (60000 * 5);
				expireTopInstancesChartData = false;
			}
		}
		// Any product other than PERFORMANCE gets the Virtualization chart.
		if (product == IgniteProduct.PERFORMANCE)
			return topInstancesChartDataPerformance;
		else
			return topInstancesChartDataVirtualization;
	}

	@Override
	public void waitTimesLoaded() {
		;
	}
	
	@Override
	public void waitTimeUpdated(InstanceWaitTime instanceWaitTime, long lastTime, boolean tenMinute) {
		// Ten-minute updates return here; only hourly updates expire the cache.
		if (tenMinute)
			return;
		synchronized (instanceChartLock) {
			// Only the flag is set, so many updates in a row still cause at most one rebuild per
			// cooldown.
			expireTopInstancesChartData = true;
			// Charts are not re-created here; they are re-created the next time the chart data 
			// is retrieved (after the cooldown time has passed).  
		}
	}
	
	@Override
	public void clearChartCache() {
		triggerChartRefresh();
	}

	/**
	 * Expires the top-instance cache and resets its cooldown, then regenerates the trend manager's
	 * winner and loser charts.
	 */
	private void triggerChartRefresh() {
		synchronized (instanceChartLock) {
			expireTopInstancesChartData = true;
			// Allow the charts to be re-created on the next request, without waiting for the cooldown time.
			nextTimeToCreateChartData = 0;
		}
		// This call is made after the lock is released.
		waitTimeTrendManager.regenerateCharts();
	}
	
	/**
	 * Comparator class used to sort {@link InstanceWaitTime} objects in descending order by average daily wait time.
	 */
	private class AverageDailyInstanceWaitTimeComparator implements Comparator<InstanceWaitTime> {

		private long fromDate;
		private long toDate;
		
		AverageDailyInstanceWaitTimeComparator(long fromDate, long toDate) {
			this.fromDate = fromDate;
			this.toDate = toDate;
		}
		
		/**
		 * The method returns -1 when o1 has the larger average, which gives a descending order.
		 * For example, averages of 5.0 and 3.0 give a difference of 2.0, so it returns -1 and o1
		 * sorts first.
		 */
		@Override
		public int compare(InstanceWaitTime o1, InstanceWaitTime o2) {
			// Both averages are worked out over the same window that the chart shows.
			double compareValue = (o1.getAverageDailyWaitTime(this.fromDate, this.toDate)
									- o2.getAverageDailyWaitTime(this.fromDate, this.toDate));
			if (compareValue > 0)
				return -1;
			if (compareValue < 0)
				return 1;
			return 0;
		}
				
	}
	

	// -------------------------------------
    // DATABASE LISTENER METHODS
    // -------------------------------------

	@Override
	public void databaseUnregistrationPending(Integer databaseId) {
		; // do nothing
	}

	@Override
	public void databaseRegistered(Integer databaseId) {
		; // do nothing
	}

	@Override
	public void databaseUnregistered(Integer databaseId) {
		// An unregistered database may still be in a cached chart, so the charts are refreshed
		// with no cooldown.
		triggerChartRefresh();
	}

	@Override
	public void databaseRepointed(Integer databaseId, DatabaseConnectionData fromDatabaseConnectionData, DatabaseConnectionData toDatabaseConnectionData) {
		; // do nothing		
	}

}
