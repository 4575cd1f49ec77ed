/*
 * Wraps one saved report for display: it holds the report's id, name, description, chart type,
 * repository and monitored database. The ReportRow constructor fills every field from a stored
 * row, while the id-only constructor leaves name, description and chart type null. Getters hand
 * names back in forms ready for regex replacement strings or tooltips, and permission checks go to
 * the associated database.
 */
package com.zaltadex.iwc.reports;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.reports.dao.ReportRow;
import com.zaltadex.iwc.repository.Repository;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;

public class SavedReport {

    private String            id;
    private String            name;
    private String            description;
    private MonitoredDatabase database;
    private TrendChart        chartType;
    private Repository        repository;

    public SavedReport(Repository repository, MonitoredDatabase database, String id) {
        this.repository = repository;
        this.database = database;
        this.id = id;
    }

    public SavedReport(Repository repository, MonitoredDatabase database, ReportRow reportRow) {
        this.repository = repository;
        this.database = database;
        this.id = reportRow.getId();
        this.name = reportRow.getName();
        this.description = reportRow.getDescription();
        // The stored integer chart type id is turned into a TrendChart value here, so this field
        // matches what the row held when it was loaded.
        this.chartType = TrendChart.fromInt(reportRow.getChartTypeId());
    }

    public String getReportId() {
        return id;
    }

    public String getReportName() {
        // quoteReplacement escapes backslashes and dollar signs, so the name can be used as a
        // Matcher replacement string without being read as group references.
        return Matcher.quoteReplacement(name);
    }

    public String getEscapedReportName() {
        // The name is stored URL-encoded, so decode it and escape it for display.
        return StringUtils.escapeTooltipValue(URLDecoder.decode(name, StandardCharsets.UTF_8));
    }

    public String getReportDescription() {
        return description;
    }

    public Repository getRepository() {
        return repository;
    }

    public MonitoredDatabase getDatabase() {
        return database;
    }

    public String getDatabaseName() {
        // The database name is escaped the same way as the report name; with no database the
        // result is null rather than an empty string.
        return (database != null ? Matcher.quoteReplacement(database.getName()) : null);
    }

    public TrendChart getChartType() {
        return chartType;
    }

    /**
     * Returns true if the current user can manage reports on this database,
     * or if no database is associated with the report.
     */
    public boolean getUserCanManageReport() {
        return (database != null ? database.getUserCanManageReporting() : true);
    }
}
