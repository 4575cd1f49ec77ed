/*
 * Holds the top hours found for a SQL statement problem, along with a separately set count of
 * hours that had any wait time. It exposes them as an hourly chart, a detail map and XML. Callers
 * fill it through addTimePeriod and setNumberOfHoursWithWaitTime, and nothing ties the count to
 * the list, so both are written to the XML exactly as given. Building the chart needs the problem
 * to be a ProblemSQLStatement.
 */
package com.zaltadex.iwc.analysis.problem.data.sql;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TopHours extends AbstractProblemAnalysisData {

    /**
     * Written as numHoursWithData; it can differ from the number of stored hours, which
     * getHourCount returns.
     */
    private int numberOfHoursWithWaitTime;
    /**
     * Kept in insertion order, which is the order getTopHours and the XML use.
     */
    private List<SQLTimePeriod> hours = new ArrayList<>();

    public TopHours(final Problem problem, final int problemID, final double problemScore) {
        super(problem, problemID, problemScore);
    }

    @Override
    public AnalysisType getAnalysisType() {
        return AnalysisType.SQL_TIMEPERIODS;
    }

    @Override
    public String getAnalysisSummary() {
        // This analysis produces no summary text.
        return null;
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
        // The cast throws ClassCastException for any other Problem type.
        var sqlProblem = (ProblemSQLStatement) getProblem();
        var database = sqlProblem.getDatabase();
        var properties = new TrendChartProperties(database.getRepository(), database, TrendChart.TOP_WAITS_FOR_SQL);
        properties.setFixedParameter(sqlProblem.getHash(), sqlProblem.getName());
        // Charts up to 50 series at hourly granularity, with the all-others and all-hours options
        // on and SQL statistics off.
        properties.setTopN(50);
        properties.setShowAllOthers(true);
        properties.setShowAllHours(true);
        properties.setGranularity(TrendDataGranularity.HOUR);
        properties.getTemporalProperties().setDataDuration(TrendDataDuration.USER_DEFINED);
        properties.getTemporalProperties().setCustomDateRange(sqlProblem.getAnalysisStartTime(), sqlProblem.getAnalysisStartTime());
        properties.setShowSQLStatistics(false);

        // The hour window comes from the analysis end time; when the helper returns null, no hour
        // range is set.
        int[] hourRange = AnalysisUtils.getTrendDataHourRange(sqlProblem.getAnalysisEndTime());
        if (hourRange != null) {
            properties.getTemporalProperties().setHourRange(hourRange[0], hourRange[1]);
        }

        ChartTitleBuilder.addTitle(properties, false, true, true);
        return chartPropertiesAsList(properties);
    }

    @Override
    public Map<String, Object> getAnalysisDetails() {
        // Maps each formatted period to its wait time in an unordered map; Collectors.toMap throws
        // IllegalStateException if two periods format to the same key.
        return hours.stream().collect(Collectors.toMap(SQLTimePeriod::getFormattedTimePeriod, SQLTimePeriod::getTimePeriodWaitTime));
    }

    public void setNumberOfHoursWithWaitTime(final int numberOfHoursWithWaitTime) {
        this.numberOfHoursWithWaitTime = numberOfHoursWithWaitTime;
    }

    public int getNumberOfHoursWithWaitTime() {
        return this.numberOfHoursWithWaitTime;
    }

    public void addTimePeriod(final SQLTimePeriod sqlTimePeriod) {
        hours.add(sqlTimePeriod);
    }

    public SQLTimePeriod[] getTopHours() {
        return hours.toArray(new SQLTimePeriod[hours.size()]);
    }

    public int getHourCount() {
        return hours.size();
    }

    @Override
    public String getXMLNodeName() {
        return "hourAnalysis";
    }

    @Override
    public String getInnerXML() {
        StringBuilder sb = new StringBuilder();
        // An empty list still yields the hourlyData wrapper carrying the count.
        sb.append("<hourlyData numHoursWithData=\"").append(numberOfHoursWithWaitTime).append("\">\n");
        for (SQLTimePeriod stime : hours) {
            sb.append("<topHour hourNumber=\"").append(stime.getHourNumber());
            sb.append("\" waitTime=\"").append(stime.getTimePeriodWaitTime()).append("\"/>\n");
        }
        sb.append("</hourlyData>\n");
        return sb.toString();
    }
}
