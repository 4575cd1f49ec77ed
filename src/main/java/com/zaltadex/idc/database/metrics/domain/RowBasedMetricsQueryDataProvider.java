package com.zaltadex.idc.database.metrics.domain;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * This Metrics Query Data Provider will execute a SQL Query that contains the appropriate Metrics data in each row.
 * Each row of the ResultSet holds the metric name in its first column and the metric value in its second column.
 * <p/>
 *
 * This provider supports multiple SQL queries. When the current query fails or returns no rows, the other queries are
 * tried and the index of the first one returning rows is remembered in the {@link MetricsContext}.
 */
public class RowBasedMetricsQueryDataProvider implements MetricsQueryDataProvider {

    /**
     * RBMQ_IDX is the IDX used as a 'key' in the {@link MetricsContext}.
     */
    private static final String ROW_BASED_METRIC_QUERY_IDX = "RBMQ_IDX";

    /**
     * List of SQL txt Queries for this Row Based Metrics Query Data Provider,
     */
    private List<String> sqlList = new ArrayList<>();

    /**
     * Runs the remembered query first; if it fails or returns no rows, the other queries are tried
     * in list order and the first with rows becomes the remembered one.
     */
    @Override
    public Map<String, String> executeQuery(MetricsContext metricsContext, int queryTimeout) throws Exception {

        DataSource dataSource = metricsContext.getDataSource(MetricsQueryTarget.MONITORED_DATABASE);

        Connection secondaryConnection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        Exception thrownException = null;
        boolean isThrowException = false;
        Map<String, String> resultSetMap = new HashMap<String, String>();

        try {
            secondaryConnection = DataSourceUtils.getConnection(dataSource);
            statement = secondaryConnection.createStatement();
            statement.setQueryTimeout(queryTimeout);

            // Also stores index 0 in the context on the first call, so a fallback search only
            // records an index when a different query succeeds.
            String sql1 = getSql(metricsContext);
            try {
                resultSet = statement.executeQuery(sql1);
            } catch (Exception e1) {
                isThrowException = true;
                thrownException = e1;
            }

            // resultSet is only null here when the first query threw, and in that case the
            // isThrowException check short-circuits before isBeforeFirst is called.
            if (isThrowException || !resultSet.isBeforeFirst()) {
                for (int i = 0; i < sqlList.size(); i++) {
                    String sql = sqlList.get(i);
                    // Matching is by text, so a duplicate of the current SQL later in the list is
                    // skipped as well.
                    if (!sql.equals(sql1)) {
                        try {
                            resultSet = statement.executeQuery(sql);
                            if (resultSet.isBeforeFirst()) {
                                metricsContext.setContextProperty(ROW_BASED_METRIC_QUERY_IDX, i);
                                isThrowException = false;
                                break;
                            }
                        } catch (Exception e2) {
                            // Only the first failure is kept; a later success clears the flag so
                            // nothing is rethrown.
                            if (!isThrowException) {
                                isThrowException = true;
                                thrownException = e2;
                            }
                        }
                    }
                }
            }

            // If every query returned no rows, this holds the last empty result and the map comes
            // back empty. A duplicate metric name keeps the value of the later row.
            if (resultSet != null) {
                while (resultSet.next()) {
                    resultSetMap.put(resultSet.getString(1), resultSet.getString(2));
                }
            }

        } finally {
            // Resources are released before any stored exception is rethrown, so a failed query
            // never leaks the connection.
            metricsContext.cleanupDatabaseResources(dataSource, secondaryConnection, statement, resultSet);
            if (isThrowException) {
                throw thrownException;
            }
        }

        return resultSetMap;
    }



    @Override
    public String getSql(MetricsContext metricsContext) {
        if (this.sqlList.isEmpty()) {
            throw new IllegalStateException("No Sql text has been added to the Merics Data Provider");
        }
        // The index is held per context, so different contexts can settle on different queries
        // from the same list.
        final Integer idx = (Integer) metricsContext.getContextProperty(ROW_BASED_METRIC_QUERY_IDX);
        if (idx == null) {
            metricsContext.setContextProperty(ROW_BASED_METRIC_QUERY_IDX, 0);
            return this.sqlList.get(0);
        }
        return this.sqlList.get(idx);
    }

    @Override
    public void addSQL(String sql) {
        sql = processSql(sql);
        sqlList.add(sql);
    }

    /**
     * Trims the SQL, drops a trailing semicolon and collapses all whitespace into single spaces.
     */
    private String processSql(String sql) {
        if (sql != null) {
            sql = sql.trim();
            if (sql.endsWith(";")) {
                sql = sql.substring(0, sql.length() - 1);
            }
            // For example "SELECT a\n\tFROM t;" becomes "SELECT a FROM t". A null SQL is added to
            // the list unchanged.
            sql = sql.replaceAll("\\r", " ").replaceAll("\\n", " ").replaceAll("\\t", " ").replaceAll("\\s+", " ");
        }
        return sql;
    }

}
