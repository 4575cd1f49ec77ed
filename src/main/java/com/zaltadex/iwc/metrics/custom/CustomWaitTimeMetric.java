/*
 * Describes a custom metric that measures time spent on one named wait event, with fixed defaults
 * for category, data unit, query type, timing and summary. Each constructor runs init to set those
 * defaults, and many setters are overridden to ignore calls, so the defaults stay in place. The
 * SQL is built from the wait event name rather than set directly. getType returns WAIT_TIME, which
 * is what makes the XML writer store the wait event name.
 */
package com.zaltadex.iwc.metrics.custom;

import com.zaltadex.idc.database.metrics.domain.DatabaseMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.MetricsQueryTarget;
import com.zaltadex.iwc.data.units.TimeUnit;
import com.zaltadex.iwc.database.metrics.DatabaseMetric;
import com.zaltadex.iwc.metrics.domain.MetricSummaryType;

import java.text.MessageFormat;
import java.util.Locale;

public class CustomWaitTimeMetric extends CustomMetric
{
    /**
     * MessageFormat turns each doubled single quote into one literal quote, so {0} lands inside a
     * SQL string literal; the ? is left as a placeholder.
     */
    private static final String SQL_TEMPLATE = "SELECT sum(SW.QP)/100.0 " +
                                               "FROM CONSW_#DBID# SW, CONEV_#DBID# EV where SW.KEEQ=EV.ID and " +
                                               "lower(EV.NAME)=''{0}'' and SW.D > ?";
    private String waitEventName;

    protected CustomWaitTimeMetric()
    {
        super();
        init();
    }

    protected CustomWaitTimeMetric(String name, Integer objectId)
    {
        super(name, objectId);
        init();
    }

    protected CustomWaitTimeMetric(DatabaseMetric metric, DatabaseMetricsQuery metricsQuery)
    {
        super(metric, metricsQuery);
        init();
        // Runs after init, so the name taken from the bundle's WAIT_NAME entry is added on top of
        // the defaults.
        setWaitEventName((String)(metric.getCustomMetricDataBundle().getData("WAIT_NAME")));
    }

    /**
     * Calls go through super because this class's own overrides of several of these setters do
     * nothing.
     */
    private void init()
    {
        super.setCategory("Waits");
        super.setDataUnit(TimeUnit.SECONDS);
        super.setScaleDataForDisplay(true);
        super.setPercent(false);
        super.setSummaryType(MetricSummaryType.SUM);
        super.setQueryType(CustomMetricQueryType.WAIT_TIME);
        super.setQueryTarget(MetricsQueryTarget.REPOSITORY);
        super.setQueryFrequency(300);
        super.setQueryTimeout(30);
        super.setStartDelay(300);
        super.setHeartbeat(550);
        super.setThresholdSettingAllowed(false);
    }

    public CustomMetricType getType()
    {
        return CustomMetricType.WAIT_TIME;
    }

    public String getWaitEventName()
    {
        return waitEventName;
    }

    public void setWaitEventName(String waitEventName)
    {
        // Trims surrounding spaces; null stays null, and getSql then throws.
        this.waitEventName = waitEventName != null ? waitEventName.trim() : null;
    }

    /**
     * For example, a name stored as "Log Sync" is lowercased to give lower(EV.NAME)='log sync' in
     * the query.
     */
    public String getSql()
    {
        if(waitEventName == null)
            throw new IllegalStateException("Wait name not set");
        // quotes are doubled so the name stays inside the SQL string literal
        return MessageFormat.format(SQL_TEMPLATE, waitEventName.toLowerCase(Locale.US).replace("'", "''"));
    }

    public void setSql(String sql)
    {
        // empty
    }

    public void setSummaryType(MetricSummaryType summaryType)
    {
        // empty
    }

    public void setQueryType(CustomMetricQueryType queryType)
    {
        // empty
    }

    public void setQueryTarget(MetricsQueryTarget queryTarget)
    {
        // empty
    }

    public void setHeartbeat(long heartbeat)
    {
        // empty
    }

    public void setScaleDataForDisplay(boolean scaleDataForDisplay)
    {
        // empty
    }

    public String getUnits()
    {
        // Units are derived from the data unit fixed in init, lowercased, which is why setUnits
        // has nothing to change.
        return getDataUnit().getUnitLabel().toLowerCase(Locale.US);
    }

    public void setUnits(String units)
    {
        // empty
    }

    public void setPercent(boolean percent)
    {
        // empty
    }

    public void setThresholdSettingAllowed(boolean thresholdSettingAllowed)
    {
        // empty
    }
}
