/*
 * Builds the SQL Server quick-poll query in one of two forms and stores the text in
 * quickPollQuery. The legacy form reads master..sysprocesses; the newer one reads the session,
 * request, task and worker views. Both alias their columns to the same names, such as loginame,
 * spid, waittype and blocked. Both add columns, joins and a SQL-text APPLY according to flags held
 * by the base class. initAdditionalQuickPollParameters sets the version-dependent statement-offset
 * option and the hash algorithm choice.
 */
package com.zaltadex.idc.database.service.quickpoll;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.parameters.Parameter;

public class SQLServerQuickPollService2 extends BaseSqlServerQuickPollService {
    @Override
    protected void initAdditionalQuickPollParameters(DatabaseVersion dbVersion) {
        adjustNegativeStatementStartOffset = dbVersion.getMajorVersionNumber() >= 11;
        useLegacyHashAlgorithm = useLegacyHashAlgorithm();
    }

    @Override
    protected void buildQuickPollQuery() {
        StringBuffer rtWhereClause = new StringBuffer(1000);

        rtWhereClause.append("SELECT s.loginame, db_name(s.dbid) name, s.hostname, s.program_name, s.sql_handle, ");
        rtWhereClause.append("s.stmt_start, s.stmt_end, s.spid, CONVERT(smallint, s.waittype) waittype, s.lastwaittype, ");
        rtWhereClause.append("s.ecid, s.waittime, CONVERT(varchar(64), s.context_info) context_info");
        if (isWaitResourceSupported) {
            // This column needs the dm_exec_requests alias r, which the FROM logic below joins in
            // either the plan-poll branch or the wait-resource branch.
            rtWhereClause.append(", RTRIM(r.wait_resource) waitresource");
        }

        if (isRealTimeTextPollEnabled) {
            rtWhereClause.append(", t.text ");
        }

        // The blocker column is added once if either thread info or locking is wanted.
        if (isCollectThreadInfo) {
            rtWhereClause.append(", s.blocked ");
        } else if (isLockingEnabled) {
            rtWhereClause.append(", s.blocked ");
        }


        if (isPlanPollSupported) {
            rtWhereClause.append(", r.plan_handle, r.statement_start_offset, r.statement_end_offset, r.start_time, ");
            // The plan-change column comes from planChangeIdentifier; under PLAN_GENERATION_NUM,
            // the query_stats join below is added as well.
            rtWhereClause.append(planChangeIdentifier.getTableQualifiedColumnName()).append(" ");
        }

        StringBuilder from = new StringBuilder();
        from.append("FROM master..sysprocesses AS s WITH(NOLOCK)");

        if (isPlanPollSupported) {
            from.append(" LEFT OUTER JOIN sys.dm_exec_requests r WITH(NOLOCK) ON r.session_id = s.spid");

            if (planChangeIdentifier == PlanChangeIdentifier.PLAN_GENERATION_NUM) {
                // Matches the exact statement by plan handle plus its start and end offsets.
                from.append(" LEFT OUTER JOIN sys.dm_exec_query_stats q WITH(NOLOCK) ON q.plan_handle = r.plan_handle AND q.statement_start_offset = r.statement_start_offset AND q.statement_end_offset = r.statement_end_offset");
            }

        } else if (isWaitResourceSupported) {
            from.append(" LEFT OUTER JOIN sys.dm_exec_requests r WITH(NOLOCK) ON r.session_id = s.spid");
        }

        // The trailing space keeps the FROM text apart from the APPLY or WHERE that follows.
        from.append(' ');

        boolean fakeData = appendFromClause(rtWhereClause, from.toString());

        if (isRealTimeTextPollEnabled) {
            if (useDmvForSqlText()) {
                // CROSS APPLY drops sessions whose handle yields no text row; the fn_get_sql path
                // uses OUTER APPLY and keeps those sessions with null text.
                rtWhereClause.append("CROSS APPLY sys.dm_exec_sql_text(s.sql_handle) AS t ");
            } else {
                rtWhereClause.append("OUTER APPLY ::fn_get_sql(s.sql_handle) AS t ");
            }
        }
        // Skips sessions with no database, idle ones, backup, restore and FG MONITOR commands,
        // sessions with an empty hostprocess, spids up to 50 and the polling connection itself.
        rtWhereClause.append("WHERE (s.dbid<>0 AND s.cmd<>'AWAITING COMMAND' ");

        rtWhereClause.append("AND s.cmd NOT LIKE '%BACKUP%' AND s.cmd NOT LIKE '%RESTORE%' AND s.cmd NOT LIKE 'FG MONITOR%' ");
        rtWhereClause.append("AND s.hostprocess > '' ");
        rtWhereClause.append("AND s.spid>50 AND s.spid<>@@SPID) ");

        if (useOnlineFilter()) {
            // State 0 in sys.databases is ONLINE, so sessions in databases in any other state are
            // left out.
            rtWhereClause.append("AND s.dbid IN (SELECT database_id from sys.databases WHERE STATE = 0) ");
        }

        quickPollQuery = rtWhereClause.toString();

        if (fakeData) {
            logger.warn("Fake quick poll query is [{}]", getQuickPollQuery());
        }
    }

    @Override
    protected void buildNewQuickPollQuery() {
        // The aliases reproduce the legacy column names. waittype becomes 1 when the request has a
        // wait type and 0 otherwise, and the worker's last wait type is preferred over the
        // request's.
        String select = "SELECT ses.login_name AS loginame, DB_NAME(ses.database_id) AS name, ses.host_name AS hostname, ses.program_name, " +
                "req.sql_handle, req.statement_start_offset AS stmt_start, req.statement_end_offset AS stmt_end, " +
                "ses.session_id AS spid, CASE WHEN req.wait_type IS NULL THEN 0 ELSE 1 END AS waittype, " +
                "CASE WHEN ow.last_wait_type IS NULL THEN req.last_wait_type ELSE ow.last_wait_type END AS lastwaittype, " +
                "ot.exec_context_id as ecid, req.wait_time AS waittime, " +
                "CONVERT(varchar(64), ses.context_info) AS context_info, req.wait_resource waitresource ";
        if (isRealTimeTextPollEnabled) {
            select += ", t.text ";
        }

        if (isCollectThreadInfo || isLockingEnabled) {
            //This is spid of blocker not blockee
            select += ", req.blocking_session_id AS blocked ";
        }

        if (isPlanPollSupported) {
            // This form selects query_plan_hash directly instead of the column chosen by
            // planChangeIdentifier.
            select += ", req.plan_handle, req.statement_start_offset, req.statement_end_offset, req.start_time, req.query_plan_hash ";
        }

        // The task and worker joins can give one row per task of a parallel request; rows are told
        // apart by exec_context_id, aliased as ecid.
        String from = "FROM sys.dm_exec_sessions ses WITH(NOLOCK) " +
                "LEFT JOIN sys.dm_exec_requests req WITH(NOLOCK) " +
                "ON req.session_id = ses.session_id " +
                "LEFT JOIN sys.dm_os_tasks ot WITH(NOLOCK) " +
                "ON ot.session_id = req.session_id " +
                "LEFT JOIN sys.dm_os_workers ow WITH(NOLOCK) ON ot.task_address = ow.task_address ";
        StringBuffer sb = new StringBuffer(500);
        // appendFromClause writes into a separate StringBuffer, whose text is then appended to the
        // SELECT; its result only decides the fake-query warning.
        boolean fakeData = appendFromClause(sb, from);

        // Because the WHERE clause below tests req.command, sessions with no current request drop
        // out despite the LEFT JOIN; is_user_process = 1 further limits rows to user sessions.
        select += sb.toString();
        if (isRealTimeTextPollEnabled) {
            if (useDmvForSqlText()) {
                select += "CROSS APPLY sys.dm_exec_sql_text(req.sql_handle) AS t ";
            } else {
                select += "OUTER APPLY ::fn_get_sql(req.sql_handle) AS t ";
            }
        }
        select += "WHERE (ses.database_id <> 0 " +
                "AND req.command <> 'AWAITING COMMAND' " +
                "AND req.command NOT LIKE '%BACKUP%' AND req.command NOT LIKE '%RESTORE%' AND req.command NOT LIKE 'FG MONITOR%' " +
                "AND ses.host_process_id IS NOT NULL AND ses.session_id > 50 AND ses.session_id <> @@SPID " +
                "AND ses.is_user_process = 1) ";
        if (useOnlineFilter()) {
            select += "AND ses.database_id IN (SELECT database_id FROM sys.databases WHERE state = 0) ";
        }
        quickPollQuery = select;
        if (fakeData) {
            logger.warn("Fake quick poll query is [{}]", getQuickPollQuery());
        }
    }

    @Override
    protected boolean isNewQuickPollQueryEnabled() {
        // A per-database parameter, read again on every call.
        return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SQL_SERVER_USE_NEW_QUICKPOLL_QUERY).getBoolean();
    }
    private boolean useDmvForSqlText() {
        // Before version 9.0.0, the DMV is never used, whatever the parameter says.
        boolean useDmv = false;
        DatabaseVersion dbVersion = getMonitoredDatabaseProperties().getDatabaseVersion();
        if (dbVersion.equalsOrGreater(new int[] {9, 0, 0})) {
            useDmv = getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SQLTEXT_SQLSERVER_USE_DMV).getBoolean();
        }
        return useDmv;
    }
}
