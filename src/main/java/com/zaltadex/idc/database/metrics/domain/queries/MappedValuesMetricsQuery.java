package com.zaltadex.idc.database.metrics.domain.queries;

import com.zaltadex.idc.database.metrics.domain.DatabaseMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.MetricsContext;
import com.zaltadex.idc.database.metrics.domain.MetricsQueryType;
import com.zaltadex.idc.database.metrics.domain.MetricsResult;
import com.zaltadex.idc.jdbc.DatabaseUtils;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.iwc.metrics.domain.MetricName;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.util.Assert;

/**
 * This class directly maps the values returned from a database query to {@link MetricsResult} values. The metrics query is static
 * and must return pairs of values. Each pair is then mapped to a {@link MetricName} and {@link MetricsResult} value.
 *
 * <p>
 * The first value returned should be a String for the metric name and the second should be whatever value is expected of the metric.
 *
 */
public class MappedValuesMetricsQuery extends DatabaseMetricsQuery {

    @Override
    public MetricsQueryType getQueryType() {
        return MetricsQueryType.MAPPED_VALUES;
    }

    @Override
    public MetricsResult[] doExecute(MetricsContext context, Date timestamp, String dbName) throws Exception {
        if (!context.isMetricsEnabled(this.getMetricsNames())) {
            return null;
        }
        List<MetricsResult> metricsValues = new ArrayList<>();

        String query = getSql(context);

        DataSource ds = null;
        if (dbName == null || dbName.isEmpty()) {
            ds = context.getDataSource(this.queryTarget);
        }
        else {
            ds = context.getDbNameDataSource(queryTarget, dbName);
        }
        logger.trace("databasename {} datasource {} ", dbName, ds );

        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            con = ds.getConnection();
            logger.trace("connection {} ", con );
            st = con.createStatement();
            st.setQueryTimeout(this.getQueryTimeout());


            long first = System.currentTimeMillis();
            if (! JdbcConnectionUtils.isMonDbUsingMicrosoftDriver(context.getMonitoredDatabaseProperties().getJdbcDriverClassName())) {
                rs = st.executeQuery(query);
            }
            else {
                rs = DatabaseUtils.executStatement(query, st);
            }
            Timestamp ts = getAverageTimestamp(first, System.currentTimeMillis());

            ResultSetMetaData md = rs.getMetaData();
            // Move cursor to prepare for single value return. Fail if count is not 1.
            if (rs.next()) {
                int metricsCount = md.getColumnCount();
                // Columns must come in name/value pairs, so an odd column count fails the
                // assertion.
                Assert.state(metricsCount % 2 == 0, "Metric query [" + query + "] must have even column count!");
                // column pairs: metric name at i, value at i + 1
                for (int i = 1; i < metricsCount; i += 2) {
                    String metricName = rs.getString(i);
                    MetricName mn = new MetricName(metricName, getBranch());
                    if (context.isMetricsEnabled(mn)) {	
                        // Each value is read as a long; disabled or invalid metrics are skipped
                        // without failing the others.
                        Long val = context.getBigLong(rs, i + 1, true);
                        if (isValidValue(context, mn, val)) {
                            metricsValues.add(new MetricsResult(this.getQueryID(), mn, ts, val));
                        }
                    }
                }
            }
            if (context.getLogger().isTraceEnabled()) {
                context.getLogger().trace("Metric query [{}] returned: {}", query, metricsValues);
            }
            int size = metricsValues.size();
            // Checked after mapping, so a second row throws instead of returning the first row's
            // values.
            Assert.state(!rs.next(), "Metric query [" + query + "] must return exactly 1 row.");
            return metricsValues.toArray(new MetricsResult[size]);
        } finally {
            // The connection is obtained from the data source directly and released only if it was
            // opened.
            if (con != null) {
                context.cleanupDatabaseResources(ds, con, st, rs);
            }
        }
    }



    /**
     * Convenience overload that always uses the default data source for the query target.
     */
    public MetricsResult[] doExecute(MetricsContext context, Date timestamp) throws Exception {
        return doExecute(context, timestamp, null);
    }

}
