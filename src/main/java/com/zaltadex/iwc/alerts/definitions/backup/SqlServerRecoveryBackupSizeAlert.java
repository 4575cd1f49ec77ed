package com.zaltadex.iwc.alerts.definitions.backup;

import com.zaltadex.idc.database.util.sqlquery.SqlQuery;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.intellij.lang.annotations.Language;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * This alert calculates the total size of all the backups required to recover a dataset to the last backup.
 * The algorithm accounts for full, differential and log backups.
 */
public class SqlServerRecoveryBackupSizeAlert extends AbstractSqlServerBackupAlertTask {
    /**
     * Log backups after the newest full or differential start, plus the newest differential after
     * the last full, plus the newest full, are summed per database. Bytes are divided by 1024
     * twice to give MB.
     */
    @Language("SQL")
    private static final String BACKUP_ASSETS_SUM = "SELECT database_name, SUM(size)/1024/1024 AS backup_size FROM"
            + " (" +
            // Sum all log backups that finished after the start of the last full or differential backup
            " SELECT database_name, SUM(bs.backup_size) AS size FROM msdb.dbo.backupset bs WITH (NOLOCK) WHERE "
            + "(bs.type = 'L' AND bs.backup_finish_date > (SELECT MAX(backup_start_date) "
            + "\t\t\t\t\t\t\t\tFROM msdb.dbo.backupset WITH (NOLOCK) WHERE (type = 'I' OR type = 'D') AND database_name "
            + "= bs.database_name)) ${dbList} "
            + " GROUP BY database_name UNION"
            +
            // Get the last differential backup that finished after the finish date of the last full backup
            " SELECT database_name, size FROM ("
            + "    SELECT backup_finish_date, bs.backup_size AS size, database_name, "
            + "\t\t\t  ROW_NUMBER() OVER (PARTITION BY database_name ORDER BY backup_finish_date DESC) AS daterank"
            + "    FROM msdb.dbo.backupset bs WITH (NOLOCK)"
            + "    WHERE (bs.type = 'I' AND bs.backup_finish_date > (SELECT MAX(backup_finish_date) "
            + "\t\t\t\t\t\t\t\tFROM msdb.dbo.backupset WITH (NOLOCK) WHERE type = 'D' AND database_name = bs.database_name)) ${dbList} "
            + " ) differentialBackups WHERE daterank = 1"
            + " UNION"
            +
            // Use the size of the full backup as a last resort
            " SELECT database_name, size FROM ("
            + "     SELECT bs.backup_size AS size, database_name, ROW_NUMBER() OVER (PARTITION BY database_name ORDER BY backup_finish_date DESC) AS daterank"
            + "     FROM msdb.dbo.backupset bs WITH (NOLOCK)"
            + "     WHERE (bs.type = 'D') ${dbList} "
            + " ) fullBackups WHERE daterank = 1"
            + " ) AS allBackupsAggregated"
            + " INNER JOIN sys.databases dbs ON dbs.name = database_name"
            + " WHERE dbs.state <> 6 AND dbs.state <> 10"
            + " GROUP BY database_name";

    @Override
    protected void runAlert() throws Exception {
        SqlQuery sql = buildQuery();
        getAlertDao(getDatabaseDataSource()).getJdbcTemplate().query(sql.getQuery(), sql.getParameters(), (RowCallbackHandler)
                rs -> addResultValue(rs.getString("database_name"),
                        new NumericAlertResultValue(rs.getDouble("backup_size"), 1)));
    }

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.NUMBER;
    }

    private SqlQuery buildQuery() {
        List<String> dbList = getDatabases();

        String dbSubsetQuery = getDbListSubsetQuery();
        String dbSubsetClause = StringUtils.isNotBlank(dbSubsetQuery) ? "AND bs.database_name " + dbSubsetQuery : "";

        // ${dbList} appears in all three parts, so every name is bound three times in order.
        String sql = StrSubstitutor.replace(BACKUP_ASSETS_SUM, Map.of("dbList", dbSubsetClause));

        // the database list placeholder occurs thrice in the query - three different sub-queries
        List<String> params = new ArrayList<>(dbList.size() * 3);
        for (int i = 0; i < 3; i++) {
            params.addAll(dbList);
        }
        return new SqlQuery(sql, params.toArray());
    }
}
