/*
 * Builds, per product, charts of the databases whose daily wait time rose or fell most against
 * their own baseline, and stores them in fields that the getters return. A run loads daily wait
 * times for each database, filters and trims them, and turns each into an
 * InstanceWaitTimeTrendData. It then sorts the results and passes the top risers and fallers to
 * the chart builders. Runs start either on a background daemon thread or synchronously inside a
 * getter call before any run has finished. A shared lock keeps runs from overlapping, and repoint
 * events rename series already stored in the charts.
 */
package com.zaltadex.iwc.waittime.analysis;

import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.listener.DatabaseRegistrationListener;
import com.zaltadex.ignite.common.messages.DatabaseConnectionData;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.charts.web.DashboardInstanceChartData;
import com.zaltadex.iwc.charts.web.SimpleWebChartData;
import com.zaltadex.iwc.charts.web.WebChartData;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.zaltadex.iwc.utils.DateFormatFactory;
import com.zaltadex.iwc.waittime.InstanceWaitTime;
import com.zaltadex.iwc.waittime.WaitTimeManager;
import com.zaltadex.iwc.waittime.WaitTimeUpdateListener;
import com.zaltadex.iwc.waittime.dao.WaitTimeDao;

import java.text.DateFormat;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Implementation of {@link WaitTimeTrendManager} that generates wait time trend
 * chart data for each product: the instances whose wait time decreased the most
 * (biggest winners) and the instances whose wait time increased the most
 * (biggest losers), measured as percent change from a baseline (historical)
 * average wait time up to each instance's reference day.
 *
 */

public class WaitTimeTrendManagerImpl implements DatabaseRegistrationListener, WaitTimeUpdateListener, WaitTimeTrendManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(WaitTimeTrendManagerImpl.class);

    private RepositoryManagementService repoService;
    private WaitTimeManager waitTimeManager;
    private WaitTimeDao waitTimeDao;

    /**
     * Results of the latest run, one per product and direction, each null when that run found no
     * instance for it. The getters and databaseRepointed read these fields without taking the
     * lock.
     */
    private SimpleWebChartData biggestLosersChartDataPerformance, biggestLosersChartDataVirtualization;
    private SimpleWebChartData biggestWinnersChartDataPerformance, biggestWinnersChartDataVirtualization;

    /**
     * Set at the end of every run, including a failed one, so getters stop starting synchronous
     * runs once any run has finished.
     */
    private boolean initialized = false;

    /**
     * Forced runs wait for this lock; unforced runs give up if another run holds it.
     */
    private ReentrantLock trendAnalysisLock = new ReentrantLock();

    /**
     * Registers at construction so that repoint events reach this instance.
     */
    public WaitTimeTrendManagerImpl() {
        IDCStateProviderService.addDatabaseRegistrationListener(this);
    }

    public void setRepositoryManagementService(RepositoryManagementService repoService) {
        this.repoService = repoService;
    }

    public void setWaitTimeManager(WaitTimeManager waitTimeManager) {
        this.waitTimeManager = waitTimeManager;
    }

    public void setWaitTimeDao(WaitTimeDao waitTimeDao) {
        this.waitTimeDao = waitTimeDao;
    }

    @Override
    public void regenerateCharts() {
        runWaitTimeTrendAnalysis(true);
    }

    @Override
    public WebChartData getBiggestWinnersChartData(IgniteProduct product) {
        // Until a run has finished, the analysis runs forced on the calling thread, so this call
        // can block for the whole analysis. A null product is treated as Performance.
        if (!initialized) {
            runTrendAnalysisImpl(true);
        }

        if (product == null || product == IgniteProduct.PERFORMANCE) {
            return biggestWinnersChartDataPerformance;
        }
        return biggestWinnersChartDataVirtualization;
    }

    @Override
    public WebChartData getBiggestLosersChartData(IgniteProduct product) {
        // Same lazy first run and null-product rule as the winners getter.
        if (!initialized) {
            runTrendAnalysisImpl(true);
        }
        if (product == null || product == IgniteProduct.PERFORMANCE) {
            return biggestLosersChartDataPerformance;
        }
        return biggestLosersChartDataVirtualization;
    }

    /**
     * Unforced, so this run is skipped when another analysis is already under way.
     */
    public void runWaitTimeTrendAnalysis() {
        runWaitTimeTrendAnalysis(false);
    }

    /**
     * Starts the analysis on a new daemon thread and returns at once. With force, the thread waits
     * for the lock; otherwise it exits if another run is in progress. A failure to start the
     * thread is logged, not thrown.
     */
    public void runWaitTimeTrendAnalysis(final boolean force) {
        try {
            final Runnable analysis = new Runnable() {
                @Override
                public void run() {
                    runTrendAnalysisImpl(force);
                }
            };

            final Thread t = new Thread(analysis, "WaitTimeTrendAnalysisThread");
            t.setDaemon(true);
            t.start();
        } catch (Exception e) {
            LOGGER.warn("Error initializing WaitTimeTrendAnalysisThread", e);
        }
    }

    private void runTrendAnalysisImpl(boolean forceRegeneration) {

        // Forced callers block until any current run ends, so they always get a fresh run;
        // unforced callers return without touching the charts.
        if (forceRegeneration) {
            trendAnalysisLock.lock();
        } else {
            if (!trendAnalysisLock.tryLock()) {
                LOGGER.info("Could not obtain lock for wait time trend analysis");
                return;
            }
        }

        try {
            LOGGER.info("Running Wait Time Trend Analysis");

            // Upper bound on how many instances go into each winners or losers chart.
            final int numInstances = waitTimeDao.getInstancesInInstanceTrendCharts();
            LOGGER.debug("Max instances in trend charts: {}", numInstances);

            final long mostRecentTrendDay = waitTimeManager.getMostRecentDayMonitored();

            final ZonedDateTime mostRecentDayMonitored = DateTimeUtils.zdtFromMillis(mostRecentTrendDay);
            // Days are counted back from the most recent monitored day D. Data is loaded from D-43
            // to D, D-1 is the last day each instance must have, and D-14 is both the default
            // reference day and the first chart category.
            final ZonedDateTime startDayForCharts = mostRecentDayMonitored.minusDays(43);
            final long earliestDayInTrendCharts = startDayForCharts.toInstant().toEpochMilli();

            final ZonedDateTime lastAnalysisDay = mostRecentDayMonitored.minusDays(1);
            final long latestDayInTrendCharts = lastAnalysisDay.toInstant().toEpochMilli();

            final ZonedDateTime latestAvailableReferenceDay = mostRecentDayMonitored.minusDays(14);
            final long latestAvailableReferenceTime = latestAvailableReferenceDay.toInstant().toEpochMilli();

            LOGGER.debug("Most recent day monitored: {}", mostRecentDayMonitored);
            LOGGER.debug("Trend chart start time: {}", startDayForCharts);
            LOGGER.debug("Last day analyzed: {}", lastAnalysisDay);
            LOGGER.debug("Minimum reference time: {}", latestAvailableReferenceDay);

            final List<InstanceWaitTime> instanceWaitTimes = waitTimeManager.getInstanceWaitTimes();

            IgniteProduct[] products = new IgniteProduct[]{IgniteProduct.PERFORMANCE, IgniteProduct.VIRTUALIZATION};
            // Each product is analysed separately over the same instance list. Virtualization
            // keeps only databases linked to a VM.
            for (IgniteProduct product : products) {
                final List<InstanceWaitTimeTrendData> instanceTrendData = new ArrayList<>();

                for (InstanceWaitTime instance : instanceWaitTimes) {
                    final String instanceName = instance.getDatabaseName();
                    LOGGER.debug("Processing database {}", instanceName);

                    final Integer databaseId = instance.getDatabaseId();
                    if (product == IgniteProduct.VIRTUALIZATION && !repoService.isDatabaseLinkedToVM(databaseId)) {
                        LOGGER.debug("Database will not be used for trend wait time analysis in Virtualization product: Database is not linked to a VM.");
                        continue;
                    }

                    final TreeMap<Long, Double> waitTimesByDay = waitTimeDao.getTotalWaitTimeByDayMap(databaseId, earliestDayInTrendCharts,
                            mostRecentTrendDay);

                    // Must have at least 3 days of data to contribute to charts
                    if (waitTimesByDay.size() < 3) {
                        LOGGER.debug("Database will not be used for trend wait time analysis: Database does not have sufficient data");
                        continue;
                    }

                    // An instance is kept only if its latest day is exactly D-1. Instances without
                    // yesterday's data, or with any entry after it, are left out.
                    if (waitTimesByDay.lastKey() != latestDayInTrendCharts) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Database will not be used for trend wait time analysis: Database does not have data from previous day [lastDay={}]",
                                    new Date(waitTimesByDay.lastKey()));
                        }
                        continue;
                    }

                    // The oldest day is dropped before analysis. An instance with the minimum of 3
                    // days goes on with 2, which is still enough for InstanceWaitTimeTrendData to
                    // pick a reference day.
                    waitTimesByDay.remove(waitTimesByDay.firstKey());

                    // Requires at least one day on or after D-14, so the instance has data inside
                    // the chart window.
                    final Map<Long, Double> reference = waitTimesByDay.tailMap(latestAvailableReferenceTime);
                    if (reference.isEmpty()) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Database will not be used for trend wait time analysis: Database does not have data after reference day [{}]",
                                    new Date(latestAvailableReferenceTime));
                        }
                        continue;
                    }

                    // With 19 or more remaining days, D-14 becomes the reference day. With fewer,
                    // the reference is chosen by position and can lie before D-14.
                    final InstanceWaitTimeTrendData trendData = new InstanceWaitTimeTrendData(databaseId, instance.getDatabaseName(), waitTimesByDay,
                            latestAvailableReferenceTime);
                    if (trendData.containsData()) {
                        instanceTrendData.add(trendData);
                    }
                }

                if (!instanceTrendData.isEmpty()) {
                    final List<InstanceWaitTimeTrendData> biggestWinners = new ArrayList<>();
                    final List<InstanceWaitTimeTrendData> biggestLosers = new ArrayList<>();

                    // Sorting puts the largest mean increase first and the largest mean decrease
                    // last.
                    Collections.sort(instanceTrendData);
                    // Losers are taken from the front while the mean change is positive, up to
                    // numInstances. For example, means 30, 10, 0, -5, -20 with a cap of 2 give
                    // losers 30 and 10.
                    for (int j = 0; j < instanceTrendData.size(); j++) {
                        InstanceWaitTimeTrendData curInstanceTrend = instanceTrendData.get(j);
                        if (curInstanceTrend.getAveragePercentChange() > 0) {
                            biggestLosers.add(curInstanceTrend);
                            if (biggestLosers.size() >= numInstances) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }

                    // Winners are taken from the back while the mean is negative, so the largest
                    // decrease comes first. In the example above the winners are -20 and -5, and
                    // the instance at 0 lands in neither list.
                    for (int j = instanceTrendData.size() - 1; j >= 0; j--) {
                        InstanceWaitTimeTrendData curInstanceTrend = instanceTrendData.get(j);
                        if (curInstanceTrend.getAveragePercentChange() < 0) {
                            biggestWinners.add(curInstanceTrend);
                            if (biggestWinners.size() >= numInstances) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }

                    // D-14 and D-1 are passed as the first and last chart categories.
                    buildWaitTimeTrendChartData(product, biggestWinners, biggestLosers, latestAvailableReferenceTime, latestDayInTrendCharts);
                } else {
                    // With no usable instance for this product, both of its charts are cleared
                    // rather than keeping the previous run's results.
                    if (product == IgniteProduct.PERFORMANCE) {
                        this.biggestLosersChartDataPerformance = null;
                        this.biggestWinnersChartDataPerformance = null;
                    } else {
                        this.biggestLosersChartDataVirtualization = null;
                        this.biggestWinnersChartDataVirtualization = null;
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.warn("Error running wait time trend analysis", e);
        } finally {
            // The lock is released whichever way the run ends. initialized is set even after a
            // failure, so getters do not retry synchronously.
            trendAnalysisLock.unlock();
            this.initialized = true;
        }
    }

    private void buildWaitTimeTrendChartData(IgniteProduct product, List<InstanceWaitTimeTrendData> biggestWinners, List<InstanceWaitTimeTrendData> biggestLosers,
                                             long earliestDay, long latestDay) {

        if (biggestWinners.isEmpty() && biggestLosers.isEmpty()) {
            if (product == IgniteProduct.PERFORMANCE) {
                this.biggestLosersChartDataPerformance = null;
                this.biggestWinnersChartDataPerformance = null;
            } else {
                this.biggestLosersChartDataVirtualization = null;
                this.biggestWinnersChartDataVirtualization = null;
            }
            return;
        }

        final Map<Long, String> categoryNames = new LinkedHashMap<>();
        final DateFormat df = DateFormatFactory.getDashboardInstanceChartDateFormat();

        // Builds one category per day from D-14 to D-1 inclusive, 14 in all, keyed by epoch millis
        // and kept in order by the LinkedHashMap. Stepping with plusDays keeps each key at the
        // same local time of day as the start.
        for (ZonedDateTime curDay = DateTimeUtils.zdtFromMillis(earliestDay); curDay.toInstant().toEpochMilli() <= latestDay; curDay = curDay.plusDays(1)) {
            categoryNames.put(curDay.toInstant().toEpochMilli(), df.format(new Date(curDay.toInstant().toEpochMilli())));
        }

        // An empty list clears that chart instead of leaving the previous run's chart in place.
        if (!biggestWinners.isEmpty()) {
            if (product == IgniteProduct.PERFORMANCE) {
                this.biggestWinnersChartDataPerformance = buildTrendChartData(product, biggestWinners, categoryNames);
            } else {
                this.biggestWinnersChartDataVirtualization = buildTrendChartData(product, biggestWinners, categoryNames);
            }
        } else {
            if (product == IgniteProduct.PERFORMANCE) {
                this.biggestWinnersChartDataPerformance = null;
            } else {
                this.biggestWinnersChartDataVirtualization = null;
            }
        }

        if (!biggestLosers.isEmpty()) {
            if (product == IgniteProduct.PERFORMANCE) {
                this.biggestLosersChartDataPerformance = buildTrendChartData(product, biggestLosers, categoryNames);
            } else {
                this.biggestLosersChartDataVirtualization = buildTrendChartData(product, biggestLosers, categoryNames);
            }
        } else {
            if (product == IgniteProduct.PERFORMANCE) {
                this.biggestLosersChartDataPerformance = null;
            } else {
                this.biggestLosersChartDataVirtualization = null;
            }
        }
    }

    /**
     * Adds one series per instance, walking the list backwards, so the top-ranked instance is
     * added last. All series share the same category map.
     */
    private SimpleWebChartData buildTrendChartData(IgniteProduct product, List<InstanceWaitTimeTrendData> instanceDataList, Map<Long, String> categoryNames) {
        final DashboardInstanceChartData chartData = new DashboardInstanceChartData(product);
        chartData.setCategoriesMap(categoryNames);

        chartData.setDataUnits("%");
        chartData.setValueAxisLabel("percent");

        int numCategories = categoryNames.size();

        for (int i = instanceDataList.size() - 1; i >= 0; i--) {
            final Double[] values = new Double[numCategories];

            int n = 0;
            final InstanceWaitTimeTrendData curInstanceData = instanceDataList.get(i);
            final long referenceTime = curInstanceData.getReferenceTime();
            final Map<Long, Double> percentChangeFromBaseline = curInstanceData.getPercentChangeFromBaselineMap();

            // Values line up with the category order. Days before the reference day stay null, and
            // the reference day itself is 0. Later days take the stored percent change, or null
            // where that day had no positive wait time.
            for (Long categoryDay : categoryNames.keySet()) {
                // referenceTime is a primitive long, so categoryDay is unboxed and the values are
                // compared numerically.
                if (categoryDay == referenceTime) {
                    values[n] = 0D;
                } else if (categoryDay > referenceTime) {
                    Double dayValue = percentChangeFromBaseline.get(categoryDay);
                    values[n] = dayValue;
                }
                n++;
            }

            chartData.addSeries(curInstanceData.getDatabaseId(), curInstanceData.getDatabaseName(), values);
        }

        return chartData;
    }

    @Override
    public void waitTimesLoaded() {
        // unused
    }

    @Override
    public void waitTimeUpdated(InstanceWaitTime instanceWaitTime, long timeMillis, boolean tenMinute) {
        // unused
    }

    @Override
    public void databaseUnregistrationPending(Integer databaseId) {
        // unused
    }

    @Override
    public void databaseRegistered(Integer databaseId) {
        // unused
    }

    @Override
    public void databaseUnregistered(Integer databaseId) {
        // unused
    }

    /**
     * Replaces the old connection name with the new one as a series name in each chart currently
     * held, for both products and both directions.
     */
    @Override
    public void databaseRepointed(Integer databaseId, DatabaseConnectionData oldConnectionData, DatabaseConnectionData newConnectionData) {

        final String oldName = oldConnectionData.getName();
        final String newName = newConnectionData.getName();

        if (biggestLosersChartDataPerformance != null) {
            biggestLosersChartDataPerformance.updateSeriesName(oldName, newName);
        }

        if (biggestLosersChartDataVirtualization != null) {
            biggestLosersChartDataVirtualization.updateSeriesName(oldName, newName);
        }

        if (biggestWinnersChartDataPerformance != null) {
            biggestWinnersChartDataPerformance.updateSeriesName(oldName, newName);
        }

        if (biggestWinnersChartDataVirtualization != null) {
            biggestWinnersChartDataVirtualization.updateSeriesName(oldName, newName);
        }
    }

}
