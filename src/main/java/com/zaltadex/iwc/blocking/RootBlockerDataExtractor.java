/*
 * Turns root blocker rows into a chart data set. Each source is fetched through RootBlockerDataDao
 * and handled in one pass: trend rows, hourly and ten-minute summaries, or detail rows. Every pass
 * appends to one shared list of points and adds each non-idle series' impact time to a running
 * total. Once the fetches finish, determineTopValues ranks the series by total.
 * createDataDimensionDataSet then looks up display names and copies only the ranked points into
 * the DataDimensionDataSet. Each instance serves one request, and extractData must run before
 * getDataSet returns anything.
 */
package com.zaltadex.iwc.blocking;

import com.zaltadex.idc.database.blocking.RootBlockerUtils;
import com.zaltadex.idc.database.blocking.domain.BlockingRow;
import com.zaltadex.idc.database.blocking.domain.RootBlockerDimensionTime;
import com.zaltadex.idc.trending.service.impl.BlockingDimensionType;
import com.zaltadex.iwc.blocking.dao.RootBlockerDataDao;
import com.zaltadex.iwc.blocking.dao.RootBlockerDataPoint;
import com.zaltadex.iwc.data.BlockingChartFilter;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.DataPointDetails;
import com.zaltadex.iwc.data.DataSourceTimeRange;
import com.zaltadex.iwc.data.request.DetailDataRequest;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.services.SearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.CannotGetJdbcConnectionException;

/**
 * This class is used to extract root blocker data for display.
 */
public class RootBlockerDataExtractor {

    private static final Logger LOGGER = LoggerFactory.getLogger(RootBlockerDataExtractor.class);
    private TrendDataRequest trendDataRequest;
    private DetailDataRequest detailDataRequest;
    private DataSourceTimeRange dataSourceTimes;
    private RootBlockerDataDao rootBlockerDataDao;
    private SearchService searchService;
    private DataDimension dataDimension;
    private DataDimensionDataSet dataSet;
    /**
     * Every point from every fetched source is added here, ranked or not; the ranking filter is
     * applied only when the data set is built.
     */
    private List<RootBlockerDataPoint> dataPoints = new ArrayList<RootBlockerDataPoint>();
    // Maps a dimension ID to it's rank
    private HashMap<String, Long> topIds = new HashMap<String, Long>();
    // Maps a dimension ID to it's total impact time
    Map<Long, DoubleHolder> totalsMap = new HashMap<Long, DoubleHolder>();
    private BlockingChartFilter blockingFilter;
    /**
     * When true, idle blocker rows pass skipRow and the idle series is forced into the top set
     * with rank -1.
     */
    boolean includeIdle = false;
    /**
     * Picks addTrendDataPoint over addDataPoint when the data set is built.
     */
    boolean isTrendChart = false;

    /**
     * Detail path: the secondary dimension decides both which row type skipRow keeps and which
     * names are looked up. Only this constructor sets dataSourceTimes, so the summary and detail
     * fetches can only run here.
     */
    public RootBlockerDataExtractor(RootBlockerDataDao rootBlockerDataDao,
                                    SearchService searchService, DetailDataRequest detailDataRequest,
                                    DataSourceTimeRange dataSourceTimes) {
        this.rootBlockerDataDao = rootBlockerDataDao;
        this.searchService = searchService;
        this.detailDataRequest = detailDataRequest;
        this.dataSourceTimes = dataSourceTimes;
        this.dataDimension = detailDataRequest.getSecondaryDimension();
        this.dataSet = new DataDimensionDataSet(detailDataRequest.getPrimaryDimension(), dataDimension);
        this.blockingFilter = this.detailDataRequest.getBlockingChartFilter();
        this.includeIdle = blockingFilter == BlockingChartFilter.ROOT_BLOCKER_WITH_IDLE;
    }

    /**
     * Trend path: dataSourceTimes stays null, so only processTrendData can supply data.
     */
    public RootBlockerDataExtractor(RootBlockerDataDao rootBlockerDataDao,
                                    SearchService searchService, TrendDataRequest trendDataRequest) {
        this.rootBlockerDataDao = rootBlockerDataDao;
        this.searchService = searchService;
        this.trendDataRequest = trendDataRequest;
        this.dataDimension = trendDataRequest.getSecondaryDimension();
        this.dataSet = new DataDimensionDataSet(trendDataRequest.getPrimaryDimension(),
                                                dataDimension);
        this.blockingFilter = trendDataRequest.getBlockingChartFilter();
        this.includeIdle = blockingFilter == BlockingChartFilter.ROOT_BLOCKER_WITH_IDLE;
        this.isTrendChart = true;
    }


    /**
     * Each enabled source adds to the same totals, so series totals span every source fetched.
     * With a trend request whose granularity requires detail data, no fetch runs and the data set
     * stays empty.
     */
    public void extractData() {
        boolean usingDetailData = false;
        boolean usingTenMinuteData = false;
        boolean usingHourlyData = false;
        boolean usingTrendData = false;

        if (trendDataRequest != null) {
            usingTrendData = !trendDataRequest.getGranularity().requiresDetailData();
        }

        if (dataSourceTimes != null) {
            usingDetailData = dataSourceTimes.getUseDetailData();
            usingTenMinuteData = dataSourceTimes.getUseTenMinuteSummaryData();
            usingHourlyData = dataSourceTimes.getUseHourlySummaryData();
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("usingDetailData: {}", usingDetailData);
            LOGGER.debug("usingTenMinuteData: {}", usingTenMinuteData);
            LOGGER.debug("usingHourlyData: {}", usingHourlyData);
            LOGGER.debug("usingTrendData:  {}", usingTrendData);
        }

        // Sources are read in this order, and all of them append to dataPoints and totalsMap.
        if (usingTrendData) {
            processTrendData();
        }

        if (usingHourlyData) {
            processSummaryData('H');
        }

        if (usingTenMinuteData) {
            processSummaryData('T');
        }

        if (usingDetailData) {
            processDetailData();
        }
        // Ranking needs every total in place, and building the data set needs topIds filled, so
        // these two calls must come last and in this order.
        determineTopValues();
        createDataDimensionDataSet();
    }

    /**
     * Gets the data we extracted, note we need to call extractData before this will contain any data.
     *
     * @return the extracted data
     */
    public DataDimensionDataSet getDataSet() {
        return dataSet;
    }

    /**
     * Processes the detailed data.
     */
    private void processDetailData() {
        boolean debugEnabled = LOGGER.isDebugEnabled();
        // t1 starts equal to t0 so it is defined when debug timing is off.
        long t0 = System.currentTimeMillis();
        long t1 = t0;
        LOGGER.debug("Running Root Blocker detail dataset query");
        try {
            // The map key is the sample time in seconds since epoch, and processBlockingRows
            // relies on that.
            Map<Long, List<BlockingRow>> rowsByEpochDateTime = rootBlockerDataDao.getDetailBlockingRows(detailDataRequest,
                                                                                             dataSourceTimes);
            if (debugEnabled) {
                t1 = System.currentTimeMillis();
                LOGGER.debug("Time to run data retreival SQL: {} ms", (t1 - t0));
            }

            processBlockingRows(rowsByEpochDateTime);

            if (debugEnabled) {
                long t2 = System.currentTimeMillis();
                LOGGER.debug("Time to process the root blocker detail data: {} ms", (t2 - t1));
                LOGGER.debug("Total SQL Time (including data processing): {} ms", (t2 - t0));
            }
        } catch (CannotGetJdbcConnectionException cgjce) {
            // CannotGetJdbcConnectionException is a DataAccessException, so this narrower catch
            // must come first; it lets connection failures through without the warning.
            throw cgjce;
        } catch (DataAccessException dae) {
            LOGGER.warn("Error during IgniteDataSet retrieval error logging", dae);
            throw dae;
        }
    }

    /**
     * Processes the summary data.
     */
    private void processSummaryData(char granularity) {
        // The granularity char goes straight to the DAO: 'H' for hourly, 'T' for ten-minute. Only
        // the log text tells the two apart here.
        List<RootBlockerDataPoint> resultList;
        // fetch the data
        boolean debugEnabled = LOGGER.isDebugEnabled();
        long t0 = System.currentTimeMillis();
        long t1 = t0;

        if (debugEnabled) {
            LOGGER.debug("Running Root Blocker {} dataset query", (granularity == 'T') ? "ten minute" : "hourly");
        }
        try {
            resultList = rootBlockerDataDao.getSummaryBlockingRows(
                    detailDataRequest, dataSourceTimes, granularity);

           if (debugEnabled) {
                t1 = System.currentTimeMillis();
                LOGGER.debug("Time to run data retrieval SQL: {} ms", (t1 - t0));
           }

            //process the data
            processRootBlockerDataPointRows(resultList);

            if (debugEnabled) {
               long t2 = System.currentTimeMillis();
               LOGGER.debug("Time to process the root blocker summary data: {} ms", (t2 - t1));
               LOGGER.debug("Total SQL Time (including data processing): {} ms", (t2 - t0));
           }

        } catch (CannotGetJdbcConnectionException cgjce) {
            throw cgjce;
        } catch (DataAccessException dae) {
            LOGGER.warn("Error during IgniteDataSet retrieval error logging", dae);
            throw dae;
        }
    }

    /**
     * Processes the Trend data.
     */
    private void processTrendData() {
        List<RootBlockerDataPoint> resultList;
        // fetch the data
        boolean debugEnabled = LOGGER.isDebugEnabled();
        long t0 = System.currentTimeMillis();
        long t1 = t0;

        LOGGER.debug("Running Root Blocker trend dataset query");
        try {
            // Trend rows arrive already as data points, so they share the summary handling.
            resultList = rootBlockerDataDao.getTrendBlockingRows(trendDataRequest);

           if (debugEnabled) {
                t1 = System.currentTimeMillis();
                LOGGER.debug("Time to run data retrieval SQL: {} ms", (t1 - t0));
           }

            //process the data
            processRootBlockerDataPointRows(resultList);

            if (debugEnabled) {
               long t2 = System.currentTimeMillis();
               LOGGER.debug("Time to process the root blocker summary data: {} ms", (t2 - t1));
               LOGGER.debug("Total SQL Time (including data processing): {} ms", (t2 - t0));
           }

        } catch (CannotGetJdbcConnectionException cgjce) {
            throw cgjce;
        } catch (DataAccessException dae) {
            LOGGER.warn("Error during IgniteDataSet retrieval error logging", dae);
            throw dae;
        }
    }

    /**
     * Processes the blocking rows.
     */
    private void processBlockingRows(Map<Long, List<BlockingRow>> rowsByEpochDateTime) {
        // Each entry is one sample time. RootBlockerUtils turns its rows into per-dimension times,
        // applying the request's dimension filters.
        Set<Map.Entry<Long, List<BlockingRow>>> r = rowsByEpochDateTime.entrySet();

        Map<DataDimension, List<String>> dimensionFilters = detailDataRequest.getDimensionFilters();

        LOGGER.debug("Filtering root blockers to include: {}", dimensionFilters);

        for (Map.Entry<Long, List<BlockingRow>> entry : r) {
            final Long key = entry.getKey();

            List<BlockingRow> rows = entry.getValue();
            List<RootBlockerDimensionTime> rootBlockerTimeList =
                    RootBlockerUtils.getRootBlockerDimensionTimeList(rows, dimensionFilters);

            for (RootBlockerDimensionTime rbt : rootBlockerTimeList) {
                // The idle blocker is recognised by its type here; the summary path matches it by
                // series ID instead.
                boolean idleBlocker = BlockingDimensionType.IDLE_BLOCKER == rbt.getType();
                boolean shouldSkip = skipRow(rbt, idleBlocker);
                if (shouldSkip) {
                    continue;
                }

                // A series' total counts impact time even from rows that produce no point below.
                if (!idleBlocker) {
                    Long id = rbt.getId();
                    DoubleHolder dh = totalsMap.get(id);
                    if (dh == null) {
                        dh = new DoubleHolder(id);
                        totalsMap.put(id, dh);
                    }
                    dh.add(rbt.getImpactTime());
                }

                // Only positive impact times become points, so zero rows add nothing to the chart.
                // A key of 60 seconds becomes 60000 ms.
                float impactTime = (float) rbt.getImpactTime();
                if (impactTime > 0) {
                    // the map key is in seconds since epoch
                    final long millisSinceEpoch = key * 1000L;
                    float waitTime = (float) rbt.getBlockingTime();
                    String seriesId = String.valueOf(rbt.getId());
                    RootBlockerDataPoint dataPoint = new RootBlockerDataPoint(key, millisSinceEpoch, seriesId,
                                                                      impactTime, waitTime);
                    dataPoints.add(dataPoint);
                }
            }
        }
    }

    /**
     * Processes the RootBlockerDataPoint rows.
     */
    private void processRootBlockerDataPointRows(List<RootBlockerDataPoint> rows) {
        // Summary and trend points mark the idle blocker by this ID in their series ID.
        final String IDLE_BLOCKER_ID = String.valueOf(BlockingDimensionType.IDLE_BLOCKER.getHashCode());
        for (RootBlockerDataPoint dataPoint : rows) {
            if (!IDLE_BLOCKER_ID.equals(dataPoint.getSeriesId())) {
                //add to total map
                Long dimensionId = Long.valueOf(dataPoint.getSeriesId());
                DoubleHolder dh = totalsMap.get(dimensionId);
                if (dh == null) {
                    dh = new DoubleHolder(dimensionId);
                    totalsMap.put(dimensionId, dh);
                }
                dh.add(dataPoint.getImpactTime());
            }
            // Unlike the detail path, every point is kept here, including idle points and those
            // with zero impact.
            dataPoints.add(dataPoint);
        }
    }

    /**
     * Determines if we should skip a row.
     *
     * @param rbt the row
     * @param idleBlocker whether the row is the idle blocker
     * @return true iff we should skip the row
     */
    private boolean skipRow(RootBlockerDimensionTime rbt, boolean idleBlocker) {
        // Idle rows are dropped unless includeIdle is set. When they get past this check, the test
        // below always keeps them.
        if ((!includeIdle) && (idleBlocker)) {
            return true;
        }
        BlockingDimensionType dimensionFilterBlockingType = dataDimension.getBlockingDimensionType();
        BlockingDimensionType rowType = rbt.getType();
        // Besides idle rows, only rows of the secondary dimension's blocking type are kept.
        boolean include = ((rowType == dimensionFilterBlockingType)
                           || (rowType == BlockingDimensionType.IDLE_BLOCKER));
        return !include;
    }

    /**
     * Without a database nothing is added, and the data set stays as the constructor left it.
     */
    private void createDataDimensionDataSet() {
        MonitoredDatabase database = null;
        if (detailDataRequest != null) {
            database = detailDataRequest.getDatabase();
        } else if (trendDataRequest != null) {
            database = trendDataRequest.getDatabase();
        }

        if (database != null) {
            // All top IDs, including the idle ID with rank -1, go into one name lookup.
            Set<String> topIDSet = topIds.keySet();
            String[] topArray = new String[topIDSet.size()];
            int i = 0;
            for (String id : topIDSet) {
                topArray[i++] = id;
            }

            final String IDLE_BLOCKER_ID = String.valueOf(BlockingDimensionType.IDLE_BLOCKER.getHashCode());
            Map<String, String> names = searchService.getParameterNames(database, dataDimension, topArray);

            if (includeIdle) {
                String idleName = names.get(IDLE_BLOCKER_ID);
                // Just in case we did not get back the idle blocker in the top IDs, fetch the name here if we didn't
                // already get it
                if ((idleName == null) || idleName.equals(IDLE_BLOCKER_ID)) {
                    names.putAll(searchService.getParameterNames(database, DataDimension.SQL, new String[] { IDLE_BLOCKER_ID }));
                }
            }

            // A point with no name found is labelled with its series ID.
            for (RootBlockerDataPoint dataPoint : dataPoints) {
                Long rank = topIds.get(dataPoint.getSeriesId());
                String name = names.get(dataPoint.getSeriesId());
                if (name == null) {
                    name = dataPoint.getSeriesId();
                }
                if (rank != null) { // only add this to the data set if it falls into the top values selected for display
                    DataPointDetails dpd = new DataPointDetails();
                    // The idle series carries no wait-time detail.
                    if (!IDLE_BLOCKER_ID.equals(dataPoint.getSeriesId())) {
                        dpd.addDataPointDetail("Wait Time as Root Blocker", Float.toString(dataPoint.getWaitTime()));
                    }
                    if (isTrendChart)  {
                        dataSet.addTrendDataPoint(dataPoint.getMillisSinceEpoch(),
                                                  name,
                                           dataPoint.getSeriesId(),
                                           dataPoint.getImpactTime(),
                                           rank, dpd);
                    }
                    else {
                        dataSet.addDataPoint(dataPoint.getSecondsSinceEpoch(),
                                             dataPoint.getMillisSinceEpoch(),
                                       name,
                                       dataPoint.getSeriesId(),
                                       dataPoint.getImpactTime(),
                                       rank,
                                       dpd);
                    }
                }
            }
        }
    }

    /**
     * Ranks are assigned in reverse, so the largest total gets the highest rank. With totals A=50,
     * B=30, C=10 and a limit of 2, A gets rank 2, B gets rank 1, and C is left out. A limit of
     * zero or less ranks nothing.
     */
    private void determineTopValues() {
        int maxNumberToChart = 15;

        if (detailDataRequest != null) {
            maxNumberToChart = detailDataRequest.getNumberOfItemsToDisplay();
        } else if (trendDataRequest != null) {
            maxNumberToChart = trendDataRequest.getTopN();
        }

        // Idle totals are never recorded, so the idle series is only added below.
        List<DoubleHolder> sortedTotals = new ArrayList<DoubleHolder>(totalsMap.values());

        // DoubleHolder sorts in descending order of value. Ties keep the HashMap's iteration
        // order, because the sort is stable.
        Collections.sort(sortedTotals);

        LOGGER.debug("sortedTotals: {}", sortedTotals);

        int len = Math.min(sortedTotals.size(), maxNumberToChart);
        int rank = len;
        for (int i = 0; i < len; i++) {
            DoubleHolder rd = sortedTotals.get(i);
            topIds.put(rd.getId().toString(), (long) rank--);
        }

        // Make sure the idle blocker is in the top set, otherwise we could miss it altogether.  We use -1 as the rank
        // so that it does not conflict with any other rank.
        if (includeIdle) {
            topIds.put(String.valueOf(BlockingDimensionType.IDLE_BLOCKER.getHashCode()), -1L);
        }

        LOGGER.debug("topIds: {}", topIds);
    }

    /**
     * Running impact-time total for one series ID, starting at zero.
     */
    private class DoubleHolder implements Comparable<DoubleHolder> {

        private Long id;
        private double value;


        public DoubleHolder(Long id) {
            this.id = id;
        }

        public void add(double value) {
            this.value += value;
        }

        public Long getId() {
            return id;
        }

        public double getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "id: " + id + ", value: " + value;
        }

        @Override
        public int compareTo(DoubleHolder o) {
            // The arguments are swapped, which gives descending order.
            return Double.compare(o.getValue(), value);
        }
    }

}
