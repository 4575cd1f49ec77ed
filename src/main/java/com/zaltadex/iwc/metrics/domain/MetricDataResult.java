/*
 * Collects the time-series data returned for one metric instance over a time window, grouped into
 * named series. Callers register a series with addSeries, which returns its integer index, and
 * then pass that index to addDataPoint or addSeparator. An index that was never registered makes
 * those calls throw IllegalArgumentException. While points are added, the result tracks the newest
 * point overall and per series, and the staleness, critical and warning checks read the newest
 * overall point. Descriptive getters forward to the MetricInstance, and the resolution is derived
 * from the window and cached when none was given.
 */
package com.zaltadex.iwc.metrics.domain;

import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.data.TrendDataUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricDataResult implements Serializable {

    private static final long serialVersionUID = 6138249452831879435L;

    /**
     * Transient, so it is null after Java deserialization; isStale falls back to a fresh logger in
     * that case.
     */
    protected final transient Logger logger = LoggerFactory.getLogger(this.getClass());

    private MetricInstance metricInstance;

    private long startTime;

    private long endTime;

    private MetricResolution metricResolution;

    /**
     * Position in this list is the series index; names are unique because addSeries reuses an
     * existing entry.
     */
    private List<String> seriesNameList = new ArrayList<>();

    /**
     * Keyed by series index. Each key is created by addSeries together with the name and the
     * per-series latest slot, so the three structures stay aligned.
     */
    private Map<Integer, List<MetricDataPoint>> dataPointMap = new HashMap<>();

    /**
     * Newest point added through addDataPoint across all series, and null until the first point
     * arrives. Separators from addSeparator never reach it.
     */
    private MetricDataPoint latestDataPoint = null;

    /**
     * Newest point per series, indexed like seriesNameList; a slot stays null until that series
     * gets its first point.
     */
    private List<MetricDataPoint> lastestSeriesDataPointList = new ArrayList<>();

    public MetricDataResult(MetricInstance metricInstance, MetricResolution metricResolution, long startTime, long endTime) {
        super();
        this.metricInstance = metricInstance;
        this.metricResolution = metricResolution;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Leaves the resolution null, so getMetricResolution derives it from startTime and endTime on
     * first use.
     */
    public MetricDataResult(MetricInstance metricInstance, long startTime, long endTime) {
        this(metricInstance,null,startTime, endTime);
    }

    public final MetricInstance getMetricInstance(){
        return metricInstance;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final long getEndTime() {
        return endTime;
    }

    public final int getNumberOfDatasets() {
        return seriesNameList.size();
    }

    public List<String> getSeriesNames() {
        return Collections.unmodifiableList(seriesNameList);
    }

    public List<MetricDataPoint> getMetricsDataPoints(int seriesIndex) {
        return getDataPointListForSeries(seriesIndex);
    }

    /**
     * Returns the latest available data. If we can guarantee that all series have the same available timestamps, then we can
     * return the data from any series and know that it is representative of the latest data available. However, this is not
     * always the case, so we will safely return the latest timestamp found by any series.
     */
    public MetricDataPoint getLatestMetricsDataPoint() {
        return latestDataPoint;
    }
    /**
     * Throws IndexOutOfBoundsException for an index never returned by addSeries, and returns null
     * for a series that has no points yet.
     */
    public MetricDataPoint getLatestMetricsDataPoint(int seriesIndex) {
        return lastestSeriesDataPointList.get(seriesIndex);
    }

    /**
     * A name already present returns its existing index, so adding the same name twice still gives
     * one series. A new name gets the next index; for example, the third distinct name gets 2.
     */
    public Integer addSeries(String name) {
        int index = seriesNameList.indexOf(name);
        if (index == -1) {
            index = seriesNameList.size();
            seriesNameList.add(name);
            dataPointMap.put(index, new ArrayList<MetricDataPoint>());
            lastestSeriesDataPointList.add(null);
        }
        return index;
    }

    public void addDataPoint(Integer seriesIndex, MetricDataPoint mdp) {
        getDataPointListForSeries(seriesIndex).add(mdp);
        // The strict comparison keeps the first point seen for a given timestamp: after a point at
        // 2000, a second point at 2000 leaves the first one as latest.
        if ( (null == latestDataPoint ) || (latestDataPoint.getTimestamp() < mdp.getTimestamp())) {
            latestDataPoint=mdp;
        }
        MetricDataPoint seriesPoint= lastestSeriesDataPointList.get(seriesIndex);
        if ( (null == seriesPoint) || (seriesPoint.getTimestamp() < mdp.getTimestamp())) {
            lastestSeriesDataPointList.set(seriesIndex, mdp);
        }
    }

    /**
     * Inserts a marker point with timestamp -1 that breaks the line within a series. Nothing is
     * added to an empty series, and the latest-point tracking is not touched.
     */
    public void addSeparator(Integer seriesIndex) {
        List<MetricDataPoint> tempList = getDataPointListForSeries(seriesIndex);
        if (!tempList.isEmpty()) {
            tempList.add(new MetricDataPoint(true, -1L, -1d));
        }
    }

    private List<MetricDataPoint> getDataPointListForSeries(Integer seriesIndex) {
        List<MetricDataPoint> tempList = dataPointMap.get(seriesIndex);
        if (tempList != null) {
            return tempList;
        }
        throw new IllegalArgumentException("No series exists for index [" + seriesIndex + "]");
    }

    /**
     * Returns the map's live values view, so its order follows the HashMap and is not guaranteed
     * to match series index.
     */
    public Collection<List<MetricDataPoint>> getDataPointLists() {
        return dataPointMap.values();
    }

    // Delegating methods to make it simpler to work with MetricInstance
    public final String getCategory(){
        return metricInstance.getCategory();
    }

    public final String getDescription(){
        return metricInstance.getDescription();
    }

    /**
     * Summary resolutions use their fixed bucket length in seconds; for example, HOURLY gives
     * 3600. DETAIL and UNKNOWN use the instance heartbeat. Calling this may resolve and cache the
     * resolution.
     */
    public final long getHeartbeat(){
        switch(getMetricResolution()){
            case DAILY:
                return 86400L;
            case TEN_MINUTE:
                return 600L;
            case HOURLY:
                return 3600L;
            case DETAIL:
            case UNKNOWN:
            default:
                return metricInstance.getHeartbeat();
        }
    }

    public final String getName(){
        return metricInstance.getName();
    }

    public final String getUnits(){
        return metricInstance.getUnits();
    }

    public final boolean isPercent(){
        return metricInstance.isPercent();
    }

    public final MetricThreshold[] getMetricsThresholds(){
        return metricInstance.getMetricsThresholds();
    }

    // Logic
    public final boolean isStale(long relativeToTime){
        MetricDataPoint dp= getLatestMetricsDataPoint();
        // Having no data, or a separator as the newest point, counts as not stale.
        if ((null == dp) || (dp.isSeparator()) ) return false;
        final long stalled=relativeToTime- dp.getTimestamp();
        // The instance heartbeat is read as seconds and scaled to milliseconds. With heartbeat 300
        // and a point at 1,000,000, the result is not stale at relativeToTime 1,300,000 but is
        // stale at 1,300,001, because only an age strictly above the heartbeat counts.
        final long heartbeat=getMetricInstance().getHeartbeat() * 1000L;
        final Logger log = (logger != null) ? logger : LoggerFactory.getLogger(this.getClass());
        if (log.isTraceEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Stale test")
                    .append(" -- relativeToTime=").append(relativeToTime)
                    .append(" -- latestDataPoint timestamp=").append(dp.getTimestamp())
                    .append(" -- age=").append(stalled)
                    .append(" -- heartbeatMillis=").append(heartbeat)
                    .append(" -- stale=").append(stalled > heartbeat)
                    .append(" -- metricInstance: ").append(metricInstance.getDescription());
            log.trace(sb.toString());
        }
        return (stalled > heartbeat);
    }

    public final boolean isCritical(double value){
        return isThreshold(AlarmLevel.CRITICAL, value);
    }

    public final boolean isCritical(){ //Most recent data
        MetricDataPoint dp= getLatestMetricsDataPoint();
        if ((null == dp) || (dp.isSeparator()) ) return false;
        // The full double value is tested against the threshold bounds.
        return isCritical(dp.getValue());
    }

    public final boolean isWarning(double value){
        // A value that falls in both a critical and a warning range reports only as critical.
        return (!isCritical(value) && isThreshold(AlarmLevel.WARNING, value));
    }

    public final boolean isWarning(){  //Most recent data
        MetricDataPoint dp = getLatestMetricsDataPoint();
        if ((null == dp) || (dp.isSeparator())) return false;
        return isWarning(dp.getValue());
    }

    /**
     * Scans every threshold of the instance for one at the requested level whose range holds the
     * value. Returns false straight away when hasThresholds reports none.
     */
    private boolean isThreshold(AlarmLevel alarmLevel, double value){
        if (metricInstance.hasThresholds()) {
            for (int j = 0, n = metricInstance.getMetricsThresholdList().size(); j < n; j++) {
                MetricThreshold t = metricInstance.getMetricsThresholdList().get(j);
                if ((t.getAlarmLevel() == alarmLevel) && t.contains(value)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Return hinted resolution from the dataresult.
     * If there isn't one, derive it based on the time range.
     * Note: This takes a time range already in ms.
     */
    public final MetricResolution getMetricResolution() {
        // UNKNOWN is handled like null. The derived value replaces the field, so later calls skip
        // the derivation.
        if ((metricResolution == null) || (metricResolution == MetricResolution.UNKNOWN)) {
            metricResolution = TrendDataUtils.determineMetricResolution(getStartTime(), getEndTime());
        }
        return metricResolution;
    }


}
