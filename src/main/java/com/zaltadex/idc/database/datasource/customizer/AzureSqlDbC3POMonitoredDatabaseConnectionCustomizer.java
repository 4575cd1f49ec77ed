package com.zaltadex.idc.database.datasource.customizer;

/**
 * Azure SQL DB variant that narrows the session count to sessions of the current database, keeping
 * the rest of the SQL Server behaviour.
 */
public class AzureSqlDbC3POMonitoredDatabaseConnectionCustomizer extends SQLServerC3POMonitoredDatabaseConnectionCustomizer {
    // Only counts sessions of the current database that carry our context info
    private static final String GET_SESSION_COUNT_SQL = "select COUNT(1) from sys.dm_exec_sessions with (NOLOCK) where database_id = db_id() and context_info=?";

    @Override
    protected String getSessionCountQuery() {
        return GET_SESSION_COUNT_SQL;
    }
}
