/*
 * Draws a single-metric chart for a report, and only the title differs from its parent. If the
 * report has a custom title with text, that title is added as one line. Otherwise the title is
 * built from the report by ChartTitleBuilder. The two-argument constructor passes null for both
 * the events and the baseline data.
 */
package com.zaltadex.iwc.charts.data.metrics;

import com.zaltadex.iwc.charts.ChartTitleBuilder;
import com.zaltadex.iwc.charts.metrics.MetricReportChartProperties;
import com.zaltadex.iwc.events.Event;
import com.zaltadex.iwc.events.EventCollection;
import com.zaltadex.iwc.metrics.domain.MetricBaselineDataSet;
import com.zaltadex.iwc.metrics.domain.MetricDataResult;
import com.zaltadex.iwc.reports.MetricReport;

import org.springframework.util.StringUtils;

public class MetricReportChartData extends SingleMetricChartData {
        
    public MetricReportChartData(MetricReportChartProperties chartProperties, MetricDataResult metricData) {
        this(chartProperties, metricData, null, null);
    }
    
    public MetricReportChartData(MetricReportChartProperties chartProperties, MetricDataResult metricData, EventCollection<? extends Event> events, MetricBaselineDataSet baselineDataSet) {
        super(chartProperties, metricData, events, baselineDataSet);
    }


    @Override
    protected void configureTitle(MetricDataResult metricData) {
        MetricReport report = ((MetricReportChartProperties)getMetricChartProperties()).getReport();
        // Spring's hasText is false for null, empty or whitespace-only strings, so such custom
        // titles fall through to the generated title.
        if (StringUtils.hasText(report.getCustomTitle())) {
            getChartAttributes().getChartTitle().addLine(report.getCustomTitle());
        }
        else {
            ChartTitleBuilder.addTitle(report);
        }
    }
    
    
}
