/*
 * Polls a Sybase server's monitoring tables with one multi-statement batch and turns each
 * qualifying session into a SQLWaitEvent, then sends all of them as one SQLWaitEventList per poll.
 * getQuickPollQuery builds the batch lazily from per-database parameters and server-version
 * checks. doQP runs the batch and hands the statement to process, which reads the result sets in a
 * fixed order: optional mdaconfig freeze begin, optional monProcessProcedures, monProcess,
 * monProcessSQLText, monProcessLookup, then optional freeze end. Two maps keyed by SPID carry
 * state between result sets: stackFrameMap holds procedure frames and waitEventMap holds events,
 * and both are emptied after every poll. The statement order in initQuickPollSql and the read
 * order in process must stay in step.
 */
package com.zaltadex.idc.database.service.quickpoll;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.domain.SQLWaitEventList;
import com.zaltadex.idc.util.SQLHashUtils;
import com.zaltadex.idc.util.SybaseUtils;
import com.zaltadex.idc.util.Utils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.util.Assert;

/**
 * The QuickPoll task performs resource-intensive monitoring of database activity
 * (via SQL queries) in near-real-time.
 */
public class SybaseQuickPollService4 extends AbstractQuickPollService
{

	/**
	 * Per-row trace logger: a "+" prefix marks rows that reach an event and a "-" prefix marks
	 * rows that are dropped.
	 */
	private static final Logger QP_LOGGER = LoggerFactory.getLogger("com.zaltadex.idc.sybase.QP");

	/**
	 * Column alias given to SPID in every statement of the batch, and rows are read back by this
	 * alias. Because it appears in the poll's own SQL text, isQuickPollSQL uses it to drop the
	 * monitoring session itself.
	 */
	public static final String CONFIOIGNITE = "confioignite";
	/**
	 * The freeze begin and end statements bracket the monitoring selects when isUseMdaConfigFreeze
	 * is set. Each returns a one-row result set that process only logs.
	 */
	private static final String MDACONFIG_FREEZE_END_SQL = "SELECT mdaconfig('freeze','end')\n";
	private static final String MDACONFIG_FREEZE_BEGIN_SQL = "SELECT mdaconfig('freeze','begin')\n";

	private static final String AWAITING_COMMAND = "AWAITING COMMAND";
	private static final String OMNI_SERVER = "OmniServer";
	/**
	 * Stored as tertiary when monProcess disagrees with monProcessSQLText on BatchID or with
	 * monProcessProcedures on LineNumber.
	 */
	private static final Long INACCURATE_FLAG = 1L;
	
	/**
	 * Cached by initQuickPollQuery on the first getQuickPollQuery call. These flags decide both
	 * which columns the batch selects and how process reads them, so the two must agree.
	 */
	private boolean isIncludeSQLTextWithProcedure;
	private boolean isIncludeDbIdInHash;
	private boolean isIncludePipeInHash;
	private boolean isLockingEnabled;
	/**
	 * When true, the line number comes from monProcess, and monProcessProcedures is queried
	 * without its LineNumber column.
	 */
	private boolean isUseMonProcessLineNumber;
	private boolean isUseMonProcessProcedures;
	private boolean isUseMdaConfigFreeze;
	private boolean supportLongProcName;
	
	/**
	 * Wait events of the current poll, keyed by SPID
	 */
	private HashMap<String, SQLWaitEvent> waitEventMap = new HashMap<String, SQLWaitEvent>();

	/**
	 * Procedure frame per SPID taken from monProcessProcedures. Only the row with the largest
	 * ContextID is kept.
	 */
	private HashMap<String, StackFrame> stackFrameMap = new HashMap<String, StackFrame>();

	private void initQuickPollQuery()
	{
		
		this.isIncludeSQLTextWithProcedure = isIncludeSQLTextWithProcedure();
		this.isIncludeDbIdInHash = isIncludeDbIdInHash();
		this.isIncludePipeInHash = isIncludePipeInHash();
		this.isLockingEnabled = isLockingEnabled();
		this.isUseMonProcessProcedures = isUseMonProcessProcedures();
		
		// Without monProcessProcedures, monProcess is the only source of line numbers, so this
		// flag is forced on.
		if (!isUseMonProcessProcedures) {
		    this.isUseMonProcessLineNumber = true;
		} 
		else {
		    this.isUseMonProcessLineNumber = isUseMonProcessLineNumber();
		}
		this.isUseMdaConfigFreeze = isUseMdaConfigFreeze();
		this.supportLongProcName = isSupportingLongProcNames();

		// Runs after the flags are set because the generated SQL depends on all of them.
		initQuickPollSql();
	}

	private void initQuickPollSql() {
	    
	    StringBuilder sb = new StringBuilder(1000);

	    if (isUseMdaConfigFreeze) {
	    	sb.append(MDACONFIG_FREEZE_BEGIN_SQL);
	    }
	    
	    if (isUseMonProcessProcedures) {
		    sb.append("SELECT SPID ").append(CONFIOIGNITE).append(", KPID, ContextID, ");
		    // These extra columns are only read back through toMap for trace output.
		    if (QP_LOGGER.isTraceEnabled()) {
		        sb.append("DBID, OwnerUID, ObjectID, PlanID, DBName, OwnerName, ObjectType, ");
		    }
		    
	        if (!isUseMonProcessLineNumber) {
		        sb.append("LineNumber, ");
	        }
		    if (supportLongProcName) {
		    	// object_name(ObjectID,DBID) resolves the name on the server and is aliased
		    	// ObjectName, so process reads the same column on either path.
		    	sb.append("object_name(ObjectID,DBID) ObjectName FROM ");
		    } else {
		    	sb.append("ObjectName FROM ");
		    }
		    sb.append(SybaseUtils.getMonitoringTableName("monProcessProcedures")).append('\n');
	    }
	    
	    sb.append("SELECT SPID ").append(CONFIOIGNITE).append(", KPID, BatchID, ContextID, LineNumber, FamilyID, Login, Application, Command, WaitEventID, DBName ");
	    if (isLockingEnabled) {
	        sb.append(", BlockingSPID ");
	    }
	    if (isIncludeDbIdInHash) {
	    	sb.append(", DBID  ");
	    }
        sb.append("FROM ").append(SybaseUtils.getMonitoringTableName("monProcess")).append('\n');
        sb.append("SELECT SPID ").append(CONFIOIGNITE).append(", KPID, BatchID, LineNumber, SequenceInLine, SQLText ");
        // The ordering delivers text fragments grouped by SPID, in line and then sequence order.
        // process depends on this when it appends fragments and inserts newlines.
        sb.append("FROM ").append(SybaseUtils.getMonitoringTableName("monProcessSQLText")).append(" ORDER BY SPID, LineNumber, SequenceInLine ASC").append('\n');
        sb.append("SELECT SPID ").append(CONFIOIGNITE).append(", KPID, ClientHost FROM ").append(SybaseUtils.getMonitoringTableName("monProcessLookup")).append('\n');
	    if (isUseMdaConfigFreeze) {
	    	sb.append(MDACONFIG_FREEZE_END_SQL);
	    }
	    // Cached, so later getQuickPollQuery calls return the same string without rebuilding it.
	    quickPollQuery = sb.toString();
        logger.trace("Quick poll query is [{}]", getQuickPollQuery());
	}

	@Override
	public long doQP()
	{
	    // One timestamp shared by every event of this poll, taken before the query runs.
	    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		Long quickPollIntevalCentis = getQuickPollIntervalCentis();
		Assert.notNull(quickPollIntevalCentis, "quick poll interval must not be null");
		String sql = getQuickPollQuery();

		DataSource ds = getMonitoredDatabaseDataSource();
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		long total = 0;

		try
		{
			con = DataSourceUtils.getConnection(ds);
			stmt = con.createStatement();
			// A zero or negative timeout leaves the statement's default in place.
			if (quickPollQueryTimeout > 0) {
				stmt.setQueryTimeout(quickPollQueryTimeout);
			}
			logger.trace("Executing quick poll query: {}", sql);
			long millis = TimingService.getStartTime();
			// execute returns true only when the first result is a result set. Otherwise a pending
			// warning is rethrown as an SQLException, and without a warning the poll only logs and
			// returns 0.
			boolean hasmore = stmt.execute(sql);
			TimingService.end(TimingEvent.QUICKPOLL_EXECUTE, millis, databaseID);
			if (hasmore) {
				total = process(stmt, timestamp, quickPollIntevalCentis);
			} else {
				SQLWarning warning = stmt.getWarnings();
				if (warning == null) {
					logger.warn("Quick poll query returned no result set!");
				} else {
					throw new SQLException(warning.getMessage(), warning.getSQLState(), warning.getErrorCode());
				}
			}
		} catch (SQLException ex) {
			// Resources are released here and the locals nulled, so the finally block does not
			// hand the same objects to cleanup again.
			cleanupDatabaseResources(ds, con, stmt, rs);
			ds = null;
			con = null;
			stmt = null;
			rs = null;
			// The translated exception propagates, and the finally block still runs.
			throw getExceptionTranslator().translate("QuickPoll", sql, ex);
		} finally {
			cleanupDatabaseResources(ds, con, stmt, rs);
			// blockedEventMap is reset on every exit, whether the poll succeeded or failed.
			blockedEventMap = Utils.clearHashMap(blockedEventMap);
		}
		logger.trace("Quick poll fetched [{}] total wait events.", total);
		return total;
	}

	@Override
	public AbstractQuickPollService.QuickPollResultSetHandler getQuickPollResultSetHandler(DatabaseType databaseType)
	{
		// No result-set handler is supplied; doQP reads every result set through process instead.
		return null;
	}

	@Override
	public String getQuickPollQuery()
	{
		// The first call reads all parameters and, when the freeze parameter is on, opens a
		// connection to probe mdaconfig support.
		if (quickPollQuery == null)
		{
			initQuickPollQuery();
		}
		return quickPollQuery;
	}
	
	/**
	 * Expects stmt to be positioned on the batch's first result set, and returns the count of
	 * events placed in the sent list. Both maps are cleared in the finally block even when an
	 * assertion or SQL error aborts the read.
	 */
	public long process(Statement stmt, Timestamp timestamp, Long quickPollIntevalCentis) throws SQLException {
		long total = 0;
		// Carries the previous row's LineNumber across monProcessSQLText rows, including across
		// SPID boundaries.
		int prevlinenum = 0;
		ResultSet rs = stmt.getResultSet();
		
		// mdaconfig result set
		if (isUseMdaConfigFreeze && rs.next()) {
			logger.trace("mdaconfig returned [{}]", rs.getInt(1));
		}

		try {
    		// Skips past the freeze-begin result, which leaves monProcessProcedures or monProcess
    		// current depending on the flag. A batch with too few results fails the Spring
    		// assertion with IllegalArgumentException.
    		if (isUseMdaConfigFreeze) {
    			if (isUseMonProcessProcedures) {
    				Assert.isTrue(stmt.getMoreResults(Statement.CLOSE_CURRENT_RESULT), "Got no more results for monProcessProcedures!");
    			} else {
    				Assert.isTrue(stmt.getMoreResults(Statement.CLOSE_CURRENT_RESULT), "Got no more results for monProcess!");
    			}
    			rs = stmt.getResultSet();
    		} 

    		// monProcessProcedures result set
    		if (isUseMonProcessProcedures) {
    			while (rs.next()) {
    				if (QP_LOGGER.isTraceEnabled()) {
    					QP_LOGGER.trace("monProcessProcedures{}", toMap(rs));
    				}
    				String sessionID = rs.getString(CONFIOIGNITE);
    				int contextID = rs.getInt("ContextID");
    				String key = getWaitEventKey(sessionID);

    				StackFrame oldFrame = stackFrameMap.get(key);
    				// Example: for SPID 15 with ContextID rows 1 then 2, the frame for 2 replaces
    				// the one for 1. A later row with ContextID 1 does not replace it, and an
    				// equal ContextID keeps the first row.
    				if (oldFrame == null || oldFrame.getContextID() < contextID) {
    					int lineNumber = 0;
    					// When monProcess supplies line numbers, the column is not selected here,
    					// so the frame keeps 0.
    					if (!isUseMonProcessLineNumber) {
    						lineNumber = rs.getInt("LineNumber");
    					}
    					StackFrame newFrame = new StackFrame(contextID, 
    							lineNumber, 
    							StringUtils.ifNull(rs.getString("ObjectName"), null, 128));
    					stackFrameMap.put(key, newFrame);
    				}
    			}
    		}

    		// monProcess result set
    		if (isUseMonProcessProcedures) {
    			// Advances from monProcessProcedures to monProcess.
    			Assert.isTrue(stmt.getMoreResults(Statement.CLOSE_CURRENT_RESULT), "Got no more results for monProcess!");
    			stmt.getResultSet();
    		} 
    		// rs is re-read from the statement here, which covers both the path with
    		// monProcessProcedures and the path without it.
    		for (rs = stmt.getResultSet(); rs.next();) {
    			String sessionID = rs.getString(CONFIOIGNITE);
    			String key = getWaitEventKey(sessionID);

    			SQLWaitEvent wait = waitEventMap.get(key);
    			// Only the first monProcess row for an SPID creates an event.
    			if (wait == null)
    			{
    				// test exclusivity
    				if (rs.getInt("FamilyID") > 0 || rs.getInt("BatchID") <= 0) {
    					if (QP_LOGGER.isTraceEnabled()) {
    						QP_LOGGER.trace("-monProcess{}", toMap(rs));
    					}
    					// A skipped session gets no event, so its rows in the later result sets
    					// are ignored as well.
    					continue;
    				}

    				String name = StringUtils.ifNull(rs.getString("Application"), "No Program Name", 700);
    				// Sessions whose application name starts with OmniServer are dropped in the
    				// same way.
    				if (name.startsWith(OMNI_SERVER)) {
    					continue;
    				}
    				if (QP_LOGGER.isTraceEnabled()) {
    					QP_LOGGER.trace("+monProcess{}", toMap(rs));
    				}
    				// A null WaitEventID falls back to cpuID, the same as the value "0" below.
    				String wait_event = StringUtils.ifNull(rs.getString("WaitEventID"), cpuID, 700);
    				String module = StringUtils.ifNull(rs.getString("DBName"), "No Database", 700);
    				String osuser = StringUtils.ifNull(rs.getString("Login"), "No Login", 700);
    				// Replace "0" wait event (CPU) with the CPU event
    				if ("0".equals(wait_event)) {
    					wait_event = cpuID;
    				}
    				List<String> eventTypesToExclude = getSqlWaitEventDao().getExcludedEventTypeList();
    				wait = new SQLWaitEvent(getMonitoredDatabaseProperties().getDatabaseType(), eventTypesToExclude);
    				wait.setInterval(quickPollIntevalCentis);
    				wait.setTimestamp(timestamp);
    				wait.setSessionID(sessionID);
    				wait.setOsUsername(module);
    				wait.setDbUsername(osuser);
    				wait.setProgramName(name);
    				wait.setWaitEvent(wait_event);
    				// BatchID becomes primary and the monProcess LineNumber becomes secondary.
    				// Both are compared later against monProcessSQLText and monProcessProcedures.
    				wait.setPrimary(getLong(rs, "BatchID"));
    				wait.setSecondary(getLong(rs, "LineNumber"));
    				wait.setCommand(rs.getString("Command"));
    				// Text starts empty and is built up by appending fragments from
    				// monProcessSQLText.
    				wait.setSqlText("");
    				wait.setMachineName("No Host Name");
    				if (isLockingEnabled) {
    					wait.setBlockingSessionID(getLong(rs, "BlockingSPID"));
    				}
    				if (isIncludeDbIdInHash) {
    					wait.setQueryDbId(rs.getLong("DBID"));
    				}
    				// get returned null for this key just above, so put must also return null;
    				// this guard checks that invariant.
    				SQLWaitEvent existingObj = waitEventMap.put(key, wait);
    				if (existingObj != null) {
    					throw new IllegalStateException("an internal error occurred");
    				}
    			} 
    			else
    			{
    				String spid = rs.getString("KPID");
    				// For duplicate rows, the first row's event is kept and later rows are only
    				// logged.
    				logger.warn("Got multiple rows for a single SPID [{}], KPID [{}]!", sessionID, spid);
    			}
    		}

    		// Now that we have both stackFrameMap and waitEventMap, then we can process procedure
    		// info
    		for (String key : stackFrameMap.keySet()) {
    			// Frames for SPIDs that were skipped in monProcess have no event and are ignored.
    			SQLWaitEvent wait = waitEventMap.get(key);
    			if (wait != null) {
    				StackFrame frame = stackFrameMap.get(key);
    				String procedureName = frame.getProcedureName();
    				// Names starting with "*" are not treated as procedures, so the event keeps no
    				// procedure info from this frame.
    				if (procedureName != null && !procedureName.startsWith("*")) {
    					int lineNumber = 0; // 0 means, no line info
    					Long monProcLineNum = wait.getSecondary();
    					if (isUseMonProcessLineNumber) {
    						if (monProcLineNum != null) {
    							lineNumber = monProcLineNum.intValue();
    						}
    					} else {
    						// when using monProcessProcedures, we always have LineNumber
    						lineNumber = frame.getLineNumber();
    						if (monProcLineNum != null && monProcLineNum.intValue() != lineNumber) {
    							logger.trace("monProcess LineNumber [{}] does not match monProcessProcedures LineNumber " + 
    									"[{}] for {}", new Object[] {monProcLineNum, lineNumber, wait});
    							wait.setTertiary(INACCURATE_FLAG);
    						}
    					}
    					wait.setModule(procedureName);
    					wait.setProcedureName(procedureName);
    					// A line number of 0 leaves the event's line number unset.
    					if (lineNumber > 0) {
    						wait.setLineNumber(lineNumber);
    					}
    				}
    			}
    		}

    		// monProcessSQLText result set
    		Assert.isTrue(stmt.getMoreResults(Statement.CLOSE_CURRENT_RESULT), "Got no more results for monProcessSQLText!");
    		for (rs = stmt.getResultSet(); rs.next();) {
    			String sessionID = rs.getString(CONFIOIGNITE);
    			int lineNum = rs.getInt("LineNumber");
    			boolean newline = ((prevlinenum > 0) && (lineNum > 1) && (prevlinenum != lineNum));
    			prevlinenum = lineNum;

    			String key = getWaitEventKey(sessionID);
    			SQLWaitEvent wait = waitEventMap.get(key);
    			if (wait != null) {
    				if (QP_LOGGER.isTraceEnabled()) {
    					QP_LOGGER.trace("+monProcessSQLText{}", toMap(rs));
    				}
    				// SQL text is not needed when we already have procedure info,
    				// unless SQL text with procedures is included and the BatchID matches
    				boolean hasProcedureInfo = SybaseUtils.hasProcedureInfo(wait);
    				Long batchIDSQLText = getLong(rs, "BatchID");
    				Long primary = wait.getPrimary();
    				boolean isBatchIDSame = batchIDSQLText != null && batchIDSQLText.equals(primary);
    				boolean appendSQL = false; 
    				// With the flag on, text is appended when the BatchID matches or the event has
    				// no procedure info. With the flag off, text is appended only when there is no
    				// procedure info.
    				if (isIncludeSQLTextWithProcedure) {
    					if (isBatchIDSame || !hasProcedureInfo) {
    						appendSQL = true;
    					} 
    				} else {
    					if (!hasProcedureInfo) {
    						appendSQL = true;
    					}
    				}
    				if (appendSQL) {
    					String sqltext = rs.getString("SQLText");
    					logger.trace("Fetched additional sql text [{}] for session [{}]", sqltext, key);
    					if (newline) {
    						wait.appendSqlText("\n");
    					}
    					wait.appendSqlText(sqltext);

    					// Text appended from a different batch than the one monProcess reported
    					// marks the event as inaccurate.
    					if (!isBatchIDSame) {
    						logger.trace("monProcess BatchID [{}] does not match monProcessSQLText BatchID " + 
    								"[{}] for {}", new Object[] {primary, batchIDSQLText, wait});
    						wait.setTertiary(INACCURATE_FLAG);
    					}
    				} else {
    					// A fragment that is not appended clears all text gathered so far for this
    					// event.
    					wait.setSqlText("");
    				}
    			} else if (QP_LOGGER.isTraceEnabled()) {
    				QP_LOGGER.trace("-monProcessSQLText{}", toMap(rs));
    			}
    		}

    		// monProcessLookup result set
    		Assert.isTrue(stmt.getMoreResults(Statement.CLOSE_CURRENT_RESULT), "Got no more results for monProcessLookup!");
    		for (rs = stmt.getResultSet(); rs.next(); ) {
    			String key = 
    				getWaitEventKey(rs.getString(CONFIOIGNITE));
    			SQLWaitEvent wait = waitEventMap.get(key);
    			if (wait != null) {
    				if (QP_LOGGER.isTraceEnabled()) {
    					QP_LOGGER.trace("+monProcessLookup{}", toMap(rs));
    				}
    				// ClientHost replaces the "No Host Name" default set in monProcess; a null
    				// value keeps that default.
    				wait.setMachineName
    				(StringUtils.ifNull(rs.getString("ClientHost"), "No Host Name", 700));
    			} else if (QP_LOGGER.isTraceEnabled()) {
    				QP_LOGGER.trace("-monProcessLookup{}", toMap(rs));
    			}
    		}

    		// mdaconfig result set
    		if (isUseMdaConfigFreeze && stmt.getMoreResults(Statement.CLOSE_CURRENT_RESULT)) { 
    			rs = stmt.getResultSet();
    			// mdaconfig
    			if (rs.next() && logger.isTraceEnabled()) { 
    				logger.trace("mdaconfig returned [{}]", rs.getInt(1));
    			}
    		}

    		if (isLockingEnabled) {
    			// Runs over the full map before any event is filtered out.
    			setLockingRelationships(waitEventMap);
    		}

    		SQLWaitEventList waitEventList = new SQLWaitEventList(timestamp);
    		for (SQLWaitEvent wait : waitEventMap.values())
    		{
    			// Sessions with neither SQL text nor procedure info get a placeholder text,
    			// unless they are awaiting a command.
    			if (isIncomplete(wait) && !isAwaitingCommand(wait))
    			{
    				// The placeholder gives the event text, so it is no longer incomplete. Events
    				// that are awaiting a command and have neither text nor procedure info stay
    				// incomplete and are ignored below.
    				setNoSqltext(wait);
    			}

    			// Text starting with DYNAMIC_SQL is cleaned, and its line number is dropped when
    			// there is no procedure name.
    			if (isDynamicSQL(wait)) {
    				if (!StringUtils.hasText(wait.getProcedureName())) {
    					wait.setLineNumber(null);
    				}
    				wait.setSqlText(SybaseUtils.cleanDyanmicSQL(wait.getSqlText()));
    			}
    			// The dbid is captured before the event's query db id is cleared for events
    			// without procedure info. The hash therefore still includes it when the flag is
    			// on, while the event keeps it only when procedure info exists.
    			Long dbid = null;
    			if (isIncludeDbIdInHash) {
    				dbid = wait.getQueryDbId();
    			}

    			if (isIncludeDbIdInHash && !SybaseUtils.hasProcedureInfo(wait)) {
    				wait.setQueryDbId(null);
    			}

    			// The hash is computed after all edits to text, procedure and line number, so it
    			// reflects their final values.
    			wait.setSqlHash(SQLHashUtils.getSQLHashForSybase(wait.getSqlText(), wait.getProcedureName(), wait.getLineNumber(), 
    					dbid == null ? null : dbid.intValue(), this.isIncludePipeInHash));

    			// Ignored events are the poll's own SQL, events that are still incomplete, and
    			// excluded events. None of them count toward total.
    			if (isIgnored(wait))
    			{
    				logger.trace("Ignored {}", wait);
    				
                    // we still need to track the locking relationships even when we ignore the event!
                    updateLockingRelationships(wait);   
                    
    				continue;
    			}

    			logger.trace("Fetched {}", wait);
                if(QP_LOGGER.isTraceEnabled()) {
                    QP_LOGGER.trace(wait.toString());
                }
    			waitEventList.add(wait);
    			total++;
    		}
    		// One list is sent per poll, even when it holds no events.
    		send(waitEventList);

		} finally {
		    // Replacing the fields with what clearHashMap returns leaves both maps empty for the
		    // next poll, even after a failure.
		    waitEventMap = Utils.clearHashMap(waitEventMap);
            stackFrameMap = Utils.clearHashMap(stackFrameMap);
		}
		return total;
	}

	/**
	 * Fills in text for an event that has neither text nor procedure info. A COMMIT or ROLLBACK
	 * command becomes the text itself, another non-empty command uses the inherited format, and no
	 * command gives a fixed comment.
	 */
	private void setNoSqltext(SQLWaitEvent wait) {
		String command = wait.getCommand();
		if (StringUtils.hasText(command))
		{
			if (command.startsWith("COMMIT") || command.startsWith("ROLLBACK"))
			{
				wait.setSqlText(command);
			}
			else
			{
				// Fills the inherited argument array in place: the command, then OsUsername quoted
				// with a leading space or an empty string, then an empty third argument.
				noSqlTextFormatArgs[0] = command;
				String machine = wait.getOsUsername();
				noSqlTextFormatArgs[1] = StringUtils.isNotEmpty(machine) ? " '" + machine + "'" : "";
				noSqlTextFormatArgs[2] = "";
				wait.setSqlText(noSqlTextFormat.format(noSqlTextFormatArgs));
			}
		}
		else
		{
			wait.setSqlText("/* No SQL text reported by database */");
		}
	}

	/**
	 * The key is the SPID string unchanged; every map lookup in process goes through here.
	 */
	private String getWaitEventKey(String spid) {
		return spid;
	}

	protected boolean isDynamicSQL(SQLWaitEvent alert)
	{
		// Only a prefix match at the very start of the text counts as dynamic SQL.
		return alert.getSqlText() != null && alert.getSqlText().startsWith("DYNAMIC_SQL");
	}

	private boolean isIgnored(SQLWaitEvent wait)
	{
		return isQuickPollSQL(wait) || isIncomplete(wait) || isExcluded(wait);
	}

	protected boolean isQuickPollSQL(SQLWaitEvent wait)
	{
		return wait.getSqlText() != null && wait.getSqlText().contains(CONFIOIGNITE);
	}

	private boolean isAwaitingCommand(SQLWaitEvent wait)
	{
		return AWAITING_COMMAND.equals(wait.getCommand());
	}

	private boolean isIncomplete(SQLWaitEvent wait)
	{
	    // An event is incomplete when its text has no content and it has no procedure info.
	    return !StringUtils.hasText(wait.getSqlText()) && !SybaseUtils.hasProcedureInfo(wait);
	}

	protected boolean isIncludeSQLTextWithProcedure() {
		return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SYBASE_INCLUDE_SQLTEXT_WITH_PROCEDURE).getBoolean();
	}

	protected boolean isIncludeDbIdInHash() {
		return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SYBASE_INCLUDE_DBID_IN_HASH).getBoolean();
	}

	protected boolean isIncludePipeInHash() {
		return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SYBASE_INCLUDE_PIPE_IN_HASH).getBoolean();
	}

	/**
	 * The parameter is consulted only on version 12.5.3 or higher; an older or unknown version
	 * yields true.
	 */
	protected boolean isUseMonProcessLineNumber() {
		// 12.5.3 has LineNumber in monProcess
		// therefore, we activate this option only with version 12.5.3 and up
		DatabaseVersion version = getMonitoredDatabaseProperties().getCurrentVersion();
		if ((version != null) && (version.equalsOrGreater(new int[] {12, 5, 3}))) {
			return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SYBASE_USE_MON_PROCESS_LINE_NUMBER).getBoolean();
		} else {
			return true;
		}
	}

	/**
	 * The parameter is consulted only on version 12.5.3 or higher; an older or unknown version
	 * yields true.
	 */
	protected boolean isUseMonProcessProcedures() {
		// 12.5.3 has monProcessProcedures
		// therefore, we activate this option only with version 12.5.3 and up
		DatabaseVersion version = getMonitoredDatabaseProperties().getCurrentVersion();
		if ((version != null) && (version.equalsOrGreater(new int[] {12, 5, 3}))) {
			return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SYBASE_USE_MON_PROCESS_PROCEDURES).getBoolean();
		} else {
			return true;
		}
	}


	/**
	 * Probes freeze support on a separate connection by running begin and end together. Both
	 * result sets must exist and each must hold a row; any exception, including a failed
	 * assertion, yields false.
	 */
	protected boolean isMdaConfigSupported() {
	    boolean isSupported = false;
		DatabaseVersion version = getMonitoredDatabaseProperties().getCurrentVersion();
		// supported in 12.5.1 and up	
		if ((version != null) && (version.equalsOrGreater(new int[] {12, 5, 1}))) {
			// now, mdaconfig freeze might not be allowed
			DataSource ds = getMonitoredDatabaseDataSource();
			Connection con = null;
			Statement stmt = null;
			ResultSet rs = null;
			
			try {
				con = DataSourceUtils.getConnection(ds);
				stmt = con.createStatement();

				StringBuilder sb = new StringBuilder(100);
				sb.append(MDACONFIG_FREEZE_BEGIN_SQL).append(MDACONFIG_FREEZE_END_SQL);

				boolean hasMoreResults = stmt.execute(sb.toString());
				Assert.state(hasMoreResults, "initial execute returned false");
				rs = stmt.getResultSet();
				Assert.state(rs.next(), "first result set returned no rows");

				Assert.state(stmt.getMoreResults(Statement.CLOSE_CURRENT_RESULT), 
				"get more results returned false");
				rs = stmt.getResultSet();
				Assert.state(rs.next(), "second result set returned no rows");
				isSupported = true;
				
			} catch (Exception ex) {
				isSupported = false;
				logger.debug("mdaconfig freeze function not supported due to: {}", ex.toString());

			} finally {
				cleanupDatabaseResources(ds, con, stmt, rs);
				ds = null;
				con = null;
				stmt = null;
				rs = null;
			}

		} 
		return isSupported;
	}

	protected boolean isUseMdaConfigFreeze() {
		// The probe runs only when the parameter is on, so leaving it off costs no connection.
		boolean isUseMdaConfigFreeze = getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SYBASE_USE_MDA_CONFIG_FREEZE).getBoolean();
		if (isUseMdaConfigFreeze) {
			// check if supported
			isUseMdaConfigFreeze = isMdaConfigSupported();
		} 
		return isUseMdaConfigFreeze;
	}

	protected boolean isSupportingLongProcNames() {
		String value = getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SYBASE_SUPPORT_LONG_PROC_NAME).getString();
		// Any other value, including null, yields false.
		return ("on".equals(value)) || ("lockedOn".equals(value));
	}
	
	/**
	 * One monProcessProcedures row, reduced to the fields process needs to pick the frame with the
	 * largest ContextID and copy its procedure and line number onto the event.
	 */
	private class StackFrame {
		
		private final int contextID;
		private final int lineNumber;
		private final String procedureName;

		public StackFrame(int contextID, int lineNumber, String procedureName) {
			super();
			this.contextID = contextID;
			this.lineNumber = lineNumber;
			this.procedureName = procedureName;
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

	}
}
