/*
 * Reports, for each non-system MySQL or MariaDB schema, what percentage of its table space is
 * free. runAlert builds a private DAO on the monitored database's data source. The DAO runs one
 * aggregate query over information_schema.tables and maps each row into an immutable info holder.
 * Each holder then becomes one numeric result, keyed by schema name, with the holder's text as its
 * message. Results arrive ordered from the most free space to the least.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

/**
 * 
 * Runs an alert to determine how much free space is available in various 
 * MySQL schemas.
 * 
 */

public class MySQLSchemaFreeSpaceAlert extends AbstractAlertTask {
    /**
     * The inner query sums data_length+index_length and data_free per schema, over base tables
     * only, and skips the mysql, information_schema and performance_schema schemas. The outer
     * query rounds total_data_free/total_length*100 to a whole percent: a total_length of 2048000
     * and total_data_free of 512000 give 25. The table_count > 0 filter drops schemas with no base
     * tables.
     */
    private static final String MYSQL_SCHEMA_FREESPACE_SQL =
        "select table_schema, total_length, total_data_free, round(total_data_free/total_length*100.0,0) percent_schema_freespace from ( select table_schema, sum(data_length+index_length) total_length, sum(data_free) total_data_free, count(table_name) table_count from information_schema.tables where table_type = 'BASE TABLE' and table_schema not in ('mysql','information_schema','performance_schema') group by table_schema ) t where t.table_count > 0 order by percent_schema_freespace desc ";

    /**
     * Handed out through getNoResultsReturnedMessage and never reassigned in this class.
     */
    private String noResultsReturnedMessage = "No tables found";

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.NUMBER;
    }

    @Override
    public boolean containsMultipleResults() {
        // True because runAlert adds one keyed result per schema row.
        return true;
    }

    @Override
    public boolean supportsDatabaseType(DatabaseType type) {
        return type == DatabaseType.MYSQL || type == DatabaseType.MARIADB;
    }

    @Override
    public String getNoResultsReturnedMessage() {
        return noResultsReturnedMessage;
    }

    @Override
    protected void runAlert() throws Exception {
        SchemaFreespaceDao dao = new SchemaFreespaceDao();
        List<SchemaFreespaceInfo> schemaFreespaceInfoList = dao.getSchemaFreespaceInfo();
        for (final SchemaFreespaceInfo info : schemaFreespaceInfoList) {
            // The schema name is the result key. The value carries the rounded percentage and uses
            // the holder's toString text as its message.
            addResultValue(info.getTableSchema(), new NumericAlertResultValue(info.getPercentFreespace(), info.toString(), 2));
        }
    }

    /**
     * Declared as an inner, non-static class so its constructor can call the enclosing task's
     * getDatabaseDataSource.
     */
    private class SchemaFreespaceDao extends AlertTaskDao {
        private SchemaFreespaceDao() {
            super(getDatabaseDataSource());
        }

        private List<SchemaFreespaceInfo> getSchemaFreespaceInfo() {
                List<SchemaFreespaceInfo> scheduledJobs = getJdbcTemplate().query(MYSQL_SCHEMA_FREESPACE_SQL,
                    new RowMapper<SchemaFreespaceInfo>() {
                        public SchemaFreespaceInfo mapRow(ResultSet resultSet, int i) throws SQLException {
                            // Columns are read by position, so the select list order must stay
                            // schema, total length, free length, percentage. A NULL percentage
                            // reads back as 0.0 through getDouble.
                            return new SchemaFreespaceInfo(resultSet.getString(1), resultSet.getLong(2), resultSet.getLong(3),
                                resultSet.getDouble(4));
                        }
                    }
                );
                return scheduledJobs;
            }
        }

    private class SchemaFreespaceInfo {
        private final String tableSchema;
        private final long totalLength;
        private final long dataFree;
        private final double percentFreespace;

        public SchemaFreespaceInfo(String tableSchema, long totalLength, long dataFree, double percentFreespace) {
            this.tableSchema = tableSchema;
            this.totalLength = totalLength;
            this.dataFree = dataFree;
            this.percentFreespace = percentFreespace;
        }

        public String getTableSchema() {
            return tableSchema;
        }

        public double getPercentFreespace() {
            return percentFreespace;
        }

        @Override
        public String toString() {
            // Byte counts are divided by 1024 with integer division and so truncate: 1500 bytes
            // prints as 1 KB, and anything under 1024 prints as 0 KB.
            return "Schema: '" + tableSchema + "'; Total length: " + (totalLength / 1024) + " KB; Data free: " +
                    (dataFree / 1024) + " KB; Free space: " + percentFreespace + "%";
        }
    }
}
