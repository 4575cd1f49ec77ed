/*
 * Builds one DB2 session-activity query per instance, chosen by server version and parameters, and
 * turns each poll's rows into one wait event per session. init sets the version flags and the
 * partition number, then stores the query text and its ORDER BY clause, and getQuickPollQuery
 * passes both to the superclass. The result set handler groups rows by agent_id in waitEventMap
 * and fills SQL text from package references or statement text. Sessions left without text get a
 * placeholder, and the batch is sent before the map is emptied. Event names found by external id
 * are cached across polls.
 */
package com.zaltadex.idc.database.service.quickpoll;

import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.domain.SQLWaitEventList;
import com.zaltadex.idc.database.service.QuickPollService;
import com.zaltadex.idc.util.Db2Utils;
import com.zaltadex.idc.util.Utils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DB2QuickPollService3 extends AbstractQuickPollService implements
		QuickPollService
{
    /**
     * Serves as the column alias for the auth id and as the marker isIgniteExSQL looks for.
     * Because the query's own text contains this alias, a session running that text matches the
     * marker.
     */
    private static final String IGNITEEX = "igniteex";

    /**
	 * Maps sessionids to DB2 wait events.
	 */
	private HashMap<String, SQLWaitEvent> waitEventMap = new HashMap<String, SQLWaitEvent>();

	/**
	 * Lives across polls and holds only non-empty names, so an id with no name is looked up again
	 * on each poll that needs it.
	 */
	private Map<String, String> eventNameByExternalIdMap = new HashMap<String, String>();

    /**
     * Starts from the server version but can be forced true by useNewQuickPoll; when true, the
     * pre-10.5 ai95 join and its filters are left out of the query.
     */
    private boolean isTenFiveOrHigher;
    
    private boolean isTenOneOrHigher;

    private boolean isNineSevenOrHigher;


	@Override
	public void init() throws Exception
	{
	    // The three flags are set before super.init() and before the query is built, because both
	    // builders and the handler read them.
	    isTenFiveOrHigher = Db2Utils.isTenFiveOrHigher(getMonitoredDatabaseProperties().getDatabaseVersion());
        isTenOneOrHigher = Db2Utils.isTenOneOrHigher(getMonitoredDatabaseProperties().getDatabaseVersion());
	    isNineSevenOrHigher = Db2Utils.isNineSevenOrHigher(getMonitoredDatabaseProperties().getDatabaseVersion());
	    // The parameter lookup in useNewQuickPoll is only consulted for servers below 10.5, so a
	    // real 10.5 server never triggers its log message.
	    if (!isTenFiveOrHigher)
	    {
	        isTenFiveOrHigher = useNewQuickPoll();
	    }
		super.init();
		
        int majorVersionNumber = getMonitoredDatabaseProperties().getDatabaseVersion().getMajorVersionNumber();
        int minorVersionNumber = getMonitoredDatabaseProperties().getDatabaseVersion().getMinorVersionNumber();

        // Worked cases: 9.5 and 9.7 give true because the major is 9 and the minor is at least 5,
        // 10.0 gives true through the major test, and 9.1 gives false.
        boolean isNineFiveOrHigher = (majorVersionNumber == 9 && minorVersionNumber >= 5) || majorVersionNumber > 9;

        int dbPartition = getDbPartitionNum();

        // Servers from 10.1 use the MON_GET table functions; older ones use the snapshot
        // functions.
        if (isTenOneOrHigher)
        {
            getQuickPollQueryVersion10OneOrHigher(isNineFiveOrHigher, dbPartition);
        }
        else
        {
            getQuickPollQueryVersionString(isNineFiveOrHigher, dbPartition);
        }
	}

    /**
     * Joins the connection, activity, package cache, memory pool and coordinator agent functions
     * on application handle and member, all for the same partition. It stores the result in
     * quickPollQuery and quickPollOrderByClause rather than returning it.
     */
    private void getQuickPollQueryVersion10OneOrHigher(boolean isNineFiveOrHigher, int dbPartition) {
        StringBuffer sql = new StringBuffer(1000);

        sql.append("SELECT ");
        sql.append("SYSTEM_AUTH_ID ").append(IGNITEEX).append(", ");
        sql.append("s.ENTRY_TIME as stmt_start, ");
        sql.append("cach.section_type as stmt_type, ");
        sql.append("work.db_name as db_name, ");
        sql.append("CAST(s.stmt_text AS BLOB) sql_text, ");
        sql.append("s.package_schema as creator, ");
        sql.append("s.package_name, ");
        sql.append("s.section_number, ");
        sql.append("s.member as stmt_partition_number, ");
        // The waitevent column holds the agent's request type while the workload state is UOWEXEC,
        // and the state text otherwise.
        sql.append("(CASE ai.WORKLOAD_OCCURRENCE_STATE WHEN 'UOWEXEC' THEN  agent.request_type ELSE ai.WORKLOAD_OCCURRENCE_STATE END) waitevent, ");
        sql.append("ai.APPLICATION_HANDLE as agent_id, ");
        sql.append("ai.APPLICATION_NAME as appl_name ");

        // The returned flag only decides whether the finished query is logged at warn level below.
        boolean addFrom = appendFromClause(sql, "FROM table(MON_GET_CONNECTION(CAST(NULL as VARCHAR(1)), " + dbPartition + ")) AS ai " +
                "INNER JOIN TABLE(MON_GET_ACTIVITY(CAST(NULL as VARCHAR(1)), " + dbPartition + ")) AS s ON s.APPLICATION_HANDLE = ai.APPLICATION_HANDLE " +
                "AND ai.MEMBER = s.member AND ai.client_wrkstnname IS NOT NULL " +
                "INNER JOIN TABLE(MON_GET_PKG_CACHE_STMT ( '', NULL, NULL, " + dbPartition + ")) as cach ON " +
                "cach.EXECUTABLE_ID = s.EXECUTABLE_ID AND cach.MEMBER = ai.member " +
                "INNER JOIN table(MON_GET_MEMORY_POOL(null, null," + dbPartition + ")) as work on ai.APPLICATION_HANDLE =  work.APPLICATION_HANDLE " +
                " AND ai.MEMBER = work.MEMBER AND work.APPLICATION_HANDLE IS NOT NULL AND work.db_name IS NOT NULL " +
                "INNER JOIN table(MON_GET_AGENT('','',cast(NULL as bigint)," + dbPartition + ")) as agent " +
                "ON ai.APPLICATION_HANDLE = agent.APPLICATION_HANDLE and agent.agent_type = 'COORDINATOR' AND ai.MEMBER = agent.member ");
        sql.append("WHERE s.APPLICATION_HANDLE = ai.APPLICATION_HANDLE ");
        sql.append("AND cach.section_type <> 'STMT_TYPE_UNKNOWN' ");
        // APPLICATION_ID() is the connection running this query, so the poller never reports
        // itself.
        sql.append("AND ai.APPLICATION_ID <> APPLICATION_ID() ");
        sql.append("AND ai.client_wrkstnname IS NOT NULL ");

        if (isNineFiveOrHigher)
        {
            // Exclude any system owned sessions.
            sql.append("AND ai.is_system_appl = 0 ");
        }
        quickPollQuery = sql.toString();

        // When the single-database monitoring parameter is set for this database, the whole text
        // is rewritten by Db2Utils before the ORDER BY is added.
        if (Db2Utils.isDb2MonitorSingleDatabase(getParameterService(), databaseID))
        {
            quickPollQuery = Db2Utils.convertQueryToSingleDb(quickPollQuery);
        }

        // Ordering by handle keeps each session's rows together, and stmt_start DESC puts its
        // newest statement first, which the handler depends on.
        quickPollOrderByClause = " ORDER BY ai.APPLICATION_HANDLE, stmt_start DESC, stmt_type ";

        if (addFrom)
        {
            logger.warn("Fake quick poll query is [{}]", getQuickPollQuery());
        }
    }
    
    /**
     * Builds the snapshot-based query. Column names, stmt_type values and the status encoding
     * switch on isNineSevenOrHigher, while the extra ai95 join depends on the 9.5 and 10.5 flags.
     */
    private void getQuickPollQueryVersionString(boolean isNineFiveOrHigher, int dbPartition) {
        StringBuffer sql = new StringBuffer(1000);

        sql.append("SELECT ");
        // From 9.7 the snapshot function exposes primary_auth_id instead of auth_id, and it is
        // aliased the same way in both cases.
        sql.append(isNineSevenOrHigher ? "primary_auth_id " : "auth_id ").append(IGNITEEX).append(", ");
        sql.append("stmt_start, ");
        sql.append("stmt_type, ");
        sql.append("ai.db_name, ");
        sql.append("CAST(stmt_text AS BLOB) sql_text, ");
        sql.append("creator, ");
        sql.append("package_name, ");
        sql.append("section_number, ");
        sql.append(isNineSevenOrHigher ? "stmt_node_number as stmt_partition_number, " : "stmt_partition_number, ");
        // Wait event name or number
        if (isNineSevenOrHigher) sql.append("(CASE ai.appl_status WHEN 'UOWEXEC' THEN s.stmt_operation ELSE ai.appl_status END) waitevent, ");
        else sql.append("(CASE ai.appl_status WHEN 3 THEN stmt_operation * 1000 ELSE ai.appl_status END) waitevent, ");
        // The agent_id alias is what the handler reads as the session id.
        sql.append("ai.agent_id, ");
        sql.append("ai.appl_name ");

        boolean addFrom = false;
        if (isNineSevenOrHigher)
        {
            addFrom = appendFromClause(sql, "FROM table(snap_get_appl_info_v95(CAST(NULL as VARCHAR(1)), " + dbPartition + ")) AS ai " +
                    "INNER JOIN TABLE(snap_get_stmt(CAST(NULL as VARCHAR(1)), " + dbPartition + ")) AS s ON s.agent_id = ai.agent_id ");
        }
        else
        {
            addFrom = appendFromClause(sql, "FROM table(snapshot_appl_info(CAST(NULL as VARCHAR(1)), " + dbPartition + ")) AS ai " +
                    "INNER JOIN TABLE(snapshot_statement(CAST(NULL as VARCHAR(1)), " + dbPartition + ")) AS s ON s.agent_id = ai.agent_id ");
        }
        // Before 10.5 on 9.5 and higher, also join to snap_get_appl_info_v95()
        if (!isTenFiveOrHigher && isNineFiveOrHigher)
        {
            // This inner join drops any session that snap_get_appl_info_v95 does not return.
            sql.append("INNER JOIN TABLE(snap_get_appl_info_v95(CAST(NULL as VARCHAR(1)), " + dbPartition + ")) ai95 ON " +
                    "s.agent_id = ai95.agent_id " +
                    "AND ai.agent_id = ai95.agent_id ");
        }
        sql.append("WHERE s.agent_id = ai.agent_id ");

        // Exclude statements of unknown type
        if (isNineSevenOrHigher) sql.append("AND s.stmt_type <> 'STMT_TYPE_UNKNOWN' ");
        else sql.append("AND s.stmt_type <> 4 ");

        // Exclude any statements that have completed.
        sql.append("AND stmt_stop IS NULL ");
        // Exclude our own session.
        sql.append("AND ai.appl_id <> APPLICATION_ID() ");
        
        // is_system_appl is only filtered from 9.5, matching where this query joins
        // snap_get_appl_info_v95.
        if (isNineFiveOrHigher)
        {
            // Exclude any system owned sessions.
            sql.append("AND is_system_appl = 0 ");
            
            if (!isTenFiveOrHigher)
            {
                // Exclude any sessions that are not visible through snap_get_appl_info_v95().
                sql.append("AND ai95.agent_id = ai.agent_id ");
                sql.append("AND ai95.agent_id = s.agent_id ");
            }
        }

        quickPollQuery = sql.toString();

        if (Db2Utils.isDb2MonitorSingleDatabase(getParameterService(), databaseID))
        {
            quickPollQuery = Db2Utils.convertQueryToSingleDb(quickPollQuery);
        }

        // Rows must arrive grouped by agent_id with the newest statement first, because the
        // handler treats the first row per session as the latest.
        quickPollOrderByClause = " ORDER BY agent_id, stmt_start DESC, stmt_type ";

        if (addFrom)
        {
            logger.warn("Fake quick poll query is [{}]", getQuickPollQuery());
        }
    }

	/**
	 * Each call returns a new handler, but all handlers share this service's waitEventMap.
	 */
	@Override
	public QuickPollResultSetHandler getQuickPollResultSetHandler(
			DatabaseType databaseType)
	{
		return new DB2QuickPollResultSetHandler(databaseType);
	}

	/**
	 * Parses the quick poll result set into wait events, one per session.
	 */
	private class DB2QuickPollResultSetHandler implements
			QuickPollResultSetHandler
	{
		/**
		 * process resets row to this value at each new session, so the trace log shows the row
		 * number within the session.
		 */
		private final static int FIRST_ROW = 1;
		/**
		 * Pre-9.7 servers report stmt_type as a number, and this value marks a dynamic statement
		 * there.
		 */
		private static final int DYNAMIC_QUERY = 2;
		private static final String DYNAMIC_QUERY_STRING = "DYNAMIC";
		
		private DatabaseType databaseType;

		public DB2QuickPollResultSetHandler(DatabaseType databaseType)
		{
			this.databaseType = databaseType;
		}
		
		/**
		 * Reads rows in ORDER BY order. The first row for a session creates its event, and each
		 * later row adds text until a dynamic statement has been seen. Example: a session whose
		 * newest row is a static package and whose next row is dynamic SQL ends with the dynamic
		 * text wrapped in a comment, ahead of the package reference. Returns the number of events
		 * sent.
		 */
		@Override
		public long process(ResultSet rs, Timestamp runTime, Long ellapsedTime)
				throws SQLException
		{
			int row = 0;
			long eventCount = 0;
			boolean dynamicSQL = false;
			try
			{
				while(rs.next())
				{
					String sessionID = rs.getString("agent_id");
					row++;
					SQLWaitEvent waitEvent = waitEventMap.get(sessionID);
					if (waitEvent == null)
					{	
					    // First row for this session: create its wait event.
                        List<String> excludedWaitEventsList = getSqlWaitEventDao().getExcludedEventTypeList();
	                    waitEvent = new SQLWaitEvent(databaseType, excludedWaitEventsList);
	                    waitEvent.setInterval(ellapsedTime);
	                    waitEvent.setTimestamp(runTime);
	                    waitEvent.setSessionID(sessionID);
	                    // The column names used here must match the aliases built by both query
	                    // builders. Each value is passed through StringUtils.ifNull with a
	                    // fallback text, so a null column never reaches the event.
	                    waitEvent.setDbUsername(StringUtils.ifNull(rs.getString("igniteex"), "No Login", 700));
	                    // The partition number is stored in the OS username field, and
	                    // setNoSqltext reads it back from there as the partition.
	                    waitEvent.setOsUsername(StringUtils.ifNull(rs.getString("stmt_partition_number"), "No Partition", 700));
                        waitEvent.setWaitEvent(StringUtils.ifNull(rs.getString("waitevent"), "-9999", 700));
	                    waitEvent.setProgramName(StringUtils.ifNull(rs.getString("appl_name"), "No Program Name", 700));
	                    waitEvent.setModule(StringUtils.ifNull(rs.getString("db_name"), "No Database", 700));

	                    SQLWaitEvent oldEvent = waitEventMap.put(sessionID, waitEvent);
	                    if (oldEvent != null)
	                    {
	                        throw new IllegalStateException("an internal error occurred");
	                    }
                        // dynamicSQL carries over between rows, so it must be reset per session.
                        // Without the reset, a dynamic statement in one session would suppress all
                        // text for the next.
                        dynamicSQL = false;

						row = FIRST_ROW;
					}
						
					// After a dynamic statement has given a session its text, its remaining rows
					// are ignored.
					if (!dynamicSQL)
					{						
						String stmtTypeStr = null;
						if (isNineSevenOrHigher || isTenOneOrHigher)
						{
							// From 10.1 stmt_type comes from the package cache section_type, which
							// is also text, hence the shared branch.
							String stmtTypeValue = rs.getString("stmt_type");
							// On 9.7 and above, stmt_type is text.
							// Either "DYNAMIC" or "D" counts as dynamic.
							dynamicSQL =  DYNAMIC_QUERY_STRING.equals(stmtTypeValue) || "D".equals(stmtTypeValue);
						}
						else
						{
							long stmtType = rs.getLong("stmt_type");
							stmtTypeStr = Long.valueOf(stmtType).toString();
							// Example: a stmt_type of 2 marks the row dynamic, and any other
							// number takes the package reference path.
							dynamicSQL = stmtType == DYNAMIC_QUERY;
						}
						String stmtText = extractSqlText(rs, dynamicSQL);
						
						logger.trace("sessionID [{}], row [{}], statementType [{}], sql text [{}]", sessionID, row, stmtTypeStr, stmtText);
						
						if (stmtText != null)
						{
							// Later rows belong to older statements, so their text is added in
							// front as a SQL comment. The text the event already holds stays last.
							if (StringUtils.hasText(waitEvent.getSqlText()))
							{
								waitEvent.prependSqlText(comment(stmtText));
							}
							else
							{
								waitEvent.setSqlText(stmtText);
							}
						}
					}
				}
				
				SQLWaitEventList transmitList = new SQLWaitEventList(runTime);
				
				// Only sessions seen in this poll are present, because the map is emptied after
				// each call.
				for (SQLWaitEvent waitEvent : waitEventMap.values())
                {
				    // Unless monitorIgnite is set, events whose text contains the alias marker are
				    // dropped, as they come from this poller's own query.
				    if (!monitorIgnite && isIgniteExSQL(waitEvent))
				        continue;
                    // Verify that there is a SQL Text entry in the event.
                    if (!StringUtils.hasText(waitEvent.getSqlText()))
                    {
                        setNoSqltext(waitEvent);
                    }

                    logger.trace("Fetched {}", waitEvent);
                    transmitList.add(waitEvent);
                    eventCount++;
                }
				
				// Send the transmit list for processing
                send(transmitList);
			}
			finally
			{
				// Clear the collected information
				waitEventMap = Utils.clearHashMap(waitEventMap);
			}
			
			return eventCount;
		}

		/**
		 * Static statements are described by a package reference when the package name, section
		 * and creator are all present and the creator is not NULLID (any case). Example: package
		 * P1, section 3 and creator " ADM " give {PKGNAME=P1|SECTNO=3|CREATOR=ADM}. Otherwise, or
		 * for dynamic SQL, the sql_text BLOB is used, and blank text becomes null.
		 */
		private String extractSqlText(ResultSet rs, boolean isDynamic)
				throws SQLException
		{
			String s = null;
			
			if (!isDynamic)
			{
				String pkgName = rs.getString("package_name");
				if (pkgName != null)
				{
					String secNum =  rs.getString("section_number");
					if (secNum != null)
					{
						String creator = rs.getString("creator");
						if (creator != null)
						{
							creator = creator.trim();
							if (!creator.equalsIgnoreCase("NULLID"))
							{
								s = new StringBuffer()
										.append('{')
										.append("PKGNAME=").append(pkgName.trim())
										.append('|')
										.append("SECTNO=").append(secNum.trim())
										.append('|')
										.append("CREATOR=").append(creator)
										.append('}')
										.toString();
							}
						}
					}
				}
			}
			if (isDynamic || !StringUtils.hasText(s))
			{
					s = Db2Utils.getStringValue(rs.getBlob("sql_text"));
					if (!StringUtils.hasText(s))
					{
						s = null;
					}
			}
			
			return s;
		}
		
	}

	private boolean isIgniteExSQL(SQLWaitEvent waitEvent)
    {
        // A plain substring test, so any statement text containing the alias in lower case is
        // matched.
        return waitEvent.getSqlText() != null && waitEvent.getSqlText().contains(IGNITEEX);
    }

    private String comment(String query) {
        StringBuilder sb  = new StringBuilder("/* ");
        sb.append(query);
        sb.append(" */\n");
        return sb.toString();
    }

    /**
     * Marks the event as having no SQL text. If the wait event id maps to a name, the placeholder
     * text is built from that name, the quoted database name and the user, program and partition.
     * Otherwise a fixed message is used. noSqlTextFormatArgs is shared and overwritten on each
     * call.
     */
    private void setNoSqltext(SQLWaitEvent waitEvent) {
        
        MessageFormat messageFormat = new MessageFormat(" Run by User: {0}, Program: {1} (on partition:{2})");
        String waitEventExternalIdStr = waitEvent.getWaitEvent();

        String waitEventLabelStr = null;
        if (StringUtils.isNotEmpty(waitEventExternalIdStr)) {
            waitEventLabelStr = getEventNameFromExternalId(waitEventExternalIdStr);
        }
        
        waitEvent.setHasSqlText(false);
        if (waitEventLabelStr != null){
            
            String userName        = waitEvent.getDbUsername();
            String programName     = waitEvent.getProgramName();
            String partition     = waitEvent.getOsUsername();

            // Example: user U1, program P and partition 0 give " Run by User: U1, Program: P (on
            // partition:0)".
            String userInfo = messageFormat.format(new Object[] {userName,  programName, partition});

            noSqlTextFormatArgs[0] = waitEventLabelStr;
            String database        = waitEvent.getModule();
            // An empty database name adds nothing, rather than a pair of empty quotes.
            noSqlTextFormatArgs[1] = StringUtils.isNotEmpty(database)?
                     " '" + database + "'": "";
            noSqlTextFormatArgs[2] = userInfo;
            String noSqlTextStr = noSqlTextFormat.format(noSqlTextFormatArgs);

            waitEvent.setSqlText(noSqlTextStr);
        } else {
            waitEvent.setSqlText("/* No SQL text reported by database */");
        }        
    }

    private String getEventNameFromExternalId(String externalIdStr) {

        String retVal = eventNameByExternalIdMap.get(externalIdStr);
        if (retVal == null) {
            retVal = getSqlWaitEventDao().getEventNameByExternalId(externalIdStr);
            // We don't want to hang on to Ids for which we cannot find a
            // corresponding event name. Otherwise, a bad Id would result in
            // hitting the DB to try and find a corresponding event name.
            if (StringUtils.isNotEmpty(retVal)) {
                eventNameByExternalIdMap.put(externalIdStr, retVal);
            } else {
                retVal = null;
            }
        }
        return retVal;
    }

    @Override
	public String getQuickPollQuery()
	{
		// Servers below 10.1 pass the legacy flag and appl_status. From 10.1 the workload
		// occurrence state column is passed, matching the query built in init.
		boolean isLegacy = !isTenOneOrHigher;
		String databaseStatusCol = isTenOneOrHigher ? "ai.WORKLOAD_OCCURRENCE_STATE" : "ai.appl_status";
		return getQuickPollQuery(quickPollQuery, databaseStatusCol, isLegacy, quickPollOrderByClause);
	}

    /**
     * Returns true only when the parameter is set true, the server is at least 9.5, and at least
     * one excluded event type fails to parse as an integer. A list of only numeric types, or an
     * empty list, gives false.
     */
    private boolean useNewQuickPoll()
    {
        ParameterValue useNewQuickPollQueryParameterValue = getMonitoredDatabaseProperties().getParameter(Parameter.DB2_USE_NEW_QUICKPOLL_QUERY);
        if (useNewQuickPollQueryParameterValue == null ||
              useNewQuickPollQueryParameterValue.isEmpty() || 
              !useNewQuickPollQueryParameterValue.getBoolean())
        {
            return false;
        }

        if (!getMonitoredDatabaseProperties().getDatabaseVersion().equalsOrGreater(new int[]{9, 5})){
            return false;
        }
        
        // A non-numeric excluded event type means the event mapping already
        // supports the new quickpoll query.
        getSqlWaitEventDao().clearCache();
        List<String> columnList = getSqlWaitEventDao().getExcludedEventTypeList();
        getSqlWaitEventDao().clearCache();
        for(String column : columnList)
        {
            try
            {
                Integer.parseInt(column);
            }
            catch(NumberFormatException e)
            {
                return true;
            }
        }
        if (!isTenFiveOrHigher)
        {
            logger.info("Ignoring DB2_USE_NEW_QUICKPOLL_QUERY property as CONEV_MAP_X has not been updated to support the new query. See KB article https://support.example/kbloader.aspx?kb=6000 for more information for more information.");
        }
        
        return false;
    }
    
    /**
     * Falls back to Db2Utils.DB2_DEFAULT_DB_PARTITION_NUM when the parameter is missing or empty.
     * The number is inserted into every table function call of the query.
     */
    private int getDbPartitionNum()
    {
        int dbPartition = Db2Utils.DB2_DEFAULT_DB_PARTITION_NUM;
        ParameterValue dbPartitionNumParameterValue = getMonitoredDatabaseProperties().getParameter(Parameter.DB2_DB_PARTITION_NUM);
        if (dbPartitionNumParameterValue != null && !dbPartitionNumParameterValue.isEmpty())
        {                
            dbPartition = dbPartitionNumParameterValue.getInteger();
        }
        return dbPartition;
    }
    
}
