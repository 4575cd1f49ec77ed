/*
 * Manages the SQL Server Extended Events session used for deadlock polling and reads deadlock
 * reports from it. It inspects a session's configuration through catalog and dm_xe views, creates,
 * starts and drops a ring_buffer session, and builds one T-SQL polling query for either a
 * ring_buffer or an event_file target. The positional placeholders emitted by getDeadlockDataQuery
 * are bound in the same order by getDeadlockPollQueryPss, and the rows are turned by
 * getDeadlockPollQueryHandler into parsed deadlocks or file-position updates for a
 * DeadlockConsumer. The db_name_N and db_id_N aliases are shared between the query builder and the
 * row handler.
 */
package com.zaltadex.idc.database.service.deadlock.dao;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.domain.SQLServerDeadlock;
import com.zaltadex.idc.database.domain.SQLServerDeadlockRow;
import com.zaltadex.idc.database.service.deadlock.DeadlockConsumer;
import com.zaltadex.idc.database.service.deadlock.ExtendedEventsSessionState;
import com.zaltadex.idc.database.service.deadlock.ExtendedEventsSessionStateMutable;
import com.zaltadex.idc.database.service.deadlock.xml.Deadlock;
import com.zaltadex.idc.database.service.deadlock.xml.parser.SQLServerDeadlockXmlParser;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.SQLUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.utils.ExceptionUtils;
import com.telletix.dpa.core.utils.SpringJdbcUtils;
import com.telletix.dpa.logging.PeriodicLogger;

import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.xml.sax.InputSource;

/**
 * Spring JDBC DAO; every statement runs through the JdbcTemplate from JdbcDaoSupport, so a
 * DataSource or template must be set before use.
 */
public class SQLServerDeadlockDaoImpl
    extends JdbcDaoSupport
    implements SQLServerDeadlockDao
{

    private static final PeriodicLogger PERIODIC_LOGGER = new PeriodicLogger(SQLServerDeadlockDaoImpl.class);

    // Column alias formatting: should be changed consistently in resourceListColumnsQueryPart(int) and processRow(ResultSet)
    private static final String DBNAME_COLUMN_NAME_PREFIX = "db_name_";
    private static final String DBID_COLUMN_NAME_PREFIX = "db_id_";

    /**
     * Used when the ring_buffer max_memory field reads as 0: either the field row is missing (LEFT
     * JOIN gives NULL, and getInt returns 0 for SQL NULL) or it is explicitly zero.
     */
    private static final int RING_BUFFER_DEFAULT_MAX_MEMORY_KB = 4096;
    /**
     * Group 1 is lazy and group 2 is a final dot with no further dots, so matches() puts the last
     * extension in group 2; "a.b.xel" gives "a.b" and ".xel", while "dl" gives "dl" and a null
     * group 2.
     */
    private static final Pattern FILE_WITH_OPTIONAL_EXTENSION_PATTERN = Pattern.compile("(.*?)(\\.[^.]*)?");

    @Override
    public ExtendedEventsSessionState getExtendedEventsSessionState(
        String sessionName,
        DatabaseType databaseType,
        String preferredRingBufferTargetName)
    {
        // Accumulates the results of the three queries below: the configuration query, the events
        // query and the running check.
        ExtendedEventsSessionStateMutable session = new ExtendedEventsSessionStateMutable(sessionName, databaseType);
        // Resolved before any query runs, so an unsupported database type fails with
        // IllegalArgumentException and nothing is read.
        String objectScope = getScope(databaseType);

        // The LEFT JOINs give one row per target, plus the single field each supported target
        // needs; a session without targets still yields one row, with NULL target columns.
        String sessionQuery =
            "SELECT " +
                "ss.name AS session_name, " +
                "ss.max_memory AS session_max_memory_kb, " +
                "ss.max_dispatch_latency AS session_max_dispatch_latency_ms, " +
                "ts.name AS target_name, " +
                "fs.name AS target_field_name, " +
                "convert(varchar(128),fs.value) AS target_field_value " +
            "FROM sys." + objectScope + "_event_sessions ss " +
            "LEFT JOIN sys." + objectScope + "_event_session_targets ts ON (ss.event_session_id = ts.event_session_id) " +
            "LEFT JOIN sys." + objectScope + "_event_session_fields fs ON (ss.event_session_id = fs.event_session_id AND " +
                "ts.target_id = fs.object_id AND " +
                "(ts.name = 'ring_buffer' AND fs.name = 'max_memory'   OR " +
                " ts.name = 'event_file' AND fs.name = 'filename')) " +
            "WHERE ss.name = ?";

        getJdbcTemplate().query(
            sessionQuery,
            new Object[] {sessionName},
            (RowCallbackHandler) rs -> {
                // Rows only exist for a session with the given name, so reaching the callback at
                // all proves it exists.
                session.setSessionExists(true);
                session.setSessionMaxMemoryKB(rs.getInt("session_max_memory_kb"));

                int maxDispatchLatencyMs = rs.getInt("session_max_dispatch_latency_ms");
                // Only positive latencies are kept; zero or negative values are stored as null.
                session.setSessionMaxDispatchLatencyMs(maxDispatchLatencyMs > 0 ? maxDispatchLatencyMs : null);

                String targetName = rs.getString("target_name");
                // Rows whose target is NULL or not usable for polling leave the chosen target
                // unchanged.
                if (ExtendedEventsSessionState.isTargetSuitableForDeadlockPolling(targetName)) {
                    // False when no preference is given, so the first suitable row then decides
                    // the target.
                    boolean preferredRingBuffer =
                        preferredRingBufferTargetName != null && preferredRingBufferTargetName.equals(targetName);
                    // find the first suitable target
                    // or if set preferred, switch to the preferred target
                    if (!session.hasTarget() ||
                        preferredRingBuffer && !session.getTargetName().equals(targetName)) {
                        // Rows are processed in order: the first suitable target is taken, and a
                        // later row replaces it only if it is the preferred one. With rows
                        // event_file then ring_buffer and preference "ring_buffer", the second row
                        // switches the target; the name check stops the preferred target from
                        // being chosen again.
                        Integer ringBufferEffectiveMaxMemoryKB = null;
                        String eventFileFileNameMask = null;

                        // The target-type checks below are made on the session, so the name is set
                        // before them.
                        session.setTargetName(targetName);

                        if (session.isUsingRingBufferTarget()) {
                            // A NULL field value reads as 0 here and falls back to the 4096 KB
                            // default.
                            int ringBufferMaxMemoryKB = rs.getInt("target_field_value");
                            ringBufferEffectiveMaxMemoryKB =
                                ringBufferMaxMemoryKB != 0 ? ringBufferMaxMemoryKB : RING_BUFFER_DEFAULT_MAX_MEMORY_KB;
                        }
                        else if (session.isUsingEventFileTarget()) {
                            // insert the wildcard before the declared extension
                            eventFileFileNameMask = appendWildcharToFileName(rs.getString("target_field_value"), '*');
                        }
                        else {
                            // Thrown inside the row callback, so it propagates out of the query
                            // call and this method.
                            throw new IllegalStateException("Unknown target of Extended Events Session: " + targetName);
                        }
                        // Both values are written every time a target is chosen, so switching
                        // targets clears the value left by the previous one to null.
                        session.setRingBufferTargetEffectiveMaxMemoryKB(ringBufferEffectiveMaxMemoryKB);
                        session.setEventFileTargetFileNameMask(eventFileFileNameMask);
                    }
                }
            });

        // collect information about events if the session exists at all
        if (session.sessionExists()) {
            // With the LEFT JOIN, a session without events yields a single NULL event_name row, so
            // the set can contain null.
            final String eventsQuery =
                "SELECT es.name as event_name " +
                "FROM sys." + objectScope + "_event_sessions ss " +
                "LEFT JOIN sys." + objectScope + "_event_session_events es ON (ss.event_session_id = es.event_session_id) " +
                "WHERE ss.name = ?";
            List<String> sessionEventNames = getJdbcTemplate().queryForList(
                eventsQuery,
                new Object[] {sessionName},
                String.class);
            // The set drops duplicate event names.
            session.setCollectedEvents(new HashSet<>(sessionEventNames));
        }

        // collect the information whether the session is running
        final String dbPrefixOrEmptyString = DatabaseType.AZURESQLDB == databaseType ? "_database" : "";
        // The dm_xe session views only list started sessions, so a positive count means the
        // session is running; Azure SQL Database uses the dm_xe_database_sessions variant.
        final String isSessionRunningQuery = "SELECT COUNT(1) FROM sys.dm_xe" +
            dbPrefixOrEmptyString + "_sessions xes WHERE xes.name = ?";
        session.setSessionIsActive(
            SpringJdbcUtils.queryForInt(getJdbcTemplate(), isSessionRunningQuery, new Object[] {sessionName}) > 0);

        return session;
    }

    @Override
    public void createAndStartExtendedEventsSession(
        String sessionName,
        int ringBufferMaxMemoryKb,
        DatabaseVersion dbVersion)
    {
        // session header
        final String objectScope = getScope(dbVersion.getDatabaseType());
        // Azure SQL Database collects database_xml_deadlock_report; the other scopes collect
        // xml_deadlock_report.
        final String xmlDeadlockEventNamePluralizeToken =
            dbVersion.getDatabaseType() == DatabaseType.AZURESQLDB ? "database_" : "";
        final String xmlDeadlockEventName = xmlDeadlockEventNamePluralizeToken + "xml_deadlock_report";

        StringBuilder sql = new StringBuilder();
        // The name is bracket-quoted with closing brackets doubled, so a name such as "x]y" stays
        // one identifier.
        sql.append("CREATE EVENT SESSION [").append(escapeBracketIdentifier(sessionName))
            .append("] ON ").append(objectScope).append(" ");
        sql.append("ADD EVENT sqlserver.").append(xmlDeadlockEventName).append(" ");
        sql.append("ADD TARGET package0.ring_buffer(SET ");
        // The ring buffer keeps at most 1000 events; the same KB limit is applied to the target
        // and to the session's MAX_MEMORY.
        sql.append("max_events_limit=(1000),");
        sql.append("max_memory=(").append(ringBufferMaxMemoryKb).append(")) ");
        sql.append("WITH (MAX_MEMORY = ").append(ringBufferMaxMemoryKb).append("KB, ");
        // When buffers are full, single events may be dropped instead of blocking the server.
        sql.append("      EVENT_RETENTION_MODE = ALLOW_SINGLE_EVENT_LOSS, ");
        sql.append("      MAX_DISPATCH_LATENCY = 30 SECONDS, ");
        sql.append("      MAX_EVENT_SIZE = 0KB, ");
        sql.append("      MEMORY_PARTITION_MODE = NONE, ");
        sql.append("      TRACK_CAUSALITY = OFF, ");
        sql.append("      STARTUP_STATE = ON)");       // the session should be automatically started after starting SQL Server.

        // Creation and start are separate statements, so if the start fails the session remains
        // created but stopped, which getExtendedEventsSessionState reports as existing and
        // inactive.
        getJdbcTemplate().update(sql.toString());

        // start the session
        StringBuilder startSql = new StringBuilder();
        startSql.append("ALTER EVENT SESSION [").append(escapeBracketIdentifier(sessionName))
            .append("] ON ").append(objectScope).append(" STATE = START");
        getJdbcTemplate().update(startSql.toString());
    }

    @Override
    public void dropExtendedEventsSession(final String sessionName, final DatabaseType databaseType)
    {
        // The scope must match the one used at creation; getScope derives it from the same
        // database type.
        getJdbcTemplate().execute("DROP EVENT SESSION [" + escapeBracketIdentifier(sessionName) + "] ON " + getScope(databaseType));
    }

    @Override
    public void getDeadlockData(final String sql, PreparedStatementSetter setter, RowCallbackHandler rch)
    {
        // Pass-through; callers combine the SQL from getDeadlockDataQuery with the setter from
        // getDeadlockPollQueryPss and the handler from getDeadlockPollQueryHandler.
        getJdbcTemplate().query(sql, setter, rch);
    }

    @Override
    public String getDeadlockDataPlain(final String sessionName, final String targetName)
    {
        final String deadlockotDataQuery =
            "SELECT target_data " +
            "FROM sys.dm_xe_session_targets st " +
            "JOIN sys.dm_xe_sessions s ON s.address = st.event_session_address " +
            "WHERE s.name = ? AND st.target_name = ?";

        // Reads the raw target XML as text; queryForObject fails unless exactly one session target
        // row matches.
        return getJdbcTemplate().queryForObject(deadlockotDataQuery, String.class, sessionName, targetName);
    }

    /**
     * Builds the query reading deadlock events from the ring_buffer or event_file target of the session,
     * optionally wrapping the given source query.
     */
    @Override
    public String getDeadlockDataQuery(ExtendedEventsSessionState targetInformation,
        int observedDatabases,
        String sourceQuery,
        DatabaseVersion dbVersion)
    {
        // For ring_buffer the result is a batch that first loads the target XML into a variable;
        // for event_file it is a single SELECT over the file reader or over the source query.
        final StringBuilder query = new StringBuilder();

        final String collectDeadlocksEventName = targetInformation.getCollectDeadlocksEventName();
        // Infix that selects the Azure SQL Database variants of the dm_xe views.
        final String dbType = DatabaseType.AZURESQLDB == dbVersion.getDatabaseType() ? "_database" : "";

        if (targetInformation.isUsingRingBufferTarget()) {
            // Pick deadlock data from ring_buffer

            // 1. Get content of ring_buffer into XML variable
            query.append("DECLARE @XMLData xml ");
            query.append("SELECT @XMLData = CAST(target_data AS xml) ");
            query.append("FROM sys.dm_xe").append(dbType).append("_session_targets st JOIN sys.dm_xe").append(dbType).append("_sessions s ");
            query.append("ON s.address = st.event_session_address ");
            // Session and target names are inlined as escaped literals, so the only placeholders
            // are the file-position and start-time ones that getDeadlockPollQueryPss binds.
            query.append("WHERE s.name = '").append(escapeStringLiteral(targetInformation.getSessionName())).append("' ");
            query.append("AND st.target_name = '").append(escapeStringLiteral(targetInformation.getTargetName())).append("' ");
        }

        // 2. Parse the deadlock data
        query.append("SELECT deadlock_event_graph, ");
        // Server local time minus UTC in minutes; a server at UTC+2 gives 120, which the handler
        // passes to the XML parser.
        query.append("       DateDiff(minute, GETUTCDATE(), GetDate()) AS sql_utc_offset, ");
        query.append("       event_time, ");

        // Format: db_name_1, db_id_1, db_name_2, db_id_2, ..., db_name_<observedDatabases>, db_id_<observedDatabases>
        query.append(resourceListColumnsQueryPart(observedDatabases)).append(", ");

        // Both position columns come from the inner query; for ring_buffer they are NULL, so the
        // handler reports null position values.
        query.append("       file_name, ");
        query.append("       file_offset ");
        query.append("FROM ( ");
        query.append(" SELECT XEvent.query('data/value/deadlock') AS deadlock_event_graph, ");
        // The event timestamp is compared with GETUTCDATE below, and the handler reads it in UTC.
        query.append("            XEvent.value('(./@timestamp)[1]', 'DATETIME') AS event_time, ");
        query.append(targetInformation.isUsingRingBufferTarget() ? "NULL as " : " ").append("file_name, ");
        query.append(targetInformation.isUsingRingBufferTarget() ? "NULL as " : " ").append("file_offset ");

        if (targetInformation.isUsingEventFileTarget()) {
            query.append("        , ");
            // Numbers the events in each file from the highest offset down, so row 1 is the last
            // event in that file; for offsets 100 (deadlock), 200 and 300, the rows at 100 and 300
            // survive the final filter.
            query.append("        ROW_NUMBER() OVER (PARTITION BY file_name ORDER BY file_offset DESC) AS " +
                "row_number_in_file_name_group, ");
            // Needed because the event_file path reads every event node, not only deadlock events.
            query.append("        XEvent.value('(./@name)[1]', 'VARCHAR(MAX)') AS event_name ");
        }

        // 2.1. Load the event nodes
        query.append("     FROM ");
        // A source query must expose an XData column, plus file_name and file_offset for
        // event_file, because the outer query reads those columns.
        if (!StringUtils.isEmpty(sourceQuery)) {
            query.append("  ( ");
            query.append(sourceQuery).append(" ");

            if (targetInformation.isUsingEventFileTarget()) {
                // Four placeholders: rows after the stored offset in the stored file, every row
                // when the file name is null, or rows from files whose names compare greater. For
                // "f_1.xel" and 5120, later rows of f_1 and all rows of any greater-named file
                // pass.
                query.append("WHERE (file_name = ? AND file_offset > ?) OR (? IS NULL) OR (file_name > ?) ");
            }

            query.append("  ) XEvent ");
            query.append("  CROSS APPLY XEvent.XData.nodes('//event[@name=\"").append(collectDeadlocksEventName)
                .append("\"]') AS XEventData (XEvent) ");
        }
        else if (targetInformation.isUsingRingBufferTarget()) {
            // The ring_buffer XML is filtered to the deadlock event name directly in the XPath.
            query.append("  @XMLData.nodes('//event[@name=\"").append(collectDeadlocksEventName).append("\"]') AS XEventData (XEvent) ");
        }
        else if (targetInformation.isUsingEventFileTarget()) {
            query.append("  ( ");
            query.append("     SELECT CAST(event_data AS XML) AS XData, ");
            query.append("            file_name, ");
            query.append("            file_offset ");
            // The path is the wildcard mask built from the target's filename; the two placeholders
            // are the initial file name and offset to read from, and NULL for both reads every
            // file.
            query.append("     FROM sys.fn_xe_file_target_read_file( ");
            query.append("          '").append(escapeStringLiteral(targetInformation.getEventFileTargetFileNameMask())).append("', ");
            query.append("          NULL, ?, ?) ");
            query.append("  ) XEvent ");
            // All events are loaded here so that the last event of each file can survive the
            // filter and carry the new read position.
            query.append("  CROSS APPLY XEvent.XData.nodes('//event') AS XEventData (XEvent) ");
        }
        else {
            throw new IllegalStateException("Unknown target of Extended Events Session: " + targetInformation.toString());
        }

        // 2.2. filter and form the result events
        query.append("     WHERE XEventData.XEvent.value('(./@timestamp)', 'DATETIME') <= GETUTCDATE() ");
        // The startTime can be null for ring_buffer target to collect all deadlocks previously in the ring_buffer
        query.append("     AND ((? IS NULL) OR (XEventData.XEvent.value('(./@timestamp)', 'DATETIME') >= ?)) ");

        // Alias of the derived table, so the outer WHERE and ORDER BY can refer to its columns.
        query.append(") AS x ");

        if (targetInformation.isUsingEventFileTarget()) {
            // 2.3. Filter only deadlocks and first deadlock in the file if we use event_file target
            query.append("WHERE (event_name = '").append(escapeStringLiteral(collectDeadlocksEventName)).append("') OR ");
            // Keeps deadlocks plus the last event of each file; the handler treats the latter as
            // position-only rows because its deadlock graph is empty.
            query.append("(row_number_in_file_name_group = 1) ");
        }

        // Oldest first, so the consumer receives deadlocks and position updates in time order;
        // file name and offset break ties.
        query.append("ORDER BY event_time ASC, file_name ASC, file_offset ASC ");

        return query.toString();
    }

    @Override
    public PreparedStatementSetter getDeadlockPollQueryPss(
        ExtendedEventsSessionState targetInformation,
        Long startTime,
        String fileName,
        Long fileOffset,
        boolean hasSourceQuery)
    {
        // Binding order must match the placeholders emitted by getDeadlockDataQuery. For
        // event_file there are two file parameters, or four when hasSourceQuery is set
        // (the source-query WHERE form). The start time is then bound twice for (? IS NULL) and >=
        // ?.
        return ps -> {
            int paramIndex = 1;
            if (targetInformation.isUsingEventFileTarget()) {
                // Without a source query these two fill the initial file name and offset of
                // fn_xe_file_target_read_file; with one, they fill "file_name = ?" and
                // "file_offset > ?".
                SQLUtils.setString(ps, paramIndex++, fileName);
                SQLUtils.setLong(ps, paramIndex++, fileOffset);
                if (hasSourceQuery) {
                    // With a source query these fill "? IS NULL" and "file_name > ?"; both take
                    // the file name.
                    SQLUtils.setString(ps, paramIndex++, fileName);
                    SQLUtils.setString(ps, paramIndex++, fileName);
                }
            }
            // A null startTime makes "? IS NULL" true, so every event passes the time filter;
            // ring_buffer binds only these two.
            SQLUtils.setTimestampInUtcTimeZone(ps, paramIndex++, startTime);
            SQLUtils.setTimestampInUtcTimeZone(ps, paramIndex++, startTime);
        };
    }

    @Override
    public RowCallbackHandler getDeadlockPollQueryHandler(DeadlockConsumer deadlockConsumer, int observedDatabases)
    {
        // Each call gets a new handler with its own XML parser.
        return new SQLServerDeadlockQueryHandler(deadlockConsumer, observedDatabases);
    }

    @Override
    public boolean isEventFileNameOrFileOffsetInvalidException(DataAccessException e)
    {
        // Only the root SQLException is checked, so a wrapped driver error is still recognised.
        SQLException rootSQLException = ExceptionUtils.getRootSQLException(e);
        if (rootSQLException != null) {
            String sqlState = rootSQLException.getSQLState();
            int errorCode = rootSQLException.getErrorCode();
            return ("S1000".equals(sqlState) && errorCode == 25722) ||   // a provided file name is not found
                ("S1000".equals(sqlState) && errorCode == 25719);      // a provided offset is out of range
        }
        // Exceptions without any SQLException cause are never classified as a bad file position.
        return false;
    }

    private static String escapeStringLiteral(String value)
    {
        // Doubles single quotes so the value stays inside a T-SQL literal, e.g. "a'b" becomes
        // "a''b"; a null value becomes the text "null".
        return String.valueOf(value).replace("'", "''");
    }

    private static String escapeBracketIdentifier(String name)
    {
        return String.valueOf(name).replace("]", "]]");
    }

    /**
     * Builds two columns per observed database from the i-th dbid attribute under the resource
     * list. For 2 it yields db_name_1, db_id_1, db_name_2, db_id_2; for 0 it returns an empty
     * string.
     */
    private String resourceListColumnsQueryPart(int observedDatabases)
    {
        StringBuilder result = new StringBuilder();
        for (int i = 1; i < observedDatabases + 1; i++) {
            result.append("DB_NAME(deadlock_event_graph.value('(deadlock/resource-list/*/@dbid)[")
                .append(i).append("]', 'int')) AS ")
                .append(DBNAME_COLUMN_NAME_PREFIX).append(i);
            result.append(", ");
            result.append("deadlock_event_graph.value('(deadlock/resource-list/*/@dbid)[")
                .append(i).append("]', 'int') AS ")
                .append(DBID_COLUMN_NAME_PREFIX).append(i);
            // Commas go only between pairs, so the caller adds the separator after the last pair.
            if (i < observedDatabases) {
                result.append(",");
            }
        }
        return result.toString();
    }

    /**
     * Appends the wildchar to the filename before the extension.
     *
     * @param fileName file name to append the wildcard to
     * @param wildcardCharacter character to use as the wildcard
     * @return the original file parameter if not following the pattern, otherwise the filename with the wildcard added.
     * @see #FILE_WITH_OPTIONAL_EXTENSION_PATTERN
     */
    private static String appendWildcharToFileName(String fileName, char wildcardCharacter)
    {
        // A missing target filename gives a null mask.
        if (fileName == null) {
            return null;
        }
        Matcher matcher = FILE_WITH_OPTIONAL_EXTENSION_PATTERN.matcher(fileName);
        if (matcher.matches()) {
            // The wildcard goes before the last extension: "dl.xel" becomes "dl*.xel", and "dl"
            // becomes "dl*".
            return matcher.group(1) + wildcardCharacter + (matcher.group(2) != null ? matcher.group(2) : "");
        }
        // Reached only if the pattern does not match, for example a name with a line break, since
        // "." does not match line terminators.
        return fileName;
    }

    /**
     * Handles one polling row at a time, reading the aliases emitted by getDeadlockDataQuery.
     */
    private final class SQLServerDeadlockQueryHandler implements RowCallbackHandler
    {
        private final SQLServerDeadlockXmlParser deadlockXmlParser;
        private final DeadlockConsumer deadlockConsumer;
        /**
         * Number of db_name/db_id pairs to read; it must equal the observedDatabases used to build
         * the query, or the column lookups fail.
         */
        private final int dbIdColumnCount;

        public SQLServerDeadlockQueryHandler(DeadlockConsumer deadlockConsumer, int dbIdColumnCount)
        {
            this.deadlockXmlParser = new SQLServerDeadlockXmlParser();
            this.deadlockConsumer = deadlockConsumer;
            this.dbIdColumnCount = dbIdColumnCount;
        }

        @Override
        public void processRow(ResultSet rs)
            throws SQLException
        {
            // Any failure on a row is logged and the row is skipped, so the following rows are
            // still processed; the skipped row's position values are not passed on.
            try {
                final String deadlockDetail = rs.getString("deadlock_event_graph");
                // Rows kept only as the last event of a file have an empty graph and only move the
                // read position forward.
                if (StringUtils.isEmpty(deadlockDetail)) {
                    // update the params if there is no xml result
                    // (e.g. we use event_file target and the deadlock is not yet logged, but we have new event_file)
                    deadlockConsumer.adjustDatabaseParameters(extractCondprmsToUpdate(rs));
                }
                else {
                    final SQLServerDeadlockRow deadlockRow = new SQLServerDeadlockRow();
                    deadlockRow.setDeadlockDetail(deadlockDetail);

                    // timestamps are read in UTC timezone
                    deadlockRow.setDpaDate(SQLUtils.getTimestampInUtcTimeZone(rs, "event_time").getTime());
                    // Minutes from UTC, passed to the parser below along with the graph.
                    deadlockRow.setSqlServerUtcOffsetMins(rs.getInt("sql_utc_offset"));

                    Map<Integer, String> idToDatabaseNameMap = new HashMap<>();
                    for (int i = 0; i < dbIdColumnCount; i++) {
                        // A NULL DB_NAME result is replaced by "No Database".
                        String databaseName = StringUtils.ifNull(
                            rs.getString(DBNAME_COLUMN_NAME_PREFIX + (i + 1)),
                            "No Database",
                            700);
                        int databaseId = rs.getInt(DBID_COLUMN_NAME_PREFIX + (i + 1));
                        // Checks the db_id column read just before it, so pairs whose dbid
                        // attribute is absent are left out; repeated ids overwrite the same entry.
                        if (!rs.wasNull()) {
                            idToDatabaseNameMap.put(databaseId, databaseName);
                        }
                    }
                    deadlockRow.setDatabaseIdNameMap(idToDatabaseNameMap);

                    final Deadlock deadlock = deadlockXmlParser.parseXml(
                        new InputSource(new StringReader(deadlockRow.getDeadlockDetail())),
                        deadlockRow.getSqlServerUtcOffsetMins());
                    final SQLServerDeadlock sqlDeadlock = new SQLServerDeadlock(deadlockRow, deadlock);

                    // The deadlock and the new read position are handed over in one call.
                    deadlockConsumer.consumeDeadlockAndAdjustDatabaseParameters(
                        sqlDeadlock,
                        extractCondprmsToUpdate(rs));
                }
            }
            catch (Exception e) {
                // Prevent any malformatted xml errors (or similar errors caused by a deadlock graph) abort the polling
                PERIODIC_LOGGER.atWarn().atInterval(3600000L).withArguments(new Object[] {e, e})
                    .log("Failed to collect a SQL Server deadlock event: {}");
            }
        }

        /**
         * Both position keys are always put; their values are null when file_name is empty, which
         * is always the case for ring_buffer rows. File "f_1.xel" at offset 10240 yields those two
         * values.
         */
        private Map<Parameter, ParameterValue> extractCondprmsToUpdate(ResultSet rs)
            throws SQLException
        {
            Map<Parameter, ParameterValue> newParams = new HashMap<>();

            String fileName = rs.getString("file_name");
            ParameterValue initialFileNamePv = null;
            ParameterValue initialFileOffsetPv = null;
            if (StringUtils.isNotEmpty(fileName)) {
                long initialFileOffset = rs.getLong("file_offset");
                initialFileNamePv = new ParameterValue(fileName);
                initialFileOffsetPv = new ParameterValue(initialFileOffset);
            }
            newParams.put(Parameter.DEADLOCK_POLL_SQL_SERVER_EVENT_FILE_INITIAL_FILE_NAME, initialFileNamePv);
            newParams.put(Parameter.DEADLOCK_POLL_SQL_SERVER_EVENT_FILE_INITIAL_FILE_OFFSET, initialFileOffsetPv);
            return newParams;
        }
    }

    /**
     * SQL Server and Managed Instance use server-scoped session objects, while Azure SQL Database
     * uses database-scoped ones; a null type makes the switch throw NullPointerException.
     */
    private String getScope(final DatabaseType databaseType) {
        switch (databaseType) {
            case SQLSERVER:
            case AZURESQLMI:
                return "server";
            case AZURESQLDB:
                return "database";
            default:
                // Every other type is rejected, so no session DDL or polling query is built for
                // it.
                throw new IllegalArgumentException("Deadlock Polling is not supported for " + databaseType.toString()
                    + " database type.");
        }
    }
}
