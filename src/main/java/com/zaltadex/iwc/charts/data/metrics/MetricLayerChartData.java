/*
 * Turns several metrics into one layered time-series chart. setMetricData stores two parallel
 * lists, metric instances and their data results, and rebuilds the chart. processDataPoints makes
 * one series per metric. Metrics with the same unit share one value axis, and an individually
 * grouped metric gets an axis of its own. Event annotations, axis ranges, line widths and colours
 * are then applied in turn. Series ids are used as positions in metricList by the tooltip, legend
 * and axis lookups. Alarm levels recorded under each series label supply the legend icons.
 */
package com.zaltadex.iwc.charts.data.metrics;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.data.ChartColor;
import com.zaltadex.iwc.charts.data.ChartColorProvider;
import com.zaltadex.iwc.charts.data.TimeSeriesDataPoint;
import com.zaltadex.iwc.charts.metrics.MetricChartProperties;
import com.zaltadex.iwc.charts.metrics.MetricLayerChartProperties;
import com.zaltadex.iwc.charts.utils.ShapeProvider;
import com.zaltadex.iwc.events.Event;
import com.zaltadex.iwc.events.EventCollection;
import com.zaltadex.iwc.events.EventRequestType;
import com.zaltadex.iwc.metrics.domain.MetricDataPoint;
import com.zaltadex.iwc.metrics.domain.MetricDataResult;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricResolution;

import java.awt.Image;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.LegendItem;

public class MetricLayerChartData extends MetricChartData {

    /**
     * A circle of size 4, shared as the point shape by every series.
     */
    private static final Shape DATA_POINT_MARKER = ShapeProvider.createCircle(4);

    private MetricLayerChartProperties chartProperties;
    private EventCollection<? extends Event> events;
    /**
     * metricList and dataList are parallel: processDataPoints reads dataList.get(i) for each index
     * i of metricList, so dataList must hold at least as many entries.
     */
    private List<MetricInstance> metricList = new ArrayList<MetricInstance>();
    private List<MetricDataResult> dataList = new ArrayList<MetricDataResult>();
    /**
     * Metrics whose positive value-axis threshold no data point reached; each is given its own
     * axis with a fixed range of zero up to that threshold.
     */
    private List<MetricInstance> individuallyGroupedMetrics = new ArrayList<MetricInstance>();
    /**
     * Keyed by the series label, including any " [Disabled]" suffix, so that getLegendItemImage
     * can match it against the legend item label.
     */
    private Map<String, AlarmLevel> metricAlarmLevelMap = new HashMap<String, AlarmLevel>();

    /**
     * Taken once from the chart properties and used for the tooltip date format; per-metric point
     * handling uses each data result's own resolution instead.
     */
    private MetricResolution metricResolution;

    public MetricLayerChartData(MetricLayerChartProperties chartProperties, EventCollection<? extends Event> events) {
        super(chartProperties.getChartAttributes(), chartProperties.getStartTime(), chartProperties.getEndTime());
        this.chartProperties = chartProperties;
        metricResolution = chartProperties.getMetricResolution();
        this.events = events;
        setShowDataPointToolTip(true);
        setShowLegendItemsAsHyperlinks(true);
    }

    @Override
    public MetricChartProperties getMetricChartProperties() {
        return chartProperties;
    }

    @Override
    public EventRequestType getEventRequestType() {
        return chartProperties.getEventRequestType();
    }

    public List<MetricInstance> getMetricInstances() {
        return metricList;
    }

    public List<MetricDataResult> getMetricDataResults() {
        return dataList;
    }

    @Override
    public MetricResolution getMetricResolution() {
        return metricResolution;
    }

    /**
     * Replaces both lists and rebuilds all series, axes, styles and colours from them in one pass.
     */
    public void setMetricData(List<MetricInstance> metricList, List<MetricDataResult> dataList) {
        this.metricList = metricList;
        this.dataList = dataList;
        processData();
    }

    private void processData() {
        // build the series from the data points of each metric
        processDataPoints();

        // With null or empty events no annotations are added and no axis gets headroom for them.
        boolean eventsExist = events != null && events.getEventCount() > 0;
        if (eventsExist) {
            addEventAnnotations(events);
        }

        // Must run after processDataPoints, because it reads the axes, groups and series created
        // there and the individuallyGroupedMetrics list filled there.
        configureNumberAxes(eventsExist);

        // Styles and colours read each series' minimum and maximum, so they need the data points
        // already added.
        configureChartStyles();

        configureChartColors();
    }

    private void processDataPoints() {
        List<MetricLayerDataSet> dataSetList = new ArrayList<MetricLayerChartData.MetricLayerDataSet>();
        for (int i = 0; i < metricList.size(); i++) {
            MetricDataResult data = dataList.get(i);
            MetricInstance metricInstance = metricList.get(i);
            // This local value shadows the chart-level field: DETAIL data uses the raw value, and
            // every other resolution uses the summary value for the metric's summary type.
            MetricResolution metricResolution = data.getMetricResolution();
            MetricLayerDataSet dataSet = new MetricLayerDataSet(metricInstance);
            dataSetList.add(dataSet);
            // A result may hold several datasets; their points are all appended, in order, to the
            // same series for this metric.
            int groupCount = data.getNumberOfDatasets();
            for (int j = 0; j < groupCount; j++) {
                List<MetricDataPoint> dataPoints = data.getMetricsDataPoints(j);
                for (MetricDataPoint dp : dataPoints) {
                    // A separator is stored as a null entry, which later becomes a missing data
                    // point and breaks the line.
                    if (dp.isSeparator()) {
                        // a separator is stored as a gap in the data set
                        dataSet.addSeperator();
                    }
                    else if (metricResolution == MetricResolution.DETAIL) {
                        dataSet.addDataPoint(data, dp.getTimestamp(), dp.getValue());
                    }
                    else {
                        Double value = dp.getSummaryValue(metricInstance.getSummaryTypeEnum());
                        // A null summary value is dropped entirely instead of becoming a gap.
                        if (value != null) {
                            dataSet.addDataPoint(data, dp.getTimestamp(), value);
                        }
                    }
                }
            }
        }

        // group datasets by axis unit.  if the given unit's dataset has specified individual units, then
        // break out this set into its own group.
        Map<String, Integer> valueAxisIdMap = new HashMap<String, Integer>();
        Map<Integer, Integer> axisGroupIdMap = new HashMap<Integer, Integer>();

        // create the axes
        for (MetricLayerDataSet dataSet : dataSetList) {
            MetricInstance metricInstance = dataSet.getMetricInstance();
            String unit;
            // if the metric is grouped individually, use the metric instance's display name as its unit so that
            // it gets an axis of its own
            if (metricInstance.getValueAxisThreshold() > 0 && !dataSet.getValueAxisThresholdExceeded()) {
                individuallyGroupedMetrics.add(metricInstance);
                unit = metricInstance.getDisplayName();
            } else {
                unit = metricInstance.getUnits();
            }
            // The first metric with a given unit creates an axis and one series group on it, and
            // later metrics with that unit join the same group. For example, two metrics in MB and
            // one in percent yield two axes.
            Integer axisId = valueAxisIdMap.get(unit);
            Integer groupId = null;
            if (axisId == null) {
                axisId = addValueAxis();
                groupId = addSeriesGroup(axisId);
                valueAxisIdMap.put(unit, axisId);
                axisGroupIdMap.put(axisId, groupId);
            }
            else {
                groupId = axisGroupIdMap.get(axisId);
            }
            // add the series to the group
            String metricDisplayName = dataSet.getMetricDisplayName();
            // The suffix is added before the series is created, so the legend label and the
            // alarm-map key stay identical.
            if (metricInstance.isDisabled())
                metricDisplayName += " [Disabled]";
            Integer seriesId = addSeries(groupId, metricDisplayName);

            // add the shape to the series properties
            getPropertiesForSeries(seriesId).setShape(DATA_POINT_MARKER);

            // add the datapoints to the series
            List<TimeSeriesDataPoint> dataPoints = dataSet.getDataPoints();
            for (TimeSeriesDataPoint dp : dataPoints) {
                if (dp != null) {
                    addDataPoint(seriesId, dp);
                } else {
                    addMissingDataPoint(seriesId);
                }
            }

            // add to the map of metric/alarm level graphics so we can show the icon in the legend
            if (dataSet.isCritical()) {
                metricAlarmLevelMap.put(metricDisplayName, AlarmLevel.CRITICAL);
            }
            else if (dataSet.isWarning()) {
                metricAlarmLevelMap.put(metricDisplayName, AlarmLevel.WARNING);
            }
        }
    }

    private void configureChartStyles() {
        for (int i = 0; i < getSeriesCount(); i++) {
            double minAvg = getMinimumValueInSeries(i);
            double maxAvg = getMaximumValueInSeries(i);
            // A series whose minimum and maximum are both 0, which means all of its values are
            // zero, is drawn with a 5.0 line width.
            if (minAvg == maxAvg && maxAvg == 0) {
                getPropertiesForSeries(i).setLineWidth(5.0f);
            }
        }
    }

    private void configureChartColors() {
        // run through again to assign the series color.  if the color is not specified, assign a color
        // from the shared palette
        for (int i = 0; i < getSeriesCount(); i++) {
            int dataPointCount = getNumberOfDataPoints(i);
            // A series without points is white, one with only zero values is gray, and any other
            // series takes the palette colour for its index.
            if (dataPointCount == 0) {
                setSeriesColor(i, ChartColor.WHITE);
            }
            else {
                double minAvg = getMinimumValueInSeries(i);
                double maxAvg = getMaximumValueInSeries(i);
                if (minAvg == maxAvg && maxAvg == 0) {
                    setSeriesColor(i, ChartColor.GRAY);
                }
                else {
                    setSeriesColor(i, ChartColorProvider.getColorFromPalette(i));
                }
            }
        }
    }

    private void configureNumberAxes(boolean eventsExist) {
        ChartAttributes chartAttributes = getChartAttributes();
        int axisCount = getAxisCount();
        for (int i = 0; i < axisCount; i++) {
            MetricInstance metricInstance;
            try {
                // The metric that decides the range is the one behind the first series of the
                // first group on axis i. Any lookup failure, such as an empty list, skips the axis
                // and leaves its range unset here.
                List<Integer> groupIds = getGroupIdsForAxis(i);
                List<Integer> seriesIds = getSeriesIdsForGroup(groupIds.get(0));
                metricInstance = metricList.get(seriesIds.get(0));
            }
            catch (Exception ex) {
                // HACK any failure while looking up the axis' metric just skips this axis
                continue;
            }
            // Example: a threshold of 50 gives a range of 0 to 50, or 0 to 60 when events are
            // present.
            if (individuallyGroupedMetrics.contains(metricInstance)) {
                // if this axis is individually grouped, its max is that of threshold
                double max = metricInstance.getValueAxisThreshold();
                // leave headroom above the data for the event annotations
                if (eventsExist && max > 0) {
                    max *= AXIS_MULTIPIER_FOR_ANNOTATIONS;
                }
                chartAttributes.setFixedValueAxisRange(i, 0, max);
            }
            else if (metricInstance.isPercent()) {
                // if this axis is for a percentage metric, its max is always 100%
                // if there are events, we have to add 20%
                chartAttributes.setFixedValueAxisRange(i, 0, eventsExist ? 120 : 101);
                chartAttributes.setValueAxisTickUnit(i, 25);
            }
            else if (eventsExist && getMaximumValueForAxis(i) > 0) {
                // leave headroom above the data for the event annotations
                chartAttributes.setFixedValueAxisRange(i, 0, getMaximumValueForAxis(i) * MetricChartData.AXIS_MULTIPIER_FOR_ANNOTATIONS);
            }
        }
    }

    /**
     * The series id is used directly as a position in metricList.
     */
    private MetricInstance getMetricInstance(int seriesId) {
        return metricList.get(seriesId);
    }

    @Override
    protected String getValueUnitsForTooltip(int seriesId) {
        MetricInstance metricInstance = getMetricInstance(seriesId);
        String units = metricInstance.getUnits();
        if (StringUtils.hasText(units)) {
            // when the metric defines its value units as "# of X", we want to shorten the tooltip value units to
            // just "X" (e.g. "5 cores" instead of "5 # of cores")
            if (units.startsWith("# of ") && units.length() > 4) {
                return units.substring(5);
            }
            return units;
        }
        return "";
    }

    @Override
    public String getLegendItemURL(int seriesId) {
        MetricInstance metricInstance = getMetricInstance(seriesId);
        long baseEntityId = metricInstance.getEntityId();
        long metricId = metricInstance.getHash();
        long startTime = chartProperties.getStartTime();
        long endTime = chartProperties.getEndTime();
        int chartWidth = chartProperties.getChartAttributes().getChartSize().getWidth();
        int chartHeight = chartProperties.getChartAttributes().getChartSize().getHeight();

        // Each value is wrapped in single quotes and separated by commas, and the list follows the
        // information page as arguments to showInformationWithChart.
        StringBuilder parameters = new StringBuilder()
                .append("'" + baseEntityId + "', ")
                .append("'" + metricId + "', ")
                .append("'" + startTime + "', ")
                .append("'" + endTime + "', ")
                .append("'" + chartWidth + "', ")
                .append("'" + chartHeight + "'");

        // A metric without an information page yields an empty string, meaning no link for that
        // legend item.
        if (metricInstance.getInformationPage() != null)
            return "javascript:showInformationWithChart('" + metricInstance.getInformationPage() + "', " + parameters.toString() + ")";
        else
            return "";
    }

    @Override
    public String getLegendItemToolTip(int seriesId) {
        MetricInstance metricInstance = getMetricInstance(seriesId);

        // Thresholds are shown and the additional rows are left out.
        return buildMetricTooltip(metricInstance, chartProperties, true, false);
    }

    @Override
    protected String getAdditionalDataPointToolTipHTMLTableRows(int seriesId, int itemIndex) {
        MetricInstance metricInstance = getMetricInstance(seriesId);
        if (metricInstance.hasThresholds()) {
            return getThresholdHTMLForToolTip(metricInstance.getMetricsThresholds());
        }
        return "";
    }

    @Override
    public Image getLegendItemImage(LegendItem legendItem) {
        // A label without a recorded alarm level returns null, so that legend item gets no icon.
        AlarmLevel alarmLevel = metricAlarmLevelMap.get(legendItem.getLabel());
        if (alarmLevel != null) {
            return alarmLevel.getSmallIconImage();
        }
        return null;
    }

    /**
     * Gathers one metric's points in order, with null marking a gap. While points are added, it
     * records whether the value-axis threshold was reached and the highest alarm state seen.
     */
    private class MetricLayerDataSet {
        private MetricInstance metricInstance;
        private long valueAxisThreshold;
        private boolean valueAxisThresholdExceeded;
        private boolean critical = false;
        private boolean warning = false;
        List<TimeSeriesDataPoint> dataPoints = new ArrayList<TimeSeriesDataPoint>();

        MetricLayerDataSet(MetricInstance metricInstance) {
            this.metricInstance = metricInstance;
            valueAxisThreshold = metricInstance.getValueAxisThreshold();
        }

        void addDataPoint(MetricDataResult metricDataResult, long timestamp, double metricValue) {
            dataPoints.add(new TimeSeriesDataPoint(timestamp, metricValue));
            // Only a positive threshold counts, and a value equal to the threshold already counts
            // as exceeding it.
            if (valueAxisThreshold > 0 && metricValue >= valueAxisThreshold)
                valueAxisThresholdExceeded = true;
            // Once critical is set, no further checks run. Warning is only tested on values that
            // are not critical and only until it is first set.
            if (!critical) {
                if (metricDataResult.isCritical(metricValue)) {
                    critical = true;
                }
                else if (!warning && metricDataResult.isWarning(metricValue)) {
                    warning = true;
                }
            }
        }

        void addSeperator() {
            dataPoints.add(null);
        }

        List<TimeSeriesDataPoint> getDataPoints() {
            return dataPoints;
        }

        String getMetricDisplayName() {
            return metricInstance.getDisplayName();
        }

        MetricInstance getMetricInstance() {
            return metricInstance;
        }

        boolean getValueAxisThresholdExceeded() {
            return valueAxisThresholdExceeded;
        }

        boolean isCritical() {
            return critical;
        }

        boolean isWarning() {
        	return warning;
        }
    }

}
