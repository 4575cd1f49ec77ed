/*
 * Builds the SQL text that samples active user sessions on an Azure SQL Database and stores it in
 * the inherited quickPollQuery field. One builder reads sysprocesses; the other reads the session,
 * request, task and worker dynamic management views. Both builders add optional columns and joins
 * from inherited feature flags. When appendFromClause returns true, the finished query is logged
 * as a warning. isNewQuickPollQueryEnabled reports whether the view-based form may be used.
 */
package com.zaltadex.idc.database.service.quickpoll;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.parameters.Parameter;

import org.apache.commons.lang3.StringUtils;

public class AzureSqlDbQuickPollService extends BaseSqlServerQuickPollService {

  @Override
  protected void initAdditionalQuickPollParameters(DatabaseVersion version) {
    // These two inherited flags are set the same way whatever the version.
    adjustNegativeStatementStartOffset = true;
    useLegacyHashAlgorithm = false;
  }

  @Override
  protected void buildQuickPollQuery() {
    StringBuffer buff = new StringBuffer(1000);

    buff.append("SELECT s.loginame, db_name() name, s.hostname, s.program_name, s.sql_handle, ");
    buff.append("s.stmt_start, s.stmt_end, s.spid, ");
    buff.append("CONVERT(smallint, s.waittype) waittype, s.lastwaittype, ");
    buff.append("s.ecid, s.waittime, CONVERT(varchar(64), s.context_info) context_info");

    if (isWaitResourceSupported) buff.append(", RTRIM(r.wait_resource) waitresource");

    if (isRealTimeTextPollEnabled) buff.append(", t.text ");

    // The else-if adds the blocked column once when both flags are set, so the column is never
    // duplicated.
    if (isCollectThreadInfo) buff.append(", s.blocked ");
    else if (isLockingEnabled) buff.append(", s.blocked ");

    if (isPlanPollSupported) {
      buff.append(", r.plan_handle, ");
      buff.append("r.statement_start_offset, ");
      buff.append("r.statement_end_offset, ");
      buff.append("r.start_time, ");
      // The trailing space keeps the column name apart from the FROM text appended next.
      buff.append(planChangeIdentifier.getTableQualifiedColumnName()).append(" ");
    }

    StringBuilder from = new StringBuilder();

    from.append("FROM sysprocesses AS s WITH(NOLOCK)");
    if (isPlanPollSupported)
      from.append(" LEFT OUTER JOIN sys.dm_exec_requests r WITH(NOLOCK) ON r.session_id = s.spid");
    else if (isWaitResourceSupported)
      from.append(" LEFT OUTER JOIN sys.dm_exec_requests r WITH(NOLOCK) ON r.session_id = s.spid");

    // This space keeps the CROSS APPLY or WHERE text that follows from running into the join
    // condition.
    from.append(' ');

    // The returned flag is kept for the warning logged after the query is stored.
    boolean hasFakeFrom = appendFromClause(buff, from.toString());

    // CROSS APPLY keeps only the sessions for which sys.dm_exec_sql_text returns a row.
    if (isRealTimeTextPollEnabled)
      buff.append("CROSS APPLY sys.dm_exec_sql_text(s.sql_handle) AS t ");

    // The parentheses group these filters, which skip idle, backup, restore and monitor commands,
    // spids of 50 and below, this connection and other databases, so the online filter can be
    // joined with AND.
    buff.append("WHERE (s.cmd<>'AWAITING COMMAND' ");
    buff.append("AND s.cmd NOT LIKE '%BACKUP%' AND s.cmd NOT LIKE '%RESTORE%' AND s.cmd NOT LIKE 'FG MONITOR%' ");
    buff.append("AND s.hostprocess > '' ");
    buff.append("AND s.spid>50 AND s.spid<>@@SPID ");
    buff.append("AND s.dbid = db_id()) ");

    if (useOnlineFilter())
      buff.append("AND s.dbid IN (SELECT database_id from sys.databases WHERE STATE = 0) ");

    quickPollQuery = buff.toString();

    if (hasFakeFrom) {
      logger.warn("Fake quick poll query is [{}]", getQuickPollQuery());
    }
  }

  @Override
  protected void buildNewQuickPollQuery() {
    // waittype becomes a 0/1 flag here, and lastwaittype takes the worker's value, falling back to
    // the request's when that is null.
    String select = "SELECT " +
            "ses.login_name AS loginame, " +
            "DB_NAME(ses.database_id) AS name, " +
            "ses.host_name AS hostname, " +
            "ses.program_name, " +
            "req.sql_handle, " +
            "req.statement_start_offset AS stmt_start, " +
            "req.statement_end_offset AS stmt_end, " +
            "ses.session_id AS spid, " +
            "CASE WHEN req.wait_type IS NULL THEN 0 ELSE 1 END AS waittype, " +
            "CASE WHEN ow.last_wait_type IS NULL THEN req.last_wait_type ELSE ow.last_wait_type END AS lastwaittype, " +
            "ot.exec_context_id as ecid, " +
            "req.wait_time AS waittime, " +
            "CONVERT(varchar(64), ses.context_info) AS context_info, " +
            "req.wait_resource waitresource ";

    if (isRealTimeTextPollEnabled) select += ", t.text ";

    if (isLockingEnabled) select += ", req.blocking_session_id AS blocked ";

    if (isPlanPollSupported) {
      select += ", req.plan_handle, ";
      select += "req.statement_start_offset, ";
      select += "req.statement_end_offset, ";
      select += "req.start_time, ";
      select += "req.query_plan_hash ";
    }

    // With LEFT JOINs, sessions without a request still appear until the WHERE test on req.command
    // drops them, because a comparison with NULL is not true; a task join can give several rows
    // for one session.
    String from = "FROM sys.dm_exec_sessions ses WITH(NOLOCK) "
            + "LEFT JOIN sys.dm_exec_requests req WITH(NOLOCK) ON req.session_id = ses.session_id "
            + "LEFT JOIN sys.dm_os_tasks ot WITH(NOLOCK) ON ot.session_id = req.session_id "
            + "LEFT JOIN sys.dm_os_workers ow WITH(NOLOCK) ON ot.task_address = ow.task_address ";

    StringBuffer buff = new StringBuffer(500);
    // The FROM text is built in its own buffer and placed after the select list.
    boolean addFakeFrom = appendFromClause(buff, from);

    String query = (select + buff.toString());
    if (isRealTimeTextPollEnabled) query += "CROSS APPLY sys.dm_exec_sql_text(req.sql_handle) AS t ";

    query += "WHERE (req.command <> 'AWAITING COMMAND' AND req.command NOT LIKE '%BACKUP%' AND req.command NOT LIKE '%RESTORE%' AND req.command NOT LIKE 'FG MONITOR%' AND ";
    query += "ses.host_process_id IS NOT NULL AND ses.session_id > 50 AND ses.session_id <> @@SPID AND ses.is_user_process = 1 AND ses.database_id = db_id()) ";
    if (useOnlineFilter()) query += "AND ses.database_id IN (SELECT database_id FROM sys.databases WHERE state = 0) ";

    quickPollQuery = query;

    if (addFakeFrom) {
      logger.warn("Fake quick poll query is [{}]", getQuickPollQuery());
    }
  }

  @Override
  protected boolean isNewQuickPollQueryEnabled() {
    boolean useNewQuery = getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SQL_SERVER_USE_NEW_QUICKPOLL_QUERY).getBoolean();
    if (useNewQuery) {
      String edition = getMonitoredDatabaseProperties().getEditionString();
      // The check is a case-insensitive substring test, so an edition string of "Standard" returns
      // false even when the parameter is true.
      if (StringUtils.containsIgnoreCase(edition, "basic") || StringUtils.containsIgnoreCase(edition, "standard")) {
        logger.warn("Seems that Azure Sql Database {} with edition string [{}] is using Basic or Standard tier, on which sys.dm_os_tasks and sys.dm_os_workers views are not accessible for the monitoring user. New quick poll query can't be used." +
                "", getMonitoredDatabaseProperties().getName(), edition);
        return false;
      }
    }
    return useNewQuery;
  }
}
