/*
 * Stores time-series points in per-series lists, with each series in a group and each group on a
 * value axis, and keeps the time range and the per-axis and per-series value bounds up to date as
 * points arrive. The constructor creates axis 0 with group 0 on it, so the one-argument addSeries
 * always has a target. Other axes and groups must be made with addValueAxis and then
 * addSeriesGroup before series can be added to them. Gaps are marked with break points:
 * addMissingDataPoint appends one after the last point, and the next addDataPoint adds a second
 * just before its own time. Tooltips fill one of four HTML templates with the date, name and
 * value, plus extra rows from subclasses.
 */
package com.zaltadex.iwc.charts.data;

import com.zaltadex.iwc.alarms.Threshold;
import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.ChartStyle;
import com.zaltadex.iwc.charts.markers.ChartMarker;
import com.zaltadex.iwc.utils.NumberUtils;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

public class TimeSeriesChartData extends ChartData
{

    /**
     * Boxed zero used as the starting bound of every new axis until its first point replaces it.
     */
    private static final Double ZERO = 0.0;

    // HTML tooltip template for each data point
    // tooltips should be html table
    // IMPORTANT!!  need to keep the inner table and parameters synchronized in the templates
    private static final String DATEFOOTER_TOOLTIP_TEMPLATE = "0,0,''<table><tr><td>{0}</td></tr>{1}</table>''";
    /**
     * In these MessageFormat patterns a doubled quote prints one quote, so each template yields
     * 0,0,'<table>…</table>'; the last argument of every template is the extra rows from
     * getAdditionalDataPointToolTipHTMLTableRows.
     */
    private static final String DATEVALUEFOOTER_TOOLTIP_TEMPLATE = "0,0,''<table><tr><td>{0}</td><tr><td>{1}</td></tr>{2}</table>''";
    /**
     * Used when the name is shown but the value is hidden: {0} is the date and {1} the series
     * name, both bold.
     */
    private static final String DATENAMEFOOTER_TOOLTIP_TEMPLATE = "0,0,''<table><tr><td><b>{0}</b></td><tr><td><b>{1}</b></td></tr>{2}</table>''";
    /**
     * Used when both are shown: bold series name, then date, then value text.
     */
    private static final String NAMEDATEVALUEFOOTER_TOOLTIP_TEMPLATE = "0,0,''<table><tr><td><b>{0}</b></td><tr><tr><td>{1}</td><tr><td>{2}</td></tr>{3}</table>''";


    /**
     * Indexed by axis id; each entry holds the ids of the groups on that axis, in creation order.
     */
    private List<List<Integer>> groupIdsForAxis = new ArrayList<List<Integer>>();
    /**
     * Indexed by group id; each entry holds the ids of the series in that group.
     */
    private List<List<Integer>> seriesIdsForGroup = new ArrayList<List<Integer>>();
    /**
     * Reverse lookup filled by addSeries; addDataPoint uses it to find a series' group.
     */
    private Map<Integer, Integer> seriesIdToGroupIdMap = new HashMap<Integer, Integer>();
    /**
     * Reverse lookup filled by addSeriesGroup; together with the map above it takes a series to
     * its axis.
     */
    private Map<Integer, Integer> groupIdToAxisIdMap = new HashMap<Integer, Integer>();

    /**
     * Indexed by series id; holds real points and break points in the order they were added.
     */
    private List<List<TimeSeriesDataPoint>> seriesDataPointsList = new ArrayList<List<TimeSeriesDataPoint>>();

    /**
     * Indexed by group id; a null entry means use the chart attributes' default style.
     */
    private List<ChartStyle> groupChartStyles = new ArrayList<ChartStyle>();

    /**
     * Stays 0 until the first point; addDataPoint treats 0 as not yet set.
     */
    private long minimumTime = 0;
    /**
     * Also moved forward by the break points that addMissingDataPoint adds.
     */
    private long maximumTime = 0;
    /**
     * These three lists are indexed by axis id and grow together in addValueAxis.
     */
    private List<Double> minimumAxisValues = new ArrayList<Double>();
    private List<Double> maximumAxisValues = new ArrayList<Double>();
    /**
     * False until a point lands on the axis, which tells addDataPoint that the 0 bounds are only
     * placeholders.
     */
    private List<Boolean> axisHasValues = new ArrayList<Boolean>();
    /**
     * Indexed by series id and grown in addSeries; both bounds read 0 until the series gets its
     * first point.
     */
    private List<Double> minimumSeriesValues = new ArrayList<Double>();
    private List<Double> maximumSeriesValues = new ArrayList<Double>();

    /**
     * Counts calls to addDataPoint across all series; breaks from addMissingDataPoint and padding
     * breaks are not counted, unlike getNumberOfDataPoints(seriesId).
     */
    private int numberOfDataPoints = 0;

    /**
     * The range given to the constructor, kept apart from the minimum and maximum times of the
     * data.
     */
    private long startTime = 0;
    private long endTime = 0;

    /**
     * Null until the first marker is added; getChartMarkers returns an empty list in that state.
     */
    private List<ChartMarker> chartMarkers = null;

    private boolean showDataPointToolTip = false;
    private boolean showSeriesNameInDataPointToolTip = true;
    private boolean showDataValueInDataPointToolTip = true;


    /**
     * Read through getTooltipDateFormat so a subclass can supply its own format.
     */
    private DateFormat tooltipDateFormat = new SimpleDateFormat("MMMM d, yyyy h:mm:ss a");        


    public TimeSeriesChartData(ChartAttributes attributes, long startTime, long endTime)
    {
        super(attributes);
        this.startTime = startTime;
        this.endTime = endTime;

        // Axis 0 and group 0 must exist before any series is added, because addSeries(String)
        // targets group 0.
        addSeriesGroup(addValueAxis());
    }

    public long getStartTime()
    {
        return startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    /**
     * Whole days between start and end, cut toward zero, plus one; for example a 36-hour range
     * gives 1 + 1 = 2, and order of the two times does not matter because of the abs.
     */
    public long getDaySpan()
    {
        long diff = getStartTime() - getEndTime();
        return Math.abs(TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS))+1;
    }

    public ChartStyle getDefaultChartStyle()
    {
        return ChartStyle.LINES_AND_MARKERS;
    }

    /**
     * The new axis id is its index; the axis holds no group until addSeriesGroup is called with
     * it.
     */
    public Integer addValueAxis()
    {
        List<Integer> groupIdsForAxis = new ArrayList<Integer>();
        this.groupIdsForAxis.add(groupIdsForAxis);

        // Axis bounds start at 0 until the first data point on the axis replaces them.
        minimumAxisValues.add(ZERO);
        maximumAxisValues.add(ZERO);
        axisHasValues.add(Boolean.FALSE);

        return this.groupIdsForAxis.size()-1;
    }

    /**
     * axisId must come from addValueAxis; an unknown id fails on the list lookup before anything
     * is added.
     */
    public Integer addSeriesGroup(Integer axisId)
    {
        List<Integer> groupIdsForAxis = this.groupIdsForAxis.get(axisId);

        List<Integer> seriesIdsForGroup = new ArrayList<Integer>();
        this.seriesIdsForGroup.add(seriesIdsForGroup);

        Integer groupId = this.seriesIdsForGroup.size()-1;
        // A null placeholder keeps groupChartStyles the same length as the group lists, so
        // setSeriesGroupChartStyle can set any group id.
        groupChartStyles.add(null);

        groupIdsForAxis.add(groupId);

        groupIdToAxisIdMap.put(groupId, axisId);

        return groupId;
    }

    @Override
    public Integer addSeries(String seriesName)
    {
        return addSeries(0, seriesName);
    }

    public Integer addSeries(Integer groupId, String seriesName)
    {
        // Looked up before super.addSeries so that an unknown group id throws before the parent
        // has registered the series.
        List<Integer> seriesIdsForGroup = this.seriesIdsForGroup.get(groupId);

        Integer seriesId = super.addSeries(seriesName);

        seriesIdsForGroup.add(seriesId);

        seriesIdToGroupIdMap.put(seriesId, groupId);

        // The lists below are indexed by seriesId, so they line up only when super.addSeries
        // returns consecutive ids starting at 0.
        seriesDataPointsList.add(new ArrayList<TimeSeriesDataPoint>());

        minimumSeriesValues.add(0d);
        maximumSeriesValues.add(0d);

        return seriesId;
    }

    public List<Integer> getGroupIdsForAxis(int axisId)
    {
        return groupIdsForAxis.get(axisId);
    }

    public List<Integer> getSeriesIdsForGroup(int groupId)
    {
        return seriesIdsForGroup.get(groupId);
    }

    public int getAxisIdForSeriesGroup(int groupId)
    {
        return groupIdToAxisIdMap.get(groupId);
    }

    public int getGroupIdForSeries(int seriesId)
    {
        return seriesIdToGroupIdMap.get(seriesId);
    }

    /**
     * Adds a break 1 ms after the last entry; an empty series gets nothing, so a series cannot
     * begin with a gap. Each repeated call adds another break 1 ms after the previous one.
     */
    public void addMissingDataPoint(int seriesId)
    {
        List<TimeSeriesDataPoint> timeSeriesDataPoints = seriesDataPointsList.get(seriesId);

        if (!timeSeriesDataPoints.isEmpty())
        {
            long newTime = timeSeriesDataPoints.get(timeSeriesDataPoints.size()-1).getTime()+1;
            timeSeriesDataPoints.add(new TimeSeriesDataBreak(newTime));
            if (newTime > maximumTime)
            {
                maximumTime = newTime;
            }
        }
    }

    public void addDataPoint(int seriesId, long time, double value)
    {
        addDataPoint(seriesId, new TimeSeriesDataPoint(time, value));
    }

    public void addDataPoint(int seriesId, TimeSeriesDataPoint dataPoint)
    {
        long time = dataPoint.getTime();

        List<TimeSeriesDataPoint> timeSeriesDataPoints = seriesDataPointsList.get(seriesId);
        if (!timeSeriesDataPoints.isEmpty())
        {
            TimeSeriesDataPoint lastTimeSeriesDataPoint = timeSeriesDataPoints.get(timeSeriesDataPoints.size()-1);
            // For example, a point at 1000 followed by addMissingDataPoint gives a break at 1001;
            // a next point at 5000 then adds a break at 4999 before it, so both ends of the gap
            // are marked.
            if (lastTimeSeriesDataPoint instanceof TimeSeriesDataBreak)
            {
                // add a second data break at time-1, just before this point
                timeSeriesDataPoints.add(new TimeSeriesDataBreak(time-1));
            }
        }

        timeSeriesDataPoints.add(dataPoint);

        numberOfDataPoints++;

        if (time > maximumTime)
        {
            maximumTime = time;
        }
        // Zero is treated as unset, so the first point always sets the minimum.
        if (minimumTime == 0 || time < minimumTime)
        {
            minimumTime = time;
        }

        double value = dataPoint.getValue();

        // Series to group to axis; both ids must already be registered through addSeries and
        // addSeriesGroup.
        int axisId = getAxisIdForSeriesGroup(getGroupIdForSeries(seriesId));
        double minimumAxisValue = minimumAxisValues.get(axisId);
        // The first data point on the axis sets both bounds; later points widen them.
        boolean firstOnAxis = !axisHasValues.get(axisId);
        axisHasValues.set(axisId, Boolean.TRUE);
        // Without the first-point flag, an axis whose values are 5 and 8 would keep its
        // placeholder minimum of 0; with it the bounds become 5 and 8.
        if (firstOnAxis || value < minimumAxisValue)
        {
            minimumAxisValues.set(axisId, value);
        }
        if (firstOnAxis || value > maximumAxisValues.get(axisId))
        {
            maximumAxisValues.set(axisId, value);
        }

        double minimumSeriesValue = minimumSeriesValues.get(seriesId);
        // Same first-point rule as the axis bounds, applied per series.
        boolean firstInSeries = timeSeriesDataPoints.size() == 1;
        if (firstInSeries || value < minimumSeriesValue)
        {
            minimumSeriesValues.set(seriesId, value);
        }
        if (firstInSeries || value > maximumSeriesValues.get(seriesId))
        {
            maximumSeriesValues.set(seriesId, value);
        }
    }

    public long getMinimumTime()
    {
        return minimumTime;
    }

    public long getMaximumTime()
    {
        return maximumTime;
    }

    public double getMinimumValueInSeries(int seriesId)
    {
        return minimumSeriesValues.get(seriesId);
    }

    public double getMaximumValueInSeries(int seriesId)
    {
        return maximumSeriesValues.get(seriesId);
    }

    public double getMinimumValueForAxis(int axisId)
    {
        return minimumAxisValues.get(axisId);
    }

    public double getMaximumValueForAxis(int axisId)
    {
        return maximumAxisValues.get(axisId);
    }


    public int getNumberOfDataPoints()
    {
        return numberOfDataPoints;
    }

    /**
     * Counts every stored entry, break points included.
     */
    public int getNumberOfDataPoints(int seriesId)
    {
        return seriesDataPointsList.get(seriesId).size();
    }

    public int getAxisCount()
    {
        return groupIdsForAxis.size();
    }

    public int getGroupCount()
    {
        return seriesIdsForGroup.size();
    }

    /**
     * Returns the stored list itself; adding to it skips the bound and count updates in
     * addDataPoint.
     */
    public List<TimeSeriesDataPoint> getTimesSeriesDataPoints(int seriesId)
    {
        return seriesDataPointsList.get(seriesId);
    }

    /**
     * Gives no link for any point; a subclass may override it.
     */
    public String getDataPointURL(int seriesId, int dataPointIdx)
    {
        return "";
    }

    public boolean getShowDataPointToolTip()
    {
        return showDataPointToolTip;
    }

    public void setShowDataPointToolTip(boolean showDataPointToolTip)
    {
        this.showDataPointToolTip = showDataPointToolTip;
    }

    public void setShowSeriesNameInDataPointToolTip(boolean showSeriesNameInDataPointToolTip)
    {
        this.showSeriesNameInDataPointToolTip = showSeriesNameInDataPointToolTip;
    }

    /**
     * Gives the same answer for every series; the seriesId parameter lets a subclass decide per
     * series.
     */
    public boolean getShowSeriesNameInDataPointToolTip(int seriesId)
    {
        return showSeriesNameInDataPointToolTip;
    }

    public void setShowDataValueInDataPointToolTip(boolean showDataValueInDataPointToolTip)
    {
        this.showDataValueInDataPointToolTip = showDataValueInDataPointToolTip;
    }

    public boolean getShowDataValueInDataPointToolTip(int seriesId)
    {
        return showDataValueInDataPointToolTip;
    }

    /**
     * Allow subclass to add data to generic tooltip.
     * Return properly formatted html table rows or just empty string
     */
    protected String getAdditionalDataPointToolTipHTMLTableRows(int seriesId, int dataPointIdx)
    {
        return "";
    }

    /**
     * Generates the HTML tooltip table for a single data point.
     * IMPORTANT!!  Need synchronized templates at top of class
     */
    public String getDataPointToolTip(int seriesId, int dataPointIdx)
    {
        String toolTip = "";
        if (showDataPointToolTip)
        {
            DateFormat dateFormat = getTooltipDateFormat();

            List<TimeSeriesDataPoint> timeSeriesDataPoints = getTimesSeriesDataPoints(seriesId);
            if (dataPointIdx >= 0 && dataPointIdx < timeSeriesDataPoints.size())
            {
                TimeSeriesDataPoint dataPoint = timeSeriesDataPoints.get(dataPointIdx);

                String seriesName = null;
                if (getShowSeriesNameInDataPointToolTip(seriesId))
                {
                    seriesName = getSeriesName(seriesId);
                }

                String date = dateFormat.format(new Date(dataPoint.getTime()));

                String value = null;
                double dataPointValue = dataPoint.getValue();
                if (getShowDataValueInDataPointToolTip(seriesId))
                {
                    String valUnits = getValueUnitsForTooltip(seriesId);
                    // The value text is the formatted number, a space, then the units; with the
                    // default empty units a trailing space remains.
                    value = NumberUtils.formatNumber(dataPointValue, true) + " " + valUnits;
                }

                if (seriesName != null)
                {
                    // escape backslashes and dollar signs in the series name
                    String escapedSeriesName = java.util.regex.Matcher.quoteReplacement(seriesName);

                    if (value != null)
                    {
                        toolTip = MessageFormat.format(NAMEDATEVALUEFOOTER_TOOLTIP_TEMPLATE,
                                escapedSeriesName, date, value, getAdditionalDataPointToolTipHTMLTableRows(seriesId, dataPointIdx));
                    }
                    else
                    {
                        toolTip = MessageFormat.format(DATENAMEFOOTER_TOOLTIP_TEMPLATE,
                                date, escapedSeriesName, getAdditionalDataPointToolTipHTMLTableRows(seriesId, dataPointIdx));
                    }
                }
                else if (value != null)
                {
                    toolTip = MessageFormat.format(DATEVALUEFOOTER_TOOLTIP_TEMPLATE,
                            date, value, getAdditionalDataPointToolTipHTMLTableRows(seriesId, dataPointIdx));
                }
                else
                {
                    toolTip = MessageFormat.format(DATEFOOTER_TOOLTIP_TEMPLATE,
                            date, getAdditionalDataPointToolTipHTMLTableRows(seriesId, dataPointIdx));
                }
            }
        }
        return toolTip;
    }

    /**
     * Default units are empty; subclasses can return a unit label per series.
     */
    protected String getValueUnitsForTooltip(int seriesId)
    {
        return "";
    }

    public void clearChartMarkers()
    {
        // Resetting to null means getChartMarkers returns the empty list until a marker is added
        // again.
        this.chartMarkers = null;
    }

    public void addChartMarker(ChartMarker chartMarker)
    {
        if (chartMarkers == null)
        {
            chartMarkers = new ArrayList<ChartMarker>();
        }

        chartMarkers.add(chartMarker);
    }

    public List<ChartMarker> getChartMarkers()
    {
        if (chartMarkers != null)
        {
            // A read-only view over the live list, so markers added later show up in views already
            // handed out.
            return Collections.unmodifiableList(chartMarkers);
        }
        return Collections.emptyList();
    }

    public void setSeriesGroupChartStyle(int groupId, ChartStyle chartStyle)
    {
        // groupId must already exist; passing null brings back the fallback to the chart
        // attributes' default.
        groupChartStyles.set(groupId, chartStyle);
    }

    public ChartStyle getSeriesGroupChartStyle(int groupId)
    {
        ChartStyle chartStyle = groupChartStyles.get(groupId);
        if (chartStyle == null)
        {
            // Falls back to the chart attributes' default, not to this class's
            // getDefaultChartStyle.
            chartStyle = getChartAttributes().getDefaultChartStyle();
        }
        return chartStyle;
    }

    protected DateFormat getTooltipDateFormat()
    {
        return tooltipDateFormat;

    }

    /**
     * Sorts the caller's array in place by Threshold's natural ordering and skips null entries. It
     * emits a blank spacer row, then one row per threshold: an optional icon, the alarm level name
     * and the range text. The range is "<max" when there is no minimum, ">min" when there is no
     * maximum, and otherwise "min-max"; for example 10 and 20 give "10-20".
     */
    protected String getThresholdHTMLForToolTip(Threshold[] thresholds)
    {
        if (thresholds.length > 1)
        {
            // sort them so they are in numeric order
            Arrays.sort(thresholds);
        }
        StringBuilder thresholdBuf = new StringBuilder();
        // The spacer row sets the threshold rows apart from the tooltip rows above them.
        thresholdBuf.append("<tr><td>&nbsp;</td></tr>");
        for (int idx = 0 ; idx < thresholds.length; idx++)
        {
            Threshold threshold = thresholds[idx];
            if (threshold != null)
            {
                //IMPORTANT!!  need to keep the inner table and parameters synchronized in the templates
                String thresholdStr = "";
                if (threshold.getMinValue() == null)
                {
                    thresholdStr = "<"+threshold.getMaxValue();
                }
                else if (threshold.getMaxValue() == null)
                {
                    thresholdStr = ">"+threshold.getMinValue();
                }
                else
                {
                    thresholdStr = threshold.getMinValue()+"-"+threshold.getMaxValue();

                }
                thresholdBuf.append("<tr><td><table><tr>");
                // Only levels with an icon class get the icon cell, so a row's inner table has
                // either two or three cells.
                String svgIconCssClass = threshold.getAlarmLevel().getSvgIconCssClass();
                if (svgIconCssClass != null)
                {
                    // Attribute quotes are written as &quot; because the whole HTML string is
                    // embedded inside the quoted tooltip templates.
                    thresholdBuf.append("<td align=center style=&quot;width:20px;&quot;><i class=&quot;svgIcon " + svgIconCssClass + "&quot;></i></td>");
                }
                thresholdBuf.append("<td style=&quot;width:50px;&quot;>").append(threshold.getAlarmLevel().getString()).append("</td>");
                thresholdBuf.append("<td style=&quot;width:150px;&quot;>").append(thresholdStr).append("</td>");
                thresholdBuf.append("</tr></table></td></tr>");
            }
        }
        return thresholdBuf.toString();
    }
}
