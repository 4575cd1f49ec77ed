/*
 * Reports, for each database, how long its most recent backup of the selected types took, from
 * start to finish. buildQuery reads the alert parameters and base-class database filters to build
 * SQL and bind values. runAlert runs that query and turns each row into a numeric result keyed by
 * database name. The two methods each read TIME_UNITS separately, so their defaults must match.
 */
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
 * Alerts on how long a given backup job took to complete (from start to finish).
 */
public class SqlServerBackupTimeAllottedAlert extends AbstractSqlServerBackupAlertTask {
    /**
     * The correlated subquery finds the latest finish date among the selected types for the same
     * database. If two selected types share that exact finish date, a database returns more than
     * one row.
     */
    @Language("SQL")
    private static final String BACKUP_TIME = "SELECT bs.database_name AS database_name, bs.type AS backup_type,"
            + "   DateDiff(${timeUnit}, bs.backup_start_date, bs.backup_finish_date) AS backup_time_diff,"
            + "   bs.recovery_model AS backup_recovery_model"
            + " FROM msdb.dbo.backupset bs WITH (NOLOCK) INNER JOIN sys.databases dbs ON dbs.name = database_name"
            + " WHERE dbs.state <> 6 AND dbs.state <> 10 AND bs.backup_finish_date = "
            + "(SELECT MAX(backup_finish_date) FROM msdb.dbo.backupset WITH (NOLOCK)"
            + "     WHERE type IN (${bkTypePlaceholder}) AND database_name = bs.database_name)"
            + "     AND bs.type IN (${bkTypePlaceholder}) ${dbList}"
            + " GROUP BY bs.database_name, bs.type, bs.backup_start_date, bs.backup_finish_date, bs.recovery_model";

    @Override
    protected void runAlert() throws Exception {

        Map<String, String> params = getAlertParameterMap();
        // Defaults to SECONDS, not DAYS as in the frequency alert. This must match the default in
        // buildQuery, or the message would name a different unit than the query used.
        BackupTimeUnit timeUnit = BackupTimeUnit.fromString(
                params.get("TIME_UNITS")).orElse(BackupTimeUnit.SECONDS);

        SqlQuery sql = buildQuery();

        getAlertDao(getDatabaseDataSource()).getJdbcTemplate().query(sql.getQuery(), sql.getParameters(), (RowCallbackHandler)
                rs -> {
                    BackupType bkType = BackupType.fromCode(rs.getString("backup_type").charAt(0))
                            .orElse(BackupType.UNKNOWN);
                    // DateDiff yields a whole count in the chosen unit. Math.round below only
                    // formats it, so 125 prints as "125 second(s)".
                    double time = rs.getDouble("backup_time_diff");

                    String alertMsg = "The time of the last " + bkType.getDescription() + " backup with "
                            + rs.getString("backup_recovery_model") + " recovery model is "
                            + Math.round(time) + " " + timeUnit + "(s).";
                    addResultValue(rs.getString("database_name"), new NumericAlertResultValue(time, alertMsg, 0));
                });
    }

    private SqlQuery buildQuery() {
        Map<String, String> params = getAlertParameterMap();
        BackupTimeUnit timeUnit = BackupTimeUnit.fromString(params.get("TIME_UNITS")).orElse(BackupTimeUnit.SECONDS);
        List<String> bkTypes = getBackupTypes(params.get("BACKUP_TYPE"));

        String dbSubsetQuery = getDbListSubsetQuery();
        List<String> dbList = getDatabases();
        String dbSubsetClause = StringUtils.isNotBlank(dbSubsetQuery) ? "AND bs.database_name " + dbSubsetQuery : "";

        // The same placeholder list fills both type IN clauses, so codes "DL" give "?, ?" in each.
        String sql = StrSubstitutor.replace(BACKUP_TIME, Map.of(
                "timeUnit", timeUnit.toString(),
                "bkTypePlaceholder", StringUtils.repeat("?", ", ", bkTypes.size()),
                "dbList", dbSubsetClause));

        // the backup types placeholder occurs twice in the query - once in the subquery and once in the outer query
        List<String> params2 = new ArrayList<>(bkTypes.size() * 2 + dbList.size());
        // Bind order follows the text order: subquery types, outer types, then database names. For
        // "DL" with databases a and b, the values are D, L, D, L, a, b.
        for (int i = 0; i < 2; i++) {
            params2.addAll(bkTypes);
        }
        params2.addAll(dbList);
        return new SqlQuery(sql, params2.toArray());
    }

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.NUMBER;
    }
}
