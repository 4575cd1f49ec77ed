package com.zaltadex.idc.database.metrics.domain.queries;

import com.zaltadex.idc.database.metrics.domain.MetricsContext;
import com.zaltadex.idc.database.metrics.domain.MetricsQueryType;
import com.zaltadex.idc.database.metrics.domain.MetricsResult;
import com.zaltadex.idc.repo.datasource.RepositoryDataSource;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

import javax.sql.DataSource;

import oracle.sql.DATE;

import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Dynamic single value query used to determine wait times in the system. The query is bound to a timestamp that lies
 * one query frequency in the past.
 */
public class WaitTimeMetricsQuery extends DynamicSingleValueMetricsQuery {

    @Override
    public MetricsQueryType getQueryType() {
        return MetricsQueryType.WAIT_TIME;
    }

    @Override
    public MetricsResult[] doExecute(MetricsContext context, Date intervalDate, String dbName) throws Exception {
        // shift measurement timestamp back by the query frequency, so that we don't capture metrics that are outside
        // the time frame
        Timestamp measurementTimestamp = new Timestamp(new Date().getTime() - getFrequency() * 1000L);

        // The timestamp is taken before this check, so a disabled metric still returns null
        // without touching the database.
        if (!context.isMetricsEnabled(getMetricsName())) {
            return null;
        }

        MetricsResult metricsResult = null;
        String sql = getSql(context);

        // get the data source and database information
        Connection conn = null;
        PreparedStatement sqlStatement = null;
        ResultSet results = null;

        DataSource dataSource = null;
        if ((dbName != null) && (!dbName.isEmpty())) {
            dataSource = context.getDbNameDataSource(queryTarget, dbName);
        } else {
            dataSource = context.getDataSource(queryTarget);
        }
        // The cast assumes every data source from the context is a RepositoryDataSource; any other
        // type throws ClassCastException here, outside the try block.
        DatabaseType databaseType = ((RepositoryDataSource) dataSource).getDatabaseType();

        try {
            conn = DataSourceUtils.getConnection(dataSource);

            sqlStatement = conn.prepareStatement(sql);
            sqlStatement.setQueryTimeout(getQueryTimeout());
            if (DatabaseType.ORACLE == databaseType) {
                // on oracle the timestamp is bound as the oracle specific DATE type
                sqlStatement.setObject(1, new DATE(measurementTimestamp));
            } else {
                sqlStatement.setTimestamp(1, measurementTimestamp);
            }

            // The result timestamp is the midpoint of the query's start and finish times, not the
            // bound measurement timestamp.
            long startTaskTime = System.currentTimeMillis();

            // execute the query
            results = sqlStatement.executeQuery();

            long finishTaskTime = System.currentTimeMillis();

            // bind and log the results
            if (results.next()) {
                Long value = results.getLong(1);
                // Only the first row's first column is read; a value rejected by isValidValue
                // gives the same null return as an empty result.
                if (isValidValue(context, getMetricsName(), value)) {
                    metricsResult = new MetricsResult(getQueryID(), getMetricsName(),
                            getAverageTimestamp(startTaskTime, finishTaskTime), value);
                }
            }

            if (context.getLogger().isTraceEnabled()) {
                context.getLogger().trace("Query [{}] for metric [{}] returned: {}", sql, getMetricsName(),
                        metricsResult);
            }
        } finally {
            // Runs even when prepare or execute throws, so the connection obtained through
            // DataSourceUtils is always handed back.
            context.cleanupDatabaseResources(dataSource, conn, sqlStatement, results);
        }

        if (metricsResult != null) {
            return new MetricsResult[]{metricsResult};
        } else {
            return null;
        }
    }

}
