/*
 * Counts the requests in sys.dm_exec_requests that are running BACKUP DATABASE or BACKUP LOG and
 * reports that count as a single numeric result for the instance.
 */
package com.zaltadex.iwc.alerts.definitions.backup;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;

import org.intellij.lang.annotations.Language;

/**
 * Alerts on the number of backup jobs that are concurrently running.
 */
public class SqlServerBackupJobsAlert extends AbstractAlertTask {
    @Language("SQL")
    private static final String RUNNING_JOBS_COUNT = "SELECT COUNT(*) FROM sys.dm_exec_requests WITH (NOLOCK) "
            + "WHERE command IN ('BACKUP DATABASE', 'BACKUP LOG')";

    @Override
    protected void runAlert() throws Exception {
        // The value is added without a database key because the count covers the whole instance.
        addResultValue(NumericAlertResultValue.getResultValueFromObject(
                getAlertDao(getDatabaseDataSource()).runValueSql(RUNNING_JOBS_COUNT), null, 0));
    }

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.NUMBER;
    }

    @Override
    public boolean supportsDatabaseType(DatabaseType databaseType) {
        // The class extends AbstractAlertTask directly, so it repeats the SQL Server and Azure SQL
        // MI check itself.
        return databaseType == DatabaseType.SQLSERVER || databaseType == DatabaseType.AZURESQLMI;
    }
}
