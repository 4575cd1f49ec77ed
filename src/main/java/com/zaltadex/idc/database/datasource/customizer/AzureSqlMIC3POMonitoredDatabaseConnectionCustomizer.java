/*
 * Supplies the SQL Server customizer with a session-count query that matches sessions by
 * context_info across the whole instance, with no database filter.
 */
package com.zaltadex.idc.database.datasource.customizer;

import org.intellij.lang.annotations.Language;

public class AzureSqlMIC3POMonitoredDatabaseConnectionCustomizer
  extends SQLServerC3POMonitoredDatabaseConnectionCustomizer
{
  @Language("SQL")
  private static final String GET_SESSION_COUNT_SQL = "select COUNT(1) from sys.dm_exec_sessions with (NOLOCK) where context_info = ?";

  @Override
  protected String getSessionCountQuery() {
    return GET_SESSION_COUNT_SQL;
  }
}
