/*
 * Holds the wait events recorded for a SQL statement problem and turns them into a chart, a detail
 * map, summary texts, XML and a score adjustment. The summaries and the adjustment all depend on
 * one event, the one with the largest positive weighted wait time, which is chosen again on each
 * call. When no such event exists, the summaries come back null or empty and the adjustment is 0.
 * The chart setup matches the hourly analysis, and the problem must be a ProblemSQLStatement or
 * the cast fails.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.problem.data.AbstractProblemAnalysisData;
import com.zaltadex.iwc.analysis.utils.AnalysisUtils;
import com.zaltadex.iwc.charts.ChartProperties;
import com.zaltadex.iwc.charts.ChartTitleBuilder;
import com.zaltadex.iwc.charts.TrendChartProperties;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.utils.NumberUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class TopWaitEvents extends AbstractProblemAnalysisData {

    /**
     * Kept in insertion order, which drives the detail map, the array and the XML.
     */
    private List<SQLWaitEvent> waits = new ArrayList<>();

    public TopWaitEvents(final Problem problem, final int problemID, final double problemScore) {
        super(problem, problemID, problemScore);
    }

    @Override
    public AnalysisType getAnalysisType() {
        return AnalysisType.SQL_WAITEVENTS;
    }

    @Override
    public boolean hasSupportingChart() {
        return true;
    }

    @Override
    public String getChartName() {
        return "Top Waits for SQL";
    }

    @Override
    public List<ChartProperties> getChartProperties() {
        var sqlProblem = (ProblemSQLStatement) getProblem();
        var database = sqlProblem.getDatabase();
        var properties = new TrendChartProperties(database.getRepository(), database, TrendChart.TOP_WAITS_FOR_SQL);
        properties.setFixedParameter(sqlProblem.getHash(), sqlProblem.getName());
        properties.setTopN(50);
        properties.setShowAllOthers(true);
        properties.setShowAllHours(true);
        properties.setShowSQLStatistics(false);
        properties.setGranularity(TrendDataGranularity.HOUR);

        var temporalProps = properties.getTemporalProperties();
        temporalProps.setDataDuration(TrendDataDuration.USER_DEFINED);
        temporalProps.setCustomDateRange(sqlProblem.getAnalysisStartTime(), sqlProblem.getAnalysisStartTime());
        // When the helper returns null, no hour range is applied.
        int[] hourRange = AnalysisUtils.getTrendDataHourRange(sqlProblem.getAnalysisEndTime());
        if (hourRange != null) {
            temporalProps.setHourRange(hourRange[0], hourRange[1]);
        }

        ChartTitleBuilder.addTitle(properties, false, true, true);
        return chartPropertiesAsList(properties);
    }

    @Override
    public Map<String, Object> getAnalysisDetails() {
        // LinkedHashMap keeps insertion order; when two events share a name, the first event's
        // actual wait time is kept.
        return waits.stream().collect(Collectors.toMap(SQLWaitEvent::getWaitName, SQLWaitEvent::getActualWaitTime, (wait1, wait2) -> wait1, LinkedHashMap::new));
    }

    @Override
    public double getProblemScoreAdjustment() {
        var topWaitEvent = getTopWaitEventByWeightedWaitTime();
        // Scales the inherited adjustment by the top event's multiplier and by its percent of SQL
        // wait time divided by 100; with no qualifying event the adjustment is 0 instead of the
        // inherited value.
        return topWaitEvent != null ? super.getProblemScoreAdjustment()
                * topWaitEvent.getWaitTimeMultiplier()
                * (topWaitEvent.getPercentOfSQLWaitTime() /100) : 0;
    }

    public void addWaitEvent(SQLWaitEvent sqlWaitEvent) {
        waits.add(sqlWaitEvent);
    }

    public int getWaitEventCount() {
        return waits.size();
    }

    public SQLWaitEvent[] getWaitEvents() {
        return waits.toArray(new SQLWaitEvent[waits.size()]);
    }

    @Override
    public String getAnalysisSummary() {
        var topWaitEvent = getTopWaitEventByWeightedWaitTime();
        // Gives the top event's percent, formatted by NumberUtils with zero decimals, followed by
        // " in " and the wait name, or null when no event qualifies.
        return topWaitEvent != null ? NumberUtils.formatNumber(topWaitEvent.getPercentOfSQLWaitTime(), 0) + "% in " + topWaitEvent.getWaitName() : null;
    }

    @Override
    public Optional<String> getTuningSummary() {
        // Makes the same pick as the summary, but wraps the result in Optional, so no qualifying
        // event gives an empty result instead of null.
        return Optional.ofNullable(getTopWaitEventByWeightedWaitTime())
            .map(waitEvent -> NumberUtils.formatNumber(waitEvent.getPercentOfSQLWaitTime(), 0) + "% of wait time spent in " + waitEvent.getWaitName() + ".");
    }

    /**
     * Scans the list with a strict greater-than starting from 0, so events whose weighted wait is
     * 0 or negative are never chosen and a tie keeps the earlier event. For example, weights 3, 7,
     * 7 select the second event. It returns null for an empty list or when no weight exceeds 0.
     */
    private SQLWaitEvent getTopWaitEventByWeightedWaitTime() {
        SQLWaitEvent topWait = null;
        if (!waits.isEmpty()) {
            double maxWait = 0;
            for (SQLWaitEvent sqlWaitEvent : waits) {
                final double wait = sqlWaitEvent.getWeightedWaitTime();
                if (wait > maxWait) {
                    maxWait = wait;
                    topWait = sqlWaitEvent;
                }
            }
        }
        return topWait;
    }

    @Override
    public String getXMLNodeName() {
        return "waitAnalysis";
    }

    @Override
    public String getInnerXML() {
        StringBuilder sb = new StringBuilder();
        for (SQLWaitEvent wait : waits) {
            sb.append("<wait id=\"").append(wait.getWaitId());
            // Only the name is escaped, and there is no wrapper element, so an empty list yields
            // an empty string.
            sb.append("\" name=\"").append(StringUtils.escapeXML(wait.getWaitName()));
            sb.append("\" waitTime=\"").append(wait.getActualWaitTime());
            sb.append("\" multiplier=\"").append(wait.getWaitTimeMultiplier()).append("\"/>\n");
        }
        return sb.toString();
    }

}
