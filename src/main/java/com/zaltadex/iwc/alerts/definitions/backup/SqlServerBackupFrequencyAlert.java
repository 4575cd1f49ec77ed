/*
 * Finds, for each database, how long ago its most recent backup of the selected types finished and
 * flags it when that age exceeds a threshold. The alert parameters supply the time unit, threshold
 * and backup type codes, and the base class supplies the optional database-name SQL fragment and
 * the names to bind. These are spliced into LAST_BACKUP. Each returned row becomes one boolean
 * result keyed by database name.
 */
package com.zaltadex.iwc.alerts.definitions.backup;

import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.intellij.lang.annotations.Language;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * MSSQL Backup Frequency alert.
 */
public class SqlServerBackupFrequencyAlert extends AbstractSqlServerBackupAlertTask {
    /**
     * Groups by database and type, then ROW_NUMBER keeps only the type with the newest backup per
     * database. For example, if a full backup finished three days ago and a log backup one day
     * ago, only the log row is checked.
     */
    @Language("SQL")
    private static final String LAST_BACKUP = "WITH backups AS("
            + "\tSELECT bs.database_name AS database_name, bs.type AS backup_type,"
            + "    CASE WHEN DateDiff(${timeUnit}, MAX(bs.backup_finish_date), GetDate()) > ${maxBackupTime} THEN 1 "
            + "ELSE 0 END AS max_backup_time_exceeds,"
            + "\t   MAX(bs.backup_finish_date) AS last_successful_backup,"
            + "    DateDiff(${timeUnit}, MAX(bs.backup_finish_date), GetDate()) AS last_successful_backup_diff, "
            + "    ROW_NUMBER() OVER (PARTITION BY bs.database_name ORDER BY MAX(bs.backup_finish_date) DESC) AS "
            + "row_num"
            + "  FROM msdb.dbo.backupset bs WITH (NOLOCK)"
            + "  WHERE bs.type IN (${bkTypePlaceholder}) ${dbList} "
            + "GROUP BY bs.database_name, bs.type"
            + ")"
            + "SELECT * FROM backups INNER JOIN sys.databases dbs ON dbs.name = backups.database_name WHERE row_num = 1"
            + " AND dbs.state <> 6 AND dbs.state <> 10 ORDER BY last_successful_backup DESC";

    @Override
    protected void runAlert() throws Exception {
        Map<String, String> params = getAlertParameterMap();
        // A missing or unrecognized TIME_UNITS falls back to DAYS, and the unit name ("day") is
        // placed directly into DateDiff.
        BackupTimeUnit timeUnit = BackupTimeUnit.fromString(params.get(
                "TIME_UNITS")).orElse(BackupTimeUnit.DAYS);
        // A missing or non-numeric MAX_BACKUP_TIME throws NumberFormatException and stops the
        // alert before any query runs.
        int maxBackupTime = Integer.parseInt(params.get("MAX_BACKUP_TIME"));
        // Each character is a type code and unknown characters are dropped, so "DLX" becomes ["D",
        // "L"].
        List<String> bkTypes = getBackupTypes(params.get("BACKUP_TYPE"));
        List<String> dbList = getDatabases();

        String dbSubsetQuery = getDbListSubsetQuery();
        // The column prefix is added only when the fragment is non-blank, so the ALL option
        // filters on backup type alone.
        String dbSubsetClause = StringUtils.isNotBlank(dbSubsetQuery) ? "AND bs.database_name " + dbSubsetQuery : "";

        // Two type codes produce "?, ?". The threshold is written back from the parsed int, so
        // only digits reach the SQL text.
        String sql = StrSubstitutor.replace(LAST_BACKUP, Map.of(
                "timeUnit", timeUnit.toString(),
                "maxBackupTime", String.valueOf(maxBackupTime),
                "bkTypePlaceholder", StringUtils.repeat("?", ", ", bkTypes.size()),
                "dbList", dbSubsetClause));

        // Bind order must follow the placeholder order in the query text: type codes first, then
        // any database names from the subset clause.
        List<String> params2 = new ArrayList<>(bkTypes.size() + dbList.size());
        params2.addAll(bkTypes);
        params2.addAll(dbList);

        getAlertDao(getDatabaseDataSource()).getJdbcTemplate().query(sql, params2.toArray(), (RowCallbackHandler)
                rs -> {
                    // Only the first character of the type column is used, and an unrecognized
                    // code falls back to UNKNOWN for the message.
                    BackupType bkType = BackupType.fromCode(rs.getString("backup_type").charAt(0))
                            .orElse(BackupType.UNKNOWN);
                    boolean hasAlert = rs.getBoolean("max_backup_time_exceeds");

                    String alertMsg = "No successful " + bkType.getDescription() + " backup since: "
                            + rs.getString("last_successful_backup") + " ("
                            + rs.getString("last_successful_backup_diff") + " " + timeUnit + "(s) ago).";

                    // When the threshold is not exceeded, the result carries the no-results
                    // message instead of the age.
                    var result = new BooleanAlertResultValue(hasAlert, hasAlert ? alertMsg : getNoResultsReturnedMessage());
                    addResultValue(rs.getString("database_name"), result);
                });
    }

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.BOOLEAN;
    }

    @Override
    public String getNoResultsReturnedMessage() {
        return "No backups exceeding maximum time threshold were detected.";
    }
}
