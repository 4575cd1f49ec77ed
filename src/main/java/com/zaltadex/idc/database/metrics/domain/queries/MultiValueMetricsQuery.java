/*
 * Runs a SQL query and maps configured columns of each result row to named metric values. Without
 * a timestamp handler, only the first row is used, stamped with the midpoint of the query's
 * duration. With a handler, the query takes the last collected timestamp as its single parameter.
 * Each row carries its own timestamp, and only rows that are recent enough and newer than that
 * stored value produce results. The newest timestamp used is written back to the context under one
 * fixed key for the next run.
 */
package com.zaltadex.idc.database.metrics.domain.queries;

import com.zaltadex.idc.database.metrics.domain.DatabaseMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.MetricsContext;
import com.zaltadex.idc.database.metrics.domain.MetricsQueryType;
import com.zaltadex.idc.database.metrics.domain.MetricsResult;
import com.zaltadex.iwc.metrics.domain.MetricName;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * A static definition of a set of metrics returning multiple values in a single row at a time based on
 * a SQL query. Individual {@link ColumnMetric}s can then be 'mapped' to column values.
 *
 * <p>
 * If timestamp-handler is used then the timestamp is passed via {@link MetricsContext} using key
 * MetricsQueryTimestampHandler.TIMESTAMP_CONTEXT_MAP_KEY. This class will set the context attribute with the timestamp
 * of the latest metric, that was collected, whenever timestamp-handler is used.
 *
 */
public class MultiValueMetricsQuery extends DatabaseMetricsQuery {

    /**
     * Column mappings in the order they were added. Each row yields at most one result per
     * mapping.
     */
    private List<ColumnMetric> metricsList = new ArrayList<>();
    /**
     * Optional. Its presence switches doExecute to parameterised, per-row timestamped collection.
     */
    private MetricsQueryTimestampHandler timestampHandler;

    @Override
    public MetricsQueryType getQueryType() {
        return MetricsQueryType.MULTI_VALUE;
    }

    /**
     * Statically assigns a name to a given metric to a particular column index of the result-set of the {@link MultiValueMetricsQuery}.
     * <p>
     * The name can be the name of the column itself.
     *
     */
    public static class ColumnMetric {

        private int columnIndex;
        private String name;
        /**
         * Defaults to "IGNITE" unless configured otherwise.
         */
        private String branch = "IGNITE";
        private MetricName metricsName;
        
        public void setColumnIndex(int columnIndex) {
            this.columnIndex = columnIndex;
        }

        public int getColumnIndex() {
            return columnIndex;
        }

        public String getBranch() {
            return branch;
        }

        public void setBranch(String branch) {
            this.branch = branch;
        }

        public String getName() {
            return name;
        }


        public void setName(String name) {
            this.name = name;
        }

        public MetricName getMetricsName() {
        	// Built lazily from the name and branch and then cached, so later changes to name or
        	// branch do not change the returned MetricName.
        	if (metricsName == null) {
        		this.metricsName = new MetricName(this.getName(), this.getBranch());
        	}
			return metricsName;
		}
    }

    @Override
    public String getName() {
        // Computed once from the column metric names and cached. For example, columns "reads" and
        // "writes" give "reads,writes". Null entries are skipped.
        if (name == null) {
            StringBuilder sb = new StringBuilder();
            ColumnMetric cm;
            for (int i = 0; i < getMetrics().size(); ++i) {
                cm = getMetrics().get(i);
                if (cm != null) {
                    sb.append(cm.getName());
                    if (i < getMetrics().size() - 1) {
                        sb.append(',');
                    }
                }
            }
            name = sb.toString();
        }
        return name;
    }

    public void addMetric(ColumnMetric metric) {
        metricsList.add(metric);
    }

    public List<ColumnMetric> getMetrics() {
        return metricsList;
    }

    public MetricsQueryTimestampHandler getTimestampHandler() {
        return timestampHandler;
    }

    public void setTimestampHandler(MetricsQueryTimestampHandler timestampHandler) {
        this.timestampHandler = timestampHandler;
    }

    @Override
    public MetricsResult[] doExecute(MetricsContext context, Date timestamp, String dbName) throws Exception {
        if (!context.isMetricsEnabled(this.getMetricsNames())) {
            return null;
        }
        boolean useTimestampHandler = this.timestampHandler != null;
        Timestamp lastTimestamp = null;
        if (useTimestampHandler) {
            lastTimestamp = (Timestamp) context.getContextProperty(MetricsQueryTimestampHandler.TIMESTAMP_CONTEXT_MAP_KEY);
            // With no timestamp stored in the context yet, the first run only collects rows newer
            // than fifteen seconds ago.
            if (lastTimestamp == null) {

                // no stored timestamp yet: default to fifteen seconds before now
                lastTimestamp = new Timestamp(System.currentTimeMillis() - 15000);
            }
        }
        List<MetricsResult> metricsValues = new ArrayList<>();

        String query = getSql(context);

        DataSource ds;
        if (dbName == null || dbName.isEmpty()) {
            ds = context.getDataSource(this.queryTarget);
        } else {
            ds = context.getDbNameDataSource(queryTarget, dbName);
        }

        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            con = DataSourceUtils.getConnection(ds);
            long first = System.currentTimeMillis();

            if (useTimestampHandler) {
                // The query must have exactly one parameter, which receives the last timestamp as
                // interpreted in the handler's time zone.
                st = con.prepareStatement(query);
                ((PreparedStatement) st).setTimestamp(1, lastTimestamp, timestampHandler.getTimeZoneCalendar());
                rs = ((PreparedStatement) st).executeQuery();
            } else {
                st = con.createStatement();
                rs = st.executeQuery(query);
            }


            // Taken after execution and used as the reference time for the handler's age check on
            // every row.
            long last = System.currentTimeMillis();

            Timestamp lastUsed = null;
            while (rs.next()) {
                // Without a handler, the first row gives all values and the remaining rows are not
                // read.
                if (!useTimestampHandler) {
                    // look no further
                    Timestamp ts = getAverageTimestamp(first, last);
                    addMetricResults(context, metricsValues, rs, ts);
                    break;
                }
                // Null means the row's timestamp is older than the handler's age threshold, so the
                // row is skipped.
                Timestamp ts = timestampHandler.getTimestamp(rs, last);
                if (ts != null) {
                    // Only rows strictly newer than the stored timestamp are used, and lastUsed
                    // tracks the newest of them. For example, with stored 1000 and rows at 1500,
                    // 2000 and 900, the first two are added and lastUsed becomes 2000.
                    if (ts.after(lastTimestamp)) {
                        addMetricResults(context, metricsValues, rs, ts);
                        if (lastUsed != null) {
                            if (ts.after(lastUsed)) {
                                lastUsed = ts;
                            }
                        } else {
                            lastUsed = ts;
                        }
                    } else {
                        // duplicate row so ignore it if u can for accurate metrics values
                        if (context.getLogger().isTraceEnabled()) {
                            context.getLogger().trace("Metric with timestamp :{} ignored to prevent duplicate entries.", ts);
                        }
                    }
                }
            }
            if (context.getLogger().isTraceEnabled()) {
                context.getLogger().trace("Query [{}] for metric [{}] returned: {}", query, getMetricsName(), metricsValues);
            }
            if (useTimestampHandler) {
                // If no row was used, the previous value (possibly the fifteen-second default) is
                // stored again, so the window does not move forward.
                lastTimestamp = lastUsed != null ? lastUsed : lastTimestamp;
                context.setContextProperty(MetricsQueryTimestampHandler.TIMESTAMP_CONTEXT_MAP_KEY, lastTimestamp);
            }
            int size = metricsValues.size();
            // Returns null rather than an empty array when nothing was collected.
            MetricsResult[] results = size > 0 ? metricsValues.toArray(new MetricsResult[size]) : null;
            return results;
        } finally {
            // Resources are released on every exit, including when the query throws.
            context.cleanupDatabaseResources(ds, con, st, rs);
        }
    }

    private void addMetricResults(MetricsContext context, List<MetricsResult> values, ResultSet rs, Timestamp ts)
            throws SQLException {
        for (ColumnMetric metric : metricsList) {
        	if (context.isMetricsEnabled(metric.getMetricsName())) {
	            // getLong returns 0 for a SQL NULL, so a null column becomes a value of 0 before
	            // validation.
	            Long value = rs.getLong(metric.getColumnIndex());
	            if (isValidValue(context, metric.getMetricsName(), value)) {
	            	values.add(new MetricsResult(this.getQueryID(), metric.getMetricsName(), ts, value));
	            }
        	}
        }
    }


    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
