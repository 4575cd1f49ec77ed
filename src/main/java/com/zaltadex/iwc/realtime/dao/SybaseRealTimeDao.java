/*
 * Reads live Sybase session, blocking and locking data, and kills a session by id. Session and
 * blocking reads share one multi-statement batch, built lazily into instance fields. The batch
 * runs an optional monProcessProcedures select, then a sysprocesses/monProcess join with WHERE
 * fragments appended, then a monProcessSQLText select. getSybaseSessionData reads the result sets
 * in that order. It builds a column map per spid, overlays the procedure frame with the highest
 * ContextID, and merges SQL text fragments or a procedure-and-line label. It then emits each row
 * either into a session list or into a blocking map keyed by spid. Both init methods must run
 * before any query is composed, because queries mix fragments from each.
 */
package com.zaltadex.iwc.realtime.dao;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.util.SybaseUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.RealTimeSessionProperties;
import com.zaltadex.iwc.core.dao.MultiDatabaseTypeSQLExceptionTranslator;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.realtime.RealTimeBlockingRawData;
import com.zaltadex.iwc.realtime.RealTimeLockingDataStoredProcResult;
import com.zaltadex.iwc.realtime.RealTimeNameValuePair;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.Assert;

/**
 * {@link RealTimeDao} implementation for Sybase DB
 *
 */
public class SybaseRealTimeDao extends AbstractRealTimeDao {

  /* Real time constants */
  private static final String SYBASE_COL_KEY_NAME = "SPID";
  private static final String SYBASE_COL_STATUS_NAME = "cmd";
  private static final String SYBASE_COL_SQL_TEXT_NAME = "Last_Executed";
  private static final String SYBASE_COL_WAIT_EVENT = "WaitEvent";
  private static final String SYBASE_BACKGROUND_VALUE = "BACKGROUND";
  private static final String SYBASE_IDLE_VALUE = "AWAITING COMMAND";
  /**
   * Alias given to SPID in the procedure and SQL text selects. The alias text also appears in the
   * batch this DAO sends, so finding it inside fetched SQL text identifies the connection running
   * the query.
   */
  private static final String SYBASE_ZALTADEX_SPID = "spidZaltadexRealTime";
  /**
   * Columns copied first, in this order, into each session map; every other result column is
   * appended after them by name. The SQL text column is not read from the row: it is seeded empty
   * and filled later from monProcessSQLText.
   */
  private static final String[] SESSION_SYBASE_COLUMNS_ORDER = {"spid", "Login",
      "hostname", "program_name", "DBName", SYBASE_COL_WAIT_EVENT,
      SYBASE_COL_STATUS_NAME, SYBASE_COL_SQL_TEXT_NAME, "session_type"};

  /**
   * Marks a session whose SQL text has not been merged yet; it is compared by equals to decide
   * between replacing the value and appending to it.
   */
  private static final String EMPTY_SQL_TEXT = "";

  /**
   * Query fragments stay null until the init methods run; each public reader tests one of them as
   * its built-yet flag and then calls both init methods.
   */
  private String active_sessions_sybase_count_sql;
  private String sybaseSessionQueryUseMonProcessProcedureLineNumber;
  private String sybaseSessionQueryUseMonProcessLineNumber;
  private String sybaseSessionQueryNoMonProcessProcedures;
  private String sybaseSessionNotBackgroundQuery;
  private String sybaseSessionActiveQuery;
  private String sybase_filter_idle_sessions;
  private String sybaseSessionSqlActiveQuery;
  private String sybaseSessionNotCurrentQuery;

  /* Locking related constants */
  private static final String LOCKING_SYBASE_SQL = "sp_lock";
  private static final String KILL_SESSION_SYBASE_SQL = "KILL ";

  /**
   * Session ids must be digits only; matches() tests the whole string, so "12 x" is rejected
   * before the id is concatenated into KILL.
   */
  private static final Pattern SESSION_FORMAT_PATTERN = Pattern.compile("\\d+");

  /**
   * Counts sessions that are not background, not the current connection and not idle; the filter
   * argument is never consulted, so all three conditions always apply.
   */
  @Override
  public int getSessionCount(MonitoredDatabase db, DataSource dataSource,
      RealTimeSessionProperties filter) throws DataAccessException {
    if (active_sessions_sybase_count_sql == null) {
      initSybaseSessionQueries();
      initSybaseSessionSQLQuery();
    }

    // The count query joins monProcess, so cmd, BatchID and WaitEventID used by the active and
    // idle fragments resolve. The idle fragment begins with "and" and must follow the active
    // fragment.
    String query = active_sessions_sybase_count_sql + " where "
        + sybaseSessionNotBackgroundQuery + " and " + sybaseSessionNotCurrentQuery;

    // filter out idle sessions
    query += " and " + sybaseSessionActiveQuery + sybase_filter_idle_sessions;

    return queryForObject(query, null, dataSource, db.getDatabaseType(), Integer.class);
  }

  @Override
  public List<List<RealTimeNameValuePair>> getSessions(MonitoredDatabase db,
      DataSource dataSource, RealTimeSessionProperties filter) throws DataAccessException {
    if (sybaseSessionQueryUseMonProcessLineNumber == null) {
      initSybaseSessionQueries();
      initSybaseSessionSQLQuery();
    }

    String query;

    // Picks one of three batches. With procedures and monProcess line numbers, the procedure
    // select omits LineNumber and the line comes from the linenum column. With procedures but not
    // line numbers, it includes LineNumber. Without procedures, only the sysprocesses join runs.
    final boolean useMonProcessProcedures = isUseMonProcessProceduresTable(db);
    final boolean useMonProcessLineNumber = isUseMonProcessLineNumber(db);

    if (useMonProcessProcedures) {
      if (useMonProcessLineNumber) {
        query = sybaseSessionQueryUseMonProcessLineNumber;
      } else {
        query = sybaseSessionQueryUseMonProcessProcedureLineNumber;
      }
    } else {
      query = sybaseSessionQueryNoMonProcessProcedures;
    }

    // filter out internal and idle sessions in the session query as requested
    boolean showInternal = filter.showInternalSessions();
    boolean showInactive = filter.showInactiveSessions();

    // With neither flag set, the clause is " where  suid != 0  and  cmd <> 'AWAITING COMMAND' ...
    // BatchID > 0  and WaitEventID not in (...)". With both flags set, no WHERE is added at all.
    if (!showInternal) {
      query += " where " + sybaseSessionNotBackgroundQuery;
      if (!showInactive) {
        query += " and " + sybaseSessionActiveQuery + sybase_filter_idle_sessions;
      }
    } else if (!showInactive) {
      query += " where " + sybaseSessionActiveQuery + sybase_filter_idle_sessions;
    }

    // always get sql_text
    query += '\n' + sybaseSessionSqlActiveQuery;

    List<List<RealTimeNameValuePair>> result = new ArrayList<List<RealTimeNameValuePair>>();

    // The newline makes the SQL text select a separate statement whose result set arrives last; it
    // is unfiltered, and rows for spids missing from the session map are skipped later.
    // showInactive decides whether the caller's own session is dropped or marked idle;
    // blockingMode false sends rows into result.
    getSybaseSessionList(query, db, dataSource, showInactive, false,
        isIncludeSQLTextWithProcedure(db), useMonProcessLineNumber, useMonProcessProcedures, null,
        result);

    return result;
  }

  /**
   * Runs the same batch with no WHERE fragments, so background and idle sessions are all available
   * to blocking analysis. Rows are keyed by spid and then passed to processBlockingMap.
   */
  @Override
  public Map<String, RealTimeBlockingRawData> getBlockingData(MonitoredDatabase db,
      DataSource dataSource) {

    if (sybaseSessionQueryUseMonProcessLineNumber == null) {
      initSybaseSessionQueries();
      initSybaseSessionSQLQuery();
    }

    String query;

    final boolean useMonProcessProcedures = isUseMonProcessProceduresTable(db);
    final boolean useMonProcessLineNumber = isUseMonProcessLineNumber(db);

    if (useMonProcessProcedures) {
      if (useMonProcessLineNumber) {
        query = sybaseSessionQueryUseMonProcessLineNumber;
      } else {
        query = sybaseSessionQueryUseMonProcessProcedureLineNumber;
      }
    } else {
      query = sybaseSessionQueryNoMonProcessProcedures;
    }

    // always get sql_text
    query += '\n' + sybaseSessionSqlActiveQuery;

    Map<String, RealTimeBlockingRawData> blockingMap = new HashMap<String, RealTimeBlockingRawData>();

    // showInactive is true here, so the caller's own session is kept and marked idle instead of
    // being removed.
    getSybaseSessionList(query, db, dataSource, true, true, isIncludeSQLTextWithProcedure(db),
        useMonProcessLineNumber, useMonProcessProcedures, blockingMap, null);

    Map<String, RealTimeBlockingRawData> result = processBlockingMap(blockingMap);

    return result;
  }

  @Override
  public List<List<RealTimeNameValuePair>> getLockingData(MonitoredDatabase db, DataSource ds,
      MutableBoolean unknownObjects) throws DataAccessException {

    // Reset first, so the flag reads false if the stored procedure call throws.
    unknownObjects.setValue(false);

    // Runs sp_lock through LockingDataStoredProcedure, capped at LOCKING_MAX_RECORDS rows; a null
    // result becomes an empty list.
    RealTimeLockingDataStoredProcResult lockingData =
        new LockingDataStoredProcedure(ds, LOCKING_SYBASE_SQL, DatabaseType.SYBASE,
            LOCKING_MAX_RECORDS).getLockingData();

    List<List<RealTimeNameValuePair>> result = lockingData.getResults();

    unknownObjects.setValue(lockingData.hasUnknownObjectNames());

    if (result != null) {
      return result;
    }

    return new ArrayList<List<RealTimeNameValuePair>>();
  }

  @Override
  public void killSession(MonitoredDatabase db, DataSource ds, String sessionId)
      throws DataAccessException {
    if (!SESSION_FORMAT_PATTERN.matcher(sessionId).matches()) {
      throw new IllegalArgumentException("The Session ID " + sessionId
          + " is not in the correct format");
    }

    // Logged at info before execution, so the statement is recorded even when execution fails.
    String sql = KILL_SESSION_SYBASE_SQL + sessionId;
    logger.info("Kill session sql: [{}]", sql);
    execute(sql, ds, db.getDatabaseType());
  }

  private void initSybaseSessionQueries()
  {
    StringBuilder procedureSQLBuilder = new StringBuilder();
    // Builds the optional procedure select shared by two batch variants; the monitoring table
    // names come from SybaseUtils.
    String monProcessProceduresTable = SybaseUtils.getMonitoringTableName("monProcessProcedures");

    procedureSQLBuilder.append("SELECT ").append(SYBASE_COL_KEY_NAME).append(" ")
    .append(SYBASE_ZALTADEX_SPID).append(", KPID, ContextID, DBName, ");
    // These extra columns are fetched only while trace logging is on, and are used only by the
    // toMap trace output.
    if(logger.isTraceEnabled()) {
      procedureSQLBuilder.append("DBID, OwnerUID, ObjectID, PlanID, OwnerName, ObjectType, ");
    }
    procedureSQLBuilder.append("LineNumber, ")
    .append("ObjectName FROM ")
    .append(monProcessProceduresTable).append('\n');

    String procedureSQL = procedureSQLBuilder.toString();

    String monProcessTable = SybaseUtils.getMonitoringTableName("monProcess");

    // session_type is BACKGROUND for suid 0 and USER otherwise; only a few monProcess columns are
    // added to all sysprocesses columns.
    StringBuilder builder = new StringBuilder();

    // select statement for sysprocesses with reduced columns
    builder.append("select ")
    .append("case suid when 0 then '").append(SYBASE_BACKGROUND_VALUE).append("' ")
    .append("ELSE 'USER' end session_type, ")
    .append("master..sysprocesses.*, ")
    .append(monProcessTable).append(".DBName, ")
    .append(monProcessTable).append(".Login, ")
    .append(monProcessTable).append(".WaitEventID ").append(SYBASE_COL_WAIT_EVENT).append(", ")
    .append(monProcessTable).append(".BatchID ");

    // A left outer join keeps sysprocesses rows that have no monProcess row; their DBName, Login,
    // WaitEvent and BatchID come back null.
    builder.append("from ").append("master..sysprocesses ")
    .append("left outer join ").append(monProcessTable)
    .append(" on ").append(monProcessTable).append(".SPID = ").append("sysprocesses.spid");

    builder.append('\n');
    String processSQL = builder.toString();
    // The batch with LineNumber in the procedure select, used when monProcess line numbers are
    // disabled.
    sybaseSessionQueryUseMonProcessProcedureLineNumber = procedureSQL + processSQL;

    // Removing "LineNumber," drops that column when the line number is read from sysprocesses
    // linenum instead.
    sybaseSessionQueryUseMonProcessLineNumber = procedureSQL.replace("LineNumber,", "") + processSQL;
    sybaseSessionQueryNoMonProcessProcedures = processSQL;

    // build active sessions count query
    builder = new StringBuilder();
    // Counts over the same join as the session query, so the same WHERE fragments are valid for
    // both.
    builder.append("select count(1) from master..sysprocesses ")
    .append("left outer join ").append(monProcessTable)
        .append(" on ").append(monProcessTable).append(".SPID = sysprocesses.spid");
    active_sessions_sybase_count_sql = builder.toString();
  }

  /**
   * Builds the SQL text select and the WHERE fragments. The ORDER BY SPID, LineNumber,
   * SequenceInLine returns each spid's fragments together and in text order; the merge loop relies
   * on that order to join fragments and insert line breaks.
   */
  private void initSybaseSessionSQLQuery() {
    StringBuilder sqlBuilder = new StringBuilder(500);
    sqlBuilder.append("SELECT ").append(SYBASE_COL_KEY_NAME).append(" ").append(SYBASE_ZALTADEX_SPID)
    .append(", KPID, BatchID, LineNumber, SequenceInLine, SQLText ")
        .append(SYBASE_COL_SQL_TEXT_NAME)
        .append(" FROM ").append(SybaseUtils.getMonitoringTableName("monProcessSQLText"))
        .append(" ORDER BY SPID, LineNumber, SequenceInLine ASC").append('\n');
    sybaseSessionSqlActiveQuery = sqlBuilder.toString();
    logger.debug("Sybase SQL Session query is [{}]", sybaseSessionSqlActiveQuery);

    StringBuilder sybaseSessionNotBkgroundQueryBuilder = new StringBuilder(64);
    sybaseSessionNotBkgroundQueryBuilder.append(" suid != 0 ");
    sybaseSessionNotBackgroundQuery = sybaseSessionNotBkgroundQueryBuilder.toString();

    // Excludes the connection running the query via @@SPID; only the count query uses this
    // fragment.
    sybaseSessionNotCurrentQuery = " " + SybaseUtils.getMonitoringTableName("sysprocesses")
        + ".spid <> @@SPID ";

    StringBuilder activeQueryBuilder = new StringBuilder(64);
    // A session is active when cmd is not AWAITING COMMAND, status is not sleeping and BatchID >
    // 0. A null BatchID from the left join fails the comparison, so unmatched rows drop out.
    activeQueryBuilder.append(" ").append(SYBASE_COL_STATUS_NAME).append(" <> '")
    .append(SYBASE_IDLE_VALUE).append("' ")
    .append("and master..sysprocesses.status <> 'sleeping' and BatchID > 0");
    sybaseSessionActiveQuery = activeQueryBuilder.toString();

    StringBuilder idleSyncQueryBuilder = new StringBuilder(64);
    // Excludes sessions whose wait event description marks a waitfor or a wait for network input,
    // looked up in monWaitEventInfo. The leading "and" ties it to the active fragment.
    idleSyncQueryBuilder.append(" and WaitEventID not in (")
        .append("select WaitEventID from monWaitEventInfo")
        .append(" where Description in (")
        .append("'waiting for date or time in waitfor command',")
        .append("'waiting for incoming network data')) ");
    sybase_filter_idle_sessions = idleSyncQueryBuilder.toString();
  }

  /**
   * Test if the monitored database supports the LineNumber column in monProcess
   *
   * @param db The database
   * @return True if monProcess has the LineNumber column, false otherwise
   */
  private boolean isUseMonProcessLineNumber(MonitoredDatabase db) {
    // Returns true when the procedures table is not used, so the linenum column is the line
    // source. For a version of at least 12.5.3 a per-database parameter decides. Below that
    // version, or with an unknown version, the result is also true.
    if (!isUseMonProcessProceduresTable(db)) {
      return true;
    }

    DatabaseVersion version = db.getDatabaseVersion();
    if ((version != null) && (version.equalsOrGreater(new int[]{12, 5, 3}))) {
      return getParameterService().getDatabaseParameterValue(db.getId(),
          Parameter.SYBASE_USE_MON_PROCESS_LINE_NUMBER)
          .getBoolean();
    }

    return true;
  }

  /**
   * Test if the monitored database supports querying the monProcessProcedures table
   *
   * @param db The database
   * @return true if monProcessProcedures is supported, false otherwise
   */
  private boolean isUseMonProcessProceduresTable(MonitoredDatabase db) {
    DatabaseVersion version = db.getDatabaseVersion();
    // A null version is handled like an older version and yields true.
    if ((version != null) && (version.equalsOrGreater(new int[]{12, 5, 3}))) {
      return getParameterService().getDatabaseParameterValue(db.getId(),
          Parameter.SYBASE_USE_MON_PROCESS_PROCEDURES).getBoolean();
    }

    return true;
  }

  /**
   * Determine if the real time session should include the SQL Text in the runtime procedure call
   * stack (instead of only the procedure name and line number of the active sql in the stack)
   *
   * @param db The monitored database
   * @return True if the procedure call stack should include the SQL text, False otherwise
   */
  private boolean isIncludeSQLTextWithProcedure(MonitoredDatabase db) {
    return getParameterService().getDatabaseParameterValue(db.getId(),
        Parameter.SYBASE_INCLUDE_SQLTEXT_WITH_PROCEDURE).getBoolean();
  }

  /**
   * Opens a Spring-managed connection, sets two session options on a plain statement, and runs the
   * whole batch through one PreparedStatement. The result sets are handed to getSybaseSessionData.
   * When the first result is not a result set, a warning is turned into an SQLException; with no
   * warning, the call only logs.
   */
  private void getSybaseSessionList(String query, MonitoredDatabase db, DataSource dataSource,
      boolean showInactive, boolean blockingMode, boolean includeSQLTextWithProcedure, boolean monProcessLineNumber,
      boolean useMonProcessProceduresTable, Map<String, RealTimeBlockingRawData> blocking,
      List<List<RealTimeNameValuePair>> sessionList) throws DataAccessException {
    Connection con = null;
    Statement stmt = null;
    PreparedStatement ps = null;
    try {
      con = DataSourceUtils.getConnection(dataSource);
      stmt = con.createStatement();
      // Issued on the same connection before the batch, so the options apply to it.
      stmt.execute("SET QUOTED_IDENTIFIER OFF");
      stmt.execute("SET CIS_RPC_HANDLING ON");
      ps = con.prepareStatement(query);
      boolean gotResultSet = ps.execute();
      if (gotResultSet) {
        getSybaseSessionData(db, ps, showInactive, blockingMode, includeSQLTextWithProcedure,
            monProcessLineNumber, useMonProcessProceduresTable,
            blocking, sessionList);
      } else {
        SQLWarning warn = ps.getWarnings();
        if (warn != null) {
          throw new SQLException(warn.getMessage(), warn.getSQLState(), warn.getErrorCode());
        } else {
          logger.warn("The Sybase session query returned no result set!");
        }
      }
    } catch (SQLException e) {
      // Closes and releases before translating to a Spring DataAccessException; the finally block
      // runs again afterwards, and the Spring helpers tolerate null arguments.
      JdbcUtils.closeStatement(ps);
      DataSourceUtils.releaseConnection(con, dataSource);
      throw MultiDatabaseTypeSQLExceptionTranslator.getExceptionTranslator(DatabaseType.SYBASE)
          .translate("StatementCallback", query, e);
    } finally {
      JdbcUtils.closeStatement(stmt);
      JdbcUtils.closeStatement(ps);
      DataSourceUtils.releaseConnection(con, dataSource);
    }
  }

  /**
   * Reads up to three result sets in batch order: procedures when useMonProcessProcecuresTable is
   * set, then sysprocesses, then SQL text. Each getMoreResults call closes the previous set.
   */
  private void getSybaseSessionData(MonitoredDatabase db, PreparedStatement ps, boolean showInactive,
      boolean blockingMode, boolean includeSQLTextWithProcedure, boolean monProcessLineNumber, boolean useMonProcessProcecuresTable,
      Map<String, RealTimeBlockingRawData> blocking, List<List<RealTimeNameValuePair>> sessionList)
      throws SQLException {
    String raw_spid = null;
    ResultSet rst = null;
    try {
      // First resultset is from monProcessProcedures when that table is used
      rst = ps.getResultSet();

      // Keeps one frame per spid: the one with the highest ContextID. Rows with ContextID 1 and 2
      // for spid 15 keep frame 2 in either order; on equal ContextIDs the first row wins.
      Map<String, StackFrame> stackFrameMap = new HashMap<String, StackFrame>();
      if(useMonProcessProcecuresTable) {
        while(rst.next()) {
          if(logger.isTraceEnabled()) logger.trace("monProcessProcedures{}", toMap(rst));
          String spid = rst.getString(SYBASE_ZALTADEX_SPID);
          int contextID = rst.getInt("ContextID");
          StackFrame lastFrame = stackFrameMap.get(spid);

          if(lastFrame == null || lastFrame.getContextID() < contextID) {
            int lineNumber = 0;
            // The LineNumber column exists only in the batch chosen when monProcessLineNumber is
            // false; otherwise the frame line stays 0.
            if (!monProcessLineNumber) {
              lineNumber = rst.getInt("LineNumber");
            }
            stackFrameMap.put(spid,
                new StackFrame(contextID, lineNumber, StringUtils.ifNull(rst.getString("ObjectName"), null, 128), StringUtils.ifNull(rst.getString("DBName"), null, 128)));
          }
        }

        // The next result must be a result set. Otherwise Spring's Assert throws
        // IllegalArgumentException, which the SQLException handler in getSybaseSessionList does
        // not translate.
        Assert.isTrue(ps.getMoreResults(Statement.CLOSE_CURRENT_RESULT),
            "Got no results for monProcessProcedures!");
        rst = ps.getResultSet();
      }
      ResultSetMetaData metaData = rst.getMetaData();

      // The LinkedHashMap keeps sysprocesses row order for the output. A repeated spid replaces
      // the earlier map but keeps its position.
      Map<String, Map<String,RealTimeNameValuePair>> sessionItems = new LinkedHashMap<String, Map<String,RealTimeNameValuePair>>();

      // Holds the previous SQL text row's LineNumber, shared across all spids in the loop.
      int lineNumber = 0;

      int count = metaData.getColumnCount();
      while (rst.next()) {
        Map<String,RealTimeNameValuePair> columnListMap = new LinkedHashMap<String,RealTimeNameValuePair>();
        if(logger.isTraceEnabled()) logger.trace("+sysProcess{}", toMap(rst));
        if (StringUtils.hasText(SYBASE_COL_KEY_NAME)) {
          // The key is read by the SPID label; the map then holds separate "SPID" and "spid"
          // entries, because keys are case-sensitive.
          String key = rst.getString(SYBASE_COL_KEY_NAME);
          raw_spid = key;
          columnListMap.put(SYBASE_COL_KEY_NAME, new RealTimeNameValuePair(SYBASE_COL_KEY_NAME,
              key));
        }
        // A column missing from this result set makes getString throw; the failure is caught per
        // column, so the row keeps its other columns.
        for (String col : SESSION_SYBASE_COLUMNS_ORDER) {
          try {
            if (col.equalsIgnoreCase(SYBASE_COL_SQL_TEXT_NAME)) {
              columnListMap.put(col, new RealTimeNameValuePair(col, EMPTY_SQL_TEXT));
              continue;
            }

            String value = rst.getString(col);
            columnListMap.put(col, new RealTimeNameValuePair(col, value));
          } catch (Exception e) {
            // if a column is not found, just let it go.
            logger.warn("Unable to add column for RealTime data. ", e);
          }
        }
        /* adding the rest of columns not defined in the column name list */
        for (int idx = 1; idx < count + 1; idx++) {
          String columnName = metaData.getColumnName(idx);

          // columnNameExists is an exact, case-sensitive test, so only names written exactly as in
          // the order list are skipped here.
          if (!columnNameExists(columnName)) {
            String value = rst.getString(idx);
            columnListMap.put(columnName, new RealTimeNameValuePair(columnName, value));
          }
        }

        sessionItems.put(raw_spid, columnListMap);
      }

      // set procedure names and line numbers
      for(Map.Entry<String, StackFrame> stackFrameEntry : stackFrameMap.entrySet()) {
        // Frames for spids filtered out of the session query are skipped. So are frames with no
        // name or a name starting with "*".
        String spid = stackFrameEntry.getKey();
        Map<String,RealTimeNameValuePair> columnMap = sessionItems.get(spid);
        if(columnMap == null) continue;

        StackFrame stackFrame = stackFrameEntry.getValue();


        String procedureName = stackFrame.getProcedureName();
        if(procedureName == null) continue;
        if(procedureName.startsWith("*")) continue;

        int lineNumberFound = 0;
        RealTimeNameValuePair LineNumberColumn = columnMap.get("linenum");
        // With monProcess line numbers, linenum is parsed as is. Otherwise the frame's line is
        // used, and a differing linenum value is only traced.
        if(monProcessLineNumber) {
          if (LineNumberColumn != null) {
            lineNumberFound = Integer.parseInt(LineNumberColumn.getValue());
          }
        } else {
          lineNumberFound = stackFrame.getLineNumber();
          Integer returnedLineNumber = null;
          try {
            returnedLineNumber = Integer.valueOf(LineNumberColumn.getValue());
          } catch(Exception ex) {
          }

          if(returnedLineNumber != null && returnedLineNumber.intValue() != lineNumberFound) {
            logger.trace("monProcess LineNumber [{}] does not match monProcessProcedures LineNumber [{}] for {}",
                returnedLineNumber, lineNumberFound, spid);
          }
        }

        // A frame with DBName "sales" and ObjectName "p_load" yields "sales.p_load". This entry is
        // used only by the merge step and is skipped in the output.
        columnMap.put("procedureName", new RealTimeNameValuePair("procedureName", stackFrame.getDisplayProcedureName()));
        if (lineNumberFound > 0 && LineNumberColumn != null) {
          LineNumberColumn.setValue(String.valueOf(lineNumberFound));
        }
      }

      // add sql text
      Assert.isTrue(ps.getMoreResults(Statement.CLOSE_CURRENT_RESULT),
          "Got no results for monProcessSQLText!");
      rst = ps.getResultSet();
      // Only the first SQL text row containing the alias is treated as the current session.
      boolean currentSessionFound = false;
      while (rst.next()) {
        if(logger.isTraceEnabled()) logger.trace("+monProcessSQLText{}", toMap(rst));
        String spid = rst.getString(SYBASE_ZALTADEX_SPID);
        Map<String,RealTimeNameValuePair> columnMap = sessionItems.get(spid);
        if(columnMap == null) continue;

        int newLineNumber = rst.getInt("LineNumber");
        // For rows at LineNumber 1, 1, 2, only the third row counts as a change; it gets a newline
        // before its text.
        boolean lineNumberChanged = (lineNumber > 0) && (newLineNumber > 1) && (lineNumber != newLineNumber);
        lineNumber = newLineNumber;

        String newBatchID = rst.getString("BatchID");
        RealTimeNameValuePair BatchIDColumn = columnMap.get("BatchID");
        String currentBatchID = null;
        if(BatchIDColumn != null) {
          currentBatchID = BatchIDColumn.getValue();
        }
        // Compares BatchID values as strings; a null on either side never matches.
        boolean matchedBatchID = (newBatchID != null) && (newBatchID.equals(currentBatchID));

        boolean hasProcedureName = hasProcedureInfo(columnMap);
        boolean mergeSqlText;
        // With the parameter on, a session with procedure info gets raw text only for rows from
        // its current batch and gets the procedure label otherwise. With the parameter off, such a
        // session always gets the label.
        if(includeSQLTextWithProcedure) {
          // append sql text if the batch ID's match, or if the session does not have procedure info
          mergeSqlText = matchedBatchID || !hasProcedureName;
        } else {
          // append sql text if the session does not have procedure info
          mergeSqlText = !hasProcedureName;
        }

        if(mergeSqlText) {
          // getSessions and getBlockingData never add the @@SPID filter, so the caller's own
          // session is found here by the alias in its text.
          String sqlText = rst.getString(SYBASE_COL_SQL_TEXT_NAME);

          // sqlText contains 'spidZaltadexRealTime' meaning this is the current session.
          // We need to remove it from the filter in case the filter happened too late for
          // this fact to be caught earlier on
          if (!currentSessionFound && sqlText != null && sqlText.contains(SYBASE_ZALTADEX_SPID)) {
            currentSessionFound = true;
            if (!showInactive) {
              // remove the current session
              sessionItems.remove(spid);
              continue;
            } else {
              // mark the current session as idle
              columnMap.put(SYBASE_COL_STATUS_NAME, new RealTimeNameValuePair(SYBASE_COL_STATUS_NAME, SYBASE_IDLE_VALUE));
              columnMap.put("status", new RealTimeNameValuePair("status", "recv sleep"));
            }
          }

          logger.trace("Fetched additional sql text [{}] for session [{}]", sqlText, spid);

          RealTimeNameValuePair sqlTextColumn = columnMap.get(SYBASE_COL_SQL_TEXT_NAME);
          if(lineNumberChanged) {
            if(EMPTY_SQL_TEXT.equals(sqlTextColumn.getValue())) {
              sqlTextColumn.setValue("\n");
            } else {
              sqlTextColumn.setValue(sqlTextColumn.getValue() + "\n");
            }
          }

          if(EMPTY_SQL_TEXT.equals(sqlTextColumn.getValue())) {
            sqlTextColumn.setValue(sqlText);
          } else {
            sqlTextColumn.setValue(sqlTextColumn.getValue() + " " + sqlText);
          }
          if(!matchedBatchID)
            logger.trace("monProcess BatchID [{}] does not match monProcessSQLText BatchID [{}] for {}", currentBatchID, newBatchID, spid);
        } else {
          RealTimeNameValuePair LineNumberColumn = columnMap.get("linenum");
          RealTimeNameValuePair ProcedureNameColumn = columnMap.get("procedureName");

          columnMap.get(SYBASE_COL_SQL_TEXT_NAME).setValue(ProcedureNameColumn.getValue()+"(line "+LineNumberColumn.getValue()+")");
        }
      }

      // convert column map to 'List<List<RealTimeNameValuePair>>'
      Map<String, String> eventsMap = getEventMap(db);
      // getEventMap maps WaitEvent ids to descriptions; an empty id is looked up under a fixed
      // fallback key, and an id without a match is left as is.
      for(Map<String,RealTimeNameValuePair> columnMap : sessionItems.values()) {
        List<RealTimeNameValuePair> outColumnMap = new ArrayList<RealTimeNameValuePair>();

        RealTimeNameValuePair sqlTextColumn = columnMap.get(SYBASE_COL_SQL_TEXT_NAME);
        // Text beginning DYNAMIC_SQL is passed through SybaseUtils.cleanDyanmicSQL before output.
        if (isDynamicSQL(sqlTextColumn)) {
          sqlTextColumn.setValue(SybaseUtils.cleanDyanmicSQL(sqlTextColumn.getValue()));
        }

        for(RealTimeNameValuePair column : columnMap.values()) {
          if("procedureName".equals(column.getName()))
            continue;

          if (SYBASE_COL_WAIT_EVENT.equals(column.getName())) {
            String eventDesc = null;

            if (StringUtils.hasText(column.getValue())) {
              eventDesc = eventsMap.get(column.getValue());
            } else {
              eventDesc = eventsMap.get("-9999");
            }

            if (eventDesc != null) {
              column.setValue(eventDesc);
            }
          }

          outColumnMap.add(column);
        }

        // A blocked value that is empty or "0" becomes "", meaning no blocker; any other value is
        // kept as the blocking session id under the row's spid.
        if(blockingMode) {
          String spid = columnMap.get("spid").getValue();
          String blockingSession = columnMap.get("blocked").getValue();
          String waitEvent = columnMap.get(SYBASE_COL_WAIT_EVENT).getValue();

          if(!StringUtils.hasText(blockingSession) || ("0".equals(blockingSession))) {
            blockingSession = "";
          }
          blocking.put(spid, new RealTimeBlockingRawData(spid, blockingSession, waitEvent, outColumnMap));
        } else {
          sessionList.add(outColumnMap);
        }
      }
    } finally {
      JdbcUtils.closeResultSet(rst);
    }
  }

  /**
   * Exact, case-sensitive match against the fixed column order list.
   */
  private boolean columnNameExists(String columnName) {
    for (String col : SESSION_SYBASE_COLUMNS_ORDER) {
      if (col.equals(columnName))
        return true;
    }
    return false;
  }

  /**
   * Tests if the SQL session columns contain relevant procedure info
   *
   * @param map The set of columns from the session
   * @return True if the session has procedure info, false otherwise
   */
  private boolean hasProcedureInfo(Map<String, RealTimeNameValuePair> map) {
    // Procedure info needs a linenum entry plus a procedureName entry with text; procedureName is
    // only added by the stack frame overlay.
    RealTimeNameValuePair lineNumber = map.get("linenum");
    RealTimeNameValuePair procedureName = map.get("procedureName");
    return ((lineNumber != null) && (procedureName != null) && (StringUtils.hasText(procedureName
      .getValue())));
  }

  private boolean isDynamicSQL(RealTimeNameValuePair sqlTextColumn) {
    // Null-safe: a null value counts as not dynamic.
    return ((sqlTextColumn.getValue() != null) && (sqlTextColumn.getValue()
        .startsWith("DYNAMIC_SQL")));
  }

  /**
   * Immutable record of one monProcessProcedures row; the frame with the highest ContextID per
   * spid supplies the procedure name and, optionally, the line number.
   */
  private static class StackFrame
  {
    private final int contextID;
    private final int lineNumber;
    private final String procedureName;
    private final String dbName;

    public StackFrame(int contextID, int lineNumber, String procedure, String dbName) {
      this.contextID = contextID;
      this.lineNumber = lineNumber;
      this.procedureName = procedure;
      this.dbName = dbName;
    }

    public int getContextID() {
      return contextID;
    }

    public int getLineNumber() {
      return lineNumber;
    }

    public String getProcedureName() {
      return procedureName;
    }

    /**
     * Prefixes the database name and a dot only when dbName has text, giving a qualified procedure
     * name.
     */
    public String getDisplayProcedureName() {
      if(StringUtils.hasText(dbName)) {
        return dbName + '.' + procedureName;
      } else {
        return procedureName;
      }
    }
  }

}
