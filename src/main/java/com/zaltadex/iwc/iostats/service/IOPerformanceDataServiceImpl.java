/*
 * Builds the chart settings and rendered charts for the read or write performance view of database
 * files, and serves per-file detail charts and tab data. Both trend entry points derive a
 * granularity from the date span and then shift the end back one millisecond. Each builds a
 * latency-score chart first, and only when that chart has files does it add a total-wait chart and
 * a wait-by-file chart limited to those same files. Top-file lists for past ranges sit in a shared
 * cache that both config-change callbacks empty. Collaborators are injected through setters and
 * must be set before any query method runs.
 */
package com.zaltadex.iwc.iostats.service;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.BoundedTimeoutHashMap;
import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.ChartItemClickAction;
import com.zaltadex.iwc.charts.ChartSize;
import com.zaltadex.iwc.charts.DataDimensionChartResult;
import com.zaltadex.iwc.charts.TrendChartProperties;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.core.AbstractRepositoryService;
import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.DataDimensionParameter;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.data.trends.TrendDataParameterSelectionMode;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.iostats.charts.IOFileDetailChartProperties;
import com.zaltadex.iwc.iostats.charts.IOFileDetailChartResult;
import com.zaltadex.iwc.iostats.charts.IOPerformanceTrendCharts;
import com.zaltadex.iwc.iostats.dao.IOPerformanceDataDao;
import com.zaltadex.iwc.iostats.data.FileDetailTabData;
import com.zaltadex.iwc.iostats.data.FileDetailTabDataImpl;
import com.zaltadex.iwc.iostats.domain.DatabaseFile;
import com.zaltadex.iwc.iostats.domain.IOProcess;
import com.zaltadex.iwc.services.ChartServices;
import com.zaltadex.iwc.services.DataServices;
import com.zaltadex.iwc.services.SqlStatementService;
import com.zaltadex.iwc.sqlstatement.SQLText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

/**
 * Overall class that pulls together all data from Ignite for the IOPerformance section of the IO Dashboard.
 * This is the top-level performance analysis part of the IO Dashboard as compared to the IO Detail level.
 */
public class IOPerformanceDataServiceImpl extends AbstractRepositoryService implements IOConfigChangeListener, IOPerformanceDataService {

    private ChartServices chartServices;
    private DataServices dataServices;
    private IgniteParameterService parameterService;
    private IOPerformanceDataDao ioDataDao;
    private SqlStatementService sqlStatementService;

    /**
     * Holds top-file lists from getTopFilesByScore, keyed by a string built from database,
     * process, range and topN. The map is built with 15 and 60 minutes in milliseconds and a count
     * of 20.
     */
    private Map<String, List<DataDimensionParameter>> fileListCache =
            new BoundedTimeoutHashMap<String, List<DataDimensionParameter>>(15 * 60 * 1000, 60 * 60 * 1000, 20);

    public void setChartServices(ChartServices chartServices) {
        this.chartServices = chartServices;
    }

    public void setDataServices(DataServices dataServices) {
        this.dataServices = dataServices;
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public void setIoPerformanceDataDao(IOPerformanceDataDao ioPerformanceDataDao) {
        this.ioDataDao = ioPerformanceDataDao;
    }

    public void setSqlStatementService(SqlStatementService sqlStatementService) {
        this.sqlStatementService = sqlStatementService;
    }

    //------------------------ IOConfigChangeListener ------------------------

    @Override
    public void onIOConfigChangeEvent(Integer dbId, long changeTime) {
        // Keys are plain strings with no per-database index, so a change for one database empties
        // the whole cache rather than just that database's entries.
        fileListCache.clear();
    }

    @Override
    public void onIOConfigGlobalChangeEvent(long changeTime) {
        // A global threshold change can affect every database, so every cached list is dropped.
        fileListCache.clear();
    }

    //------------------------ IOPerformanceDataService ------------------------

    @Override
    public DataDimensionParameter getFileParameter(MonitoredDatabase database, Long fileId) {
        // Spring's Assert throws IllegalArgumentException here, before the DAO is reached.
        Assert.notNull(database, "Database argument cannot be null");
        Assert.notNull(fileId, "File ID argument cannot be null");
        return ioDataDao.getFileParameter(database, fileId);
    }

    @Override
    public List<DataDimensionParameter> getTopFilesByScore(MonitoredDatabase database, IOProcess ioProcess, long startDate, long endDate) {
        // topN comes from the per-database chart item count and is part of the cache key. Changing
        // that parameter therefore makes later calls miss old entries instead of returning a list
        // of the old length.
        int topN = parameterService.getDatabaseParameterValue(database.getId(), Parameter.NUMBER_OF_ITEMS_IN_TIMESERIES_CHARTS).getInteger();

        String key = null;

        //Only ranges that lie fully in the past are cached
        if (endDate < System.currentTimeMillis()) {
            // The key joins database id, process and start with no separator, and only start, end
            // and topN are split by '|'.
            key = database.getId().toString() + ioProcess + startDate + "|" + endDate + "|" + topN;
        }

        List<DataDimensionParameter> fileIds = null;
        if (key != null) {
            fileIds = fileListCache.get(key);
        }

        // A cache miss, or a range that reaches the present, queries the DAO, and only keyed
        // past-range results are stored.
        if (fileIds == null) {
            fileIds = ioDataDao.getTopFilesByScore(database, ioProcess, startDate, endDate, topN);
            if (key != null) {
                fileListCache.put(key, fileIds);
            }
        }

        return fileIds;
    }

    @Override
    public List<TrendChartProperties> getIOPerformanceTrendChartProperties(MonitoredDatabase database, IOProcess ioProcess, long startDate, long endDate) {
        // Granularity is taken from the full span before endDate is decremented below.
        TrendDataGranularity granularity = getGranularity(startDate, endDate);
        // Every chart range built below stops one millisecond before the requested end, so endDate
        // is treated as exclusive.
        endDate--;
        // These settings use a fixed email size with clicks disabled, unlike
        // getIOPerformanceTrendCharts, which takes a size and can drill down.
        ChartSize chartSize = ChartSize.EMAIL_SIZE;
        ChartItemClickAction clickAction = ChartItemClickAction.NO_ACTION;

        List<TrendChartProperties> list = new ArrayList<>();

        TrendChartProperties topFilesChartProperties = getLatencyScoreTrendChartProperties(database, ioProcess, startDate, endDate, granularity, chartSize, clickAction);
        list.add(topFilesChartProperties);

        // The latency chart's data set is fetched only to learn which files it holds. With no
        // data, the returned list has just that one chart.
        DataDimensionDataSet dataSet = dataServices.getDataSet(topFilesChartProperties);
        boolean containsData = dataSet.containsData();

        if (containsData) {
            // The wait-by-file chart is given exactly these series parameters, so it shows the
            // same files as the latency chart.
            List<DataDimensionParameter> fileList = dataSet.getSeriesParameters();
            list.add(getTotalWaitTrendChartProperties(database, ioProcess, startDate, endDate, granularity, chartSize, clickAction));
            list.add(getWaitByFileTrendChartProperties(database, ioProcess, startDate, endDate, granularity, chartSize, clickAction, fileList));
        }

        return list;
    }

    @Override
    public IOPerformanceTrendCharts getIOPerformanceTrendCharts(MonitoredDatabase database, IOProcess ioProcess, long startDate, long endDate, ChartSize chartSize, boolean showTitle) {
        // The charts object records the undecremented end date, while the chart ranges built below
        // use endDate minus one.
        IOPerformanceTrendCharts charts = new IOPerformanceTrendCharts(database, ioProcess, new long[]{startDate, endDate});
        TrendDataGranularity granularity = getGranularity(startDate, endDate);
        // Minute charts get no click action, while hour and day charts drill into a category. For
        // example, a 2-hour span gives HOUR and so DRILLDOWN_TO_CATEGORY.
        ChartItemClickAction clickAction = granularity == TrendDataGranularity.MINUTE ? ChartItemClickAction.NO_ACTION : ChartItemClickAction.DRILLDOWN_TO_CATEGORY;
        endDate--;

        // Only the latency chart is drawn 40 narrower than the requested width, and the other two
        // use chartSize as given.
        TrendChartProperties topFilesProperties = getLatencyScoreTrendChartProperties(database, ioProcess, startDate, endDate, granularity, ChartSize.getCustomSize(chartSize.getWidth() - 40, chartSize.getHeight()), clickAction);
        topFilesProperties.getChartAttributes().setShowTitle(showTitle);

        DataDimensionChartResult topFilesChart = chartServices.generateDataDimensionChart(topFilesProperties);
        // The file list comes from the rendered latency chart and decides whether the other two
        // charts are generated at all.
        List<DataDimensionParameter> fileList = topFilesChart.getSeriesParameters();

        charts.setLatencyScoreChartResult(topFilesChart);
        charts.setFileList(fileList);

        if (!fileList.isEmpty()) {
            //Generate a total IO statistics using other waits
            TrendChartProperties totalWaitProperties = getTotalWaitTrendChartProperties(database, ioProcess, startDate, endDate, granularity, chartSize, clickAction);
            totalWaitProperties.getChartAttributes().setShowTitle(showTitle);

            DataDimensionChartResult totalWaitChart = chartServices.generateDataDimensionChart(totalWaitProperties);
            charts.setTotalWaitChartResult(totalWaitChart);

            //Generate a Top Files by IO statistics by wait
            TrendChartProperties waitByFileProperties = getWaitByFileTrendChartProperties(database, ioProcess, startDate, endDate, granularity, chartSize, clickAction, fileList);
            waitByFileProperties.getChartAttributes().setShowTitle(showTitle);

            DataDimensionChartResult waitByFileChart = chartServices.generateDataDimensionChart(waitByFileProperties);
            charts.setFileWaitChartResult(waitByFileChart);
        }

        return charts;
    }

    private TrendDataGranularity getGranularity(long startDate, long endDate) {
        // Each limit is inclusive. Exactly 3,600,000 ms gives MINUTE, 2 hours gives HOUR, exactly
        // 3 days (259,200,000 ms) still gives HOUR, and anything longer gives DAY. A negative span
        // falls into MINUTE.
        long dateSpan = endDate - startDate;

        TrendDataGranularity granularity;
        if (dateSpan <= 60 * 60 * 1000) { //1 Hour
            granularity = TrendDataGranularity.MINUTE;
        } else if (dateSpan <= 3 * 24 * 60 * 60 * 1000) { //To 3 Days
            granularity = TrendDataGranularity.HOUR;
        } else {                                           //More than 3 Days
            granularity = TrendDataGranularity.DAY;
        }

        return granularity;
    }

    private TrendChartProperties getTotalWaitTrendChartProperties(MonitoredDatabase database, IOProcess ioProcess, long startDate, long endDate, TrendDataGranularity granularity, ChartSize chartSize, ChartItemClickAction clickAction) {
        // Builds the "Total Wait" chart: a FILE_VS_OTHER_WAITS trend over the given range with the
        // all-others series shown.
        TrendChartProperties chartProperties = new TrendChartProperties(database, TrendChart.FILE_VS_OTHER_WAITS);
        chartProperties.setGranularity(granularity);
        chartProperties.setShowAllOthers(true);
        // Partial-day ranges are allowed only at minute granularity, which getGranularity assigns
        // to spans of an hour or less. The other two builders apply the same rule.
        chartProperties.getTemporalProperties().setAllowPartialDayDuration(granularity == TrendDataGranularity.MINUTE);
        chartProperties.getTemporalProperties().setDataDuration(TrendDataDuration.USER_DEFINED);
        chartProperties.getTemporalProperties().setCustomDateRange(startDate, endDate);
        chartProperties.getChartAttributes().getChartTitle().setTitleText("Total Wait");
        chartProperties.getChartAttributes().setChartSize(chartSize);
        chartProperties.setCategoryLabelClickAction(clickAction);
        chartProperties.setChartMarkerClickAction(clickAction);
        return chartProperties;
    }

    private TrendChartProperties getWaitByFileTrendChartProperties(MonitoredDatabase database, IOProcess ioProcess, long startDate, long endDate, TrendDataGranularity granularity, ChartSize chartSize, ChartItemClickAction clickAction, List<DataDimensionParameter> fileList) {
        TrendChartProperties chartProperties = new TrendChartProperties(database, TrendChart.TOP_FILES);
        chartProperties.setGranularity(granularity);
        // With USER_DEFINED selection, the chart plots only the files added in the loop, in
        // fileList order, instead of ranking its own. The all-others series is turned off below,
        // so no extra series appears.
        chartProperties.setParameterSelectionMode(TrendDataParameterSelectionMode.USER_DEFINED);

        for (DataDimensionParameter file : fileList) {
            chartProperties.addUserDefinedParameter(file.getId(), file.getName());
        }

        chartProperties.getTemporalProperties().setAllowPartialDayDuration(granularity == TrendDataGranularity.MINUTE);
        chartProperties.getTemporalProperties().setDataDuration(TrendDataDuration.USER_DEFINED);
        chartProperties.getTemporalProperties().setCustomDateRange(startDate, endDate);
        chartProperties.getChartAttributes().getChartTitle().setTitleText("I/O Wait by File");
        chartProperties.getChartAttributes().setChartSize(chartSize);
        chartProperties.setShowAllOthers(false);
        chartProperties.setCategoryLabelClickAction(clickAction);
        chartProperties.setChartMarkerClickAction(clickAction);
        return chartProperties;
    }

    private TrendChartProperties getLatencyScoreTrendChartProperties(MonitoredDatabase database, IOProcess ioProcess, long startDate, long endDate, TrendDataGranularity granularity, ChartSize chartSize, ChartItemClickAction clickAction) {
        // Any process other than READ gets the write-score chart.
        TrendChart chart = ioProcess == IOProcess.READ ? TrendChart.TOP_FILES_BY_READ_SCORE : TrendChart.TOP_FILES_BY_WRITE_SCORE;
        String title = (ioProcess == IOProcess.READ ? "Read" : "Write") + " Performance By File";

        // The title suffix follows granularity. For example, READ at HOUR gives "Read Performance
        // By File - Day View".
        if (granularity == TrendDataGranularity.DAY) {
            title += " - Top Level View";
        } else if (granularity == TrendDataGranularity.HOUR) {
            title += " - Day View";
        } else if (granularity == TrendDataGranularity.MINUTE) {
            title += " - Hour View";
        }

        // The same per-database item count used by getTopFilesByScore caps how many files the
        // chart ranks.
        int topN = parameterService.getDatabaseParameterValue(database.getId(), Parameter.NUMBER_OF_ITEMS_IN_TIMESERIES_CHARTS).getInteger();
        TrendChartProperties chartProperties = new TrendChartProperties(database, chart);
        chartProperties.setTopN(topN);
        chartProperties.setGranularity(granularity);
        chartProperties.getTemporalProperties().setAllowPartialDayDuration(granularity == TrendDataGranularity.MINUTE);
        chartProperties.getTemporalProperties().setDataDuration(TrendDataDuration.USER_DEFINED);
        chartProperties.getTemporalProperties().setCustomDateRange(startDate, endDate);
        chartProperties.setIncludeDateRangeInTitle(false);

        // The plot-area tooltip is a quoted HTML table string: a bold title row, a help row and,
        // for drill-down charts only, a row about clicking bars.
        StringBuilder sb = new StringBuilder("'0','0','<table>");
        sb.append("<tr><td style=font-weight:bold;>").append(title).append("</td></tr>");
        sb.append("<tr><td style=text-align:left;>Click Help for more information</td></tr>");

        ChartAttributes chartAttributes = chartProperties.getChartAttributes();
        chartAttributes.getChartTitle().setTitleText(title);

        // The drill hint goes into both the title and the tooltip only when clicks drill down, so
        // minute charts show neither.
        if (clickAction == ChartItemClickAction.DRILLDOWN_TO_CATEGORY) {
            chartAttributes.getChartTitle().addLine("(Drill into a specific bar for more detail)");
            sb.append("<tr><td style=text-align:left;>Click bar to drill into time slice</td></tr>");
        }

        sb.append("</table>'");

        chartAttributes.setPlotAreaToolTipText(sb.toString());
        chartAttributes.setChartSize(chartSize);
        // Value axes are hidden on the latency chart only.
        chartAttributes.setShowValueAxes(false);
        chartProperties.setCategoryLabelClickAction(clickAction);
        chartProperties.setChartMarkerClickAction(clickAction);

        return chartProperties;
    }

    @Override
    public IOFileDetailChartResult getFileDetailChart(IOFileDetailChartProperties fileDetailChartProperties) {
        return chartServices.generateIOFileDetailChart(fileDetailChartProperties);
    }

    @Override
    public DataDimensionChartResult getFileDetailWaitTimeChart(MonitoredDatabase database, Long fileId, long beginDate, long endDate, ChartSize chartSize) {
        // The file is looked up first so the series uses its stored id and name.
        DatabaseFile dbFile = ioDataDao.getDatabaseFile(database, fileId);

        TrendChartProperties chartProperties = new TrendChartProperties(database, TrendChart.TOP_FILES);
        chartProperties.setParameterSelectionMode(TrendDataParameterSelectionMode.USER_DEFINED);
        chartProperties.addUserDefinedParameter(String.valueOf(dbFile.getId()), dbFile.getName());
        ChartAttributes chartAttributes = chartProperties.getChartAttributes();
        chartAttributes.getChartTitle().setTitleText("File Wait");
        chartAttributes.setChartSize(chartSize);
        // The file is shown against one "All other wait" series. Minute granularity and
        // partial-day ranges are fixed here, and the end date is passed through without the
        // one-millisecond shift used by the trend charts.
        chartProperties.setShowAllOthers(true);
        chartProperties.setAllOthersSeriesName("All other wait");
        chartProperties.setGranularity(TrendDataGranularity.MINUTE);
        chartProperties.getTemporalProperties().setAllowPartialDayDuration(true);
        chartProperties.getTemporalProperties().setDataDuration(TrendDataDuration.USER_DEFINED);
        chartProperties.getTemporalProperties().setCustomDateRange(beginDate, endDate);

        return chartServices.generateDataDimensionChart(chartProperties);
    }

    @Override
    public FileDetailTabData getFileDetailTabData(MonitoredDatabase database, Long fileId, long beginDate, long endDate) {
        FileDetailTabDataImpl fileDetailTabData = ioDataDao.getFileDetailTabData(database, fileId, beginDate, endDate);
        // The SQL hashes recorded for the file are resolved to statement text in one call and
        // attached to the same object the DAO returned.
        String[] sqlHashes = fileDetailTabData.getSqlHashes();

        Map<String, SQLText> sqlHashToTextMap = sqlStatementService.getSQLTextAsMap(database, sqlHashes);
        fileDetailTabData.setSqlTextMap(sqlHashToTextMap);

        return fileDetailTabData;
    }

}
