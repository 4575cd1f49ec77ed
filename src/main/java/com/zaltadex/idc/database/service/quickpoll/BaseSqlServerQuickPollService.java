package com.zaltadex.idc.database.service.quickpoll;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.domain.SQLWaitEventList;
import com.zaltadex.idc.database.domain.SQLWaitEventThread;
import com.zaltadex.idc.repo.utils.RepositoryGUIDLocator;
import com.zaltadex.idc.util.SQLHashUtils;
import com.zaltadex.idc.util.Utils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.explainplans.utils.PlanUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections.bag.HashBag;

public abstract class BaseSqlServerQuickPollService extends AbstractQuickPollService {

	/** Zero execution context IDs **/
    protected static final String ZERO_ECID = "0";

    private HashMap<String, SQLWaitEvent> waitEventMap = new HashMap<String, SQLWaitEvent>();
    
    private HashBag waitEventBag = new HashBag();
    
    /** Whether the version and database type support the collection of plans */
    protected boolean isPlanPollSupported;
    
    /** Whether real-time text fallback is performed to retrieve SQL text */
    protected boolean isRealTimeTextPollEnabled;
    
    /** Whether threads are collected **/
    protected boolean isCollectThreadInfo;
    
    /** Whether locking information is collected **/
    protected boolean isLockingEnabled;
    
    /** Whether the SQL hash is computed from the raw sql_handle bytes instead of the handle and statement offsets **/
    protected boolean useLegacyHashAlgorithm;
    
    /** Whether the database sql server version supports wait resource **/
    protected boolean isWaitResourceSupported;
    
    /** Whether negative statement start offset needs to be adjusted **/
    protected boolean adjustNegativeStatementStartOffset;
    
    /** Whether the new quick poll query is to be used **/
    protected boolean isNewQuickPollQueryEnabled;
    
    protected int zeroEcidWaitTime;
    protected int cxPacketWaitTime;
    
    /** Name of the CPU wait event */
    protected String cpuEvent;
    
    /** Algorithm used to generate the plan hash */
    protected ParameterValue planhashAlgorithm;
    
    /** Field used to identify a change in the plan */
    protected PlanChangeIdentifier planChangeIdentifier;
	
    /**
     * This method populates the base quick poll parameters for MsSQL.
     */
    protected final void initQuickPollParameters() {
    	
    	// Every flag below is fixed once here when the query is first built; later parameter
    	// changes do not reach this instance.
    	DatabaseVersion currentVersion = getMonitoredDatabaseProperties().getCurrentVersion();
    	
    	// assess whether the quick poll for database version and database type supports the reporting of wait resources
    	this.isWaitResourceSupported = SqlServerWaitResourceUtil.supportedVersion(currentVersion);
        
        // assess whether the database version and database type support the collection of plans
        this.isPlanPollSupported = isPlanPollEnabled() && PlanUtils.isPlanPollSupported(currentVersion);
        
        // Determine if real-time text poll of DB is needed for currently running queries
        this.isRealTimeTextPollEnabled = isRealTimeTextPollEnabled();
        
        // Determine if threads need to be saved
        this.isCollectThreadInfo = isCollectThreadInfo();
        
        // Determine if locking and blocking data is collected
        this.isLockingEnabled = isLockingEnabled();
        
        // Determine whether new quick poll query should be used.
        this.isNewQuickPollQueryEnabled = isNewQuickPollQueryEnabled();
        
        this.zeroEcidWaitTime = getZeroEcidWaitTime();
        this.cxPacketWaitTime = getCxPacketWaitTime();
        
        // Set the cpuEvent based on the user preference.
        this.cpuEvent = useLegacyCpuEventName() ? OLD_CPU_EVENT : NEW_CPU_EVENT;
        
        // Determine the plan change identifier field to be used based on the database type and version
        this.planChangeIdentifier = PlanChangeIdentifier.getIdentifier(currentVersion);
        
        this.planhashAlgorithm = getMonitoredDatabaseProperties().getParameter(Parameter.SQLSERVER_PLAN_HASH_ALGORITHM);
        
        // If plan_generation_num identifies plan changes, the major version is 9 or lower and the planhashAlgorithm
        // parameter is set to QPH, fall back to the default plan hash algorithm.
        if (this.planChangeIdentifier == PlanChangeIdentifier.PLAN_GENERATION_NUM && currentVersion.getMajorVersionNumber() <= 9
        		&& this.planhashAlgorithm.getValue().equals("QPH")) {    
        		this.planhashAlgorithm = new ParameterValue(Parameter.SQLSERVER_PLAN_HASH_ALGORITHM.getDefaultValue());
        }
        
        // Configure any remaining additional parameter variables specific to the sub-implementation and database type.
        initAdditionalQuickPollParameters(currentVersion);
    }
    
    /**
     * Override this method in sub-classes to configure any remaining parameters specific to the database type or version. 
     * @param currentVersion the current version of the monitored database.
     */
    protected void initAdditionalQuickPollParameters(final DatabaseVersion currentVersion) {
    }

    @Override
    public final String getQuickPollQuery() {
        // The query is built lazily on first use, which also loads all quick poll parameters that
        // the result set handler reads.
        if (this.quickPollQuery == null) initQuickPollQuery();
        
        // The wait type column name passed in must match the query that was built, since both
        // depend on the same flag.
        if (this.isNewQuickPollQueryEnabled) {
        	return getQuickPollQuery(this.quickPollQuery, "req.last_wait_type", false, quickPollOrderByClause);
        } else {
        	return getQuickPollQuery(this.quickPollQuery, "lastwaittype", false, quickPollOrderByClause);
        }
    }

    private void initQuickPollQuery() {
        //Set all the parameters needed for quickpoll
        initQuickPollParameters();

        if (this.isNewQuickPollQueryEnabled) {
        	// Build the new quick poll query.
        	buildNewQuickPollQuery();
        } else {
        	// Build the original quick poll query.
        	buildQuickPollQuery();
        }
    }

    /**
     * Invoked to build the original quick poll query for the respective database.
     */
    protected abstract void buildQuickPollQuery();

    /**
     * Invoked to build the new quick poll query for the respective database.
     */
    protected abstract void buildNewQuickPollQuery();
    
    /**
     * Determine whether the new quick poll query is to be used.
     * 
     * @return true if the new quick poll query is to be used.
     */
    protected abstract boolean isNewQuickPollQueryEnabled();
    
	/**
     * Checks if {@link SQLWaitEvent} is a blockee event or not.
     * 
     * @param event
     * @return true if the wait event is not null and is either LCK_M_* or super.isBlockeeEvent returns true
     */
    @Override
    protected boolean isBlockeeEvent(SQLWaitEvent event) {
        // Events with a null wait event are never blockees, and the superclass check is skipped
        // for them.
        boolean result = false;
        String waitEvent = event.getWaitEvent();
        if (waitEvent != null) {
            result = waitEvent.startsWith("LCK_M_") || super.isBlockeeEvent(event);
        }
        return result;
    }
    
    /**
     * Excludes events excluded by the superclass and events with a null wait event.
     *
     * @param event - SQL Wait event
     * @return true if event is excluded
     */
    @Override
    protected boolean isExcluded(SQLWaitEvent event) {
        boolean result = super.isExcluded(event);
        if (!result) {
            result = event.getWaitEvent() == null;
            if (result) logger.trace("Excluding due to null wait event: {}", event);
        }

        return result;
    }

    /**
     * Identifies Monitoring Session (poller) by Program Name
     * @param event - {@link SQLWaitEvent}
     * @return true if session is Monitoring Session
     */
    @Override
    protected boolean isMonitoringSession(SQLWaitEvent event) {
        return "IgniteMonitor".equals(event.getProgramName());
    }

    @Override
    protected boolean isExcludedDBUsername(SQLWaitEvent event) {
        // A username on the exclusion list is excluded only when the client info is a GUID; the
        // same user with other client info is kept.
        return getQuickPollExclusionsDao().getDbUsernameExclusionsList().contains(event.getDbUsername()) &&
                // ignore excluded DB username only when clientInfo is GUID
                (RepositoryGUIDLocator.isGUID(event.getClientInfo()));
    }

    /**
     * Indicates whether the Quick-Poll Online Filter should be used, if supported for DB type.
     * @return true if supported for DB type and the parameter value is true, and false otherwise.
     */
    protected boolean useOnlineFilter() {
        if (Parameter.QUICKPOLL_USE_ONLINE_FILTER.isDatabaseTypeSupported(getMonitoredDatabaseProperties().getDatabaseType())) {
        	return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.QUICKPOLL_USE_ONLINE_FILTER).getBoolean();
        }
        return false;
    }
    
    /**
     * Get cxpacket wait time
     * @return - cxpacket wait time
     */
    private int getCxPacketWaitTime() {
        return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.QUICKPOLL_CXPACKET_WAIT_TIME).getInteger();
    }
    
    /**
     * Get zero ecid wait time
     * @return - zero ecid wait time
     */
    private int getZeroEcidWaitTime() {
        return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.QUICKPOLL_ZERO_ECID_WAIT_TIME).getInteger();
    }
        
    /**
     * Get whether the plan poll parameter is enabled
     * 
     * @return true if the plan poll is enabled.
     */
	private boolean isPlanPollEnabled() {
		return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.PLANPOLL_ENABLED).getBoolean();
	}

    @Override
    public QuickPollResultSetHandler getQuickPollResultSetHandler(final DatabaseType databaseType) {
        return new SQLServerQuickPollResultSetHandler(databaseType);
    }
    
    /** Result set handler for SQL Server variants */
	private class SQLServerQuickPollResultSetHandler implements QuickPollResultSetHandler {
	    
	    private DatabaseType databaseType;
	    
	    public SQLServerQuickPollResultSetHandler(final DatabaseType databaseType) {
	    	this.databaseType = databaseType;
	    }
	    
	    /**
	     * {@inheritDoc}
	     */
	    @Override
	    public long process(ResultSet rs, Timestamp timestamp, Long interval) throws SQLException {
	        
	        long totalIncluded = 0;
	        long excludedCount = 0;
	        
	        try {
	            HashSet<String> spidWithNonZeroEcidSet = new HashSet<String>();
	            
	            while (rs.next()) {
	                
	                // retrieve the session id
	                String sessionID = rs.getString("spid");
	                
	                // retrieve the execution context id
	                String ecid = rs.getString("ecid");
	                boolean isZeroEcid = ecid == null || ZERO_ECID.equals(ecid);
	                
	                // retrieve the wait time, so that additional details can be stored
	                long waitTime = rs.getLong("waittime");
	                
	                String waitText = null;
	                String waitResource = null;
	                String sqlHandle = null;
                    // A waittype of 0 means the session is not waiting, so the row is reported
                    // under the configured CPU event name instead of its last wait type.
                    if (rs.getInt("waittype") != 0) {
                    	waitText = StringUtils.ifNull(rs.getString("lastwaittype"), "UNRECOGNIZED_WAIT", 700);
                    } else {
                    	waitText = cpuEvent;
                    }
                    
                    // do not collect wait resource, if the database version and database type do not support it
                    if (isWaitResourceSupported) {
                    	if (isNewQuickPollQueryEnabled) {
                    		waitResource = org.apache.commons.lang3.StringUtils.trim(rs.getString("waitresource"));
                    	} else {
                            waitResource = rs.getString("waitresource");
                        }
                    }
                    
                    // retrieve the present wait event
                    SQLWaitEvent weObj = waitEventMap.get(sessionID);
                    
                    // is it an additional event for a known session with a non-zero ECID?
            	    if (weObj != null && !isZeroEcid) {
            	        logger.trace("Fetched additional wait event [{}] with wait time [{}] for session [{}] and execution context [{}]", waitText, waitTime, sessionID, ecid);
            	    } else {
            	        // is it a fresh object?
            	        boolean newInstance = weObj == null;
            	        if (newInstance) {
            	            List excludedEventType = getSqlWaitEventDao().getExcludedEventTypeList();
            	            weObj = new SQLWaitEvent(databaseType, excludedEventType);
            	            // A session first seen through a non-zero ECID row is marked here;
            	            // unless a zero-ECID row for the same spid follows, it is dropped from
            	            // the map after the loop because it never received session detail.
            	            if (!isZeroEcid) {
            	                // add it to the non-Zero ECID set to be cleared later
            	                spidWithNonZeroEcidSet.add(sessionID);
            	            }
            	        }
            	        
            	        // A zero-ECID row fills in the session detail even on an event created
            	        // earlier by a parallel context row, and clears the removal mark for that
            	        // spid.
            	        if (isZeroEcid) {
            	            // ECID is zero, remove it from the non-Zero ECID set
            	            spidWithNonZeroEcidSet.remove(sessionID);

            	            weObj.setInterval(interval);            
            	            weObj.setTimestamp(timestamp);
            	            weObj.setSessionID(sessionID);            // sessionId (spid)
            	            weObj.setClientInfo(rs.getString("context_info"));
            	            weObj.setDbUsername(StringUtils.ifNull(rs.getString("loginame"), "No Login", 700));
            	            weObj.setOsUsername(StringUtils.ifNull(rs.getString("name"), "No Database", 700));
            	            weObj.setMachineName(StringUtils.ifNull(rs.getString("hostname"), "No Host Name", 700));
            	            weObj.setProgramName(StringUtils.ifNull(rs.getString("program_name"), "No Program Name", 700));
            	            byte[] sqlHandleBytes = rs.getBytes("sql_handle");
            	            sqlHandle = StringUtils.toHexString(sqlHandleBytes);
            	            // The sql_handle offsets are halved to character positions, while the
            	            // plan offsets further down are passed unadjusted.
            	            int statementStartOffset = adjustStatementStart(rs.getInt("stmt_start"), true);
                            int statementEndOffset = adjustStatementEnd(statementStartOffset, rs.getInt("stmt_end"), true);
            	            weObj.setSqlHandle(sqlHandle);
            	            weObj.setStatementStartOffset(statementStartOffset);
            	            weObj.setStatementEndOffset(statementEndOffset);
            	            
            	            // compute the SQL Hash
            	            if (sqlHandle != null) {
            	                Long sqlHash = null;
            	                if (!useLegacyHashAlgorithm) {
            	                    // hash based on the handle and the statement offsets
            	                    sqlHash = SQLHashUtils.getSQLHashForSQLServer(sqlHandle, weObj.getStatementStartOffset(), weObj.getStatementEndOffset());
            	                } else {
            	                    sqlHash = SQLHashUtils.getSQLHashForSQLServer(sqlHandleBytes);
            	                }
            	                weObj.setSqlHash(sqlHash);
            	            }

            	            // Wait event and wait resource
            	            weObj.setWaitText(waitText);
            	            weObj.setWaitResource(waitResource);
            	            
            	            // Set sql text
            	            if (StringUtils.isAllZeros(sqlHandle)) {
            	                // for an all-zero sql handle, build the text only if the enhanced zero SQL hash algorithm is enabled
            	                if (useEnhancedZeroSqlHashAlgorithm) {
                                    setSqlText(weObj, rs);
                                }
            	            }
            	            else {
            	                // set the SQL text only if poll text is enabled!  
            					if (isRealTimeTextPollEnabled) {
								weObj.setSqlText(StringUtils.getStringValue(rs.getObject("text")));
							}
            	            }
            	            
            	            // Set the blocking session id
            	            if (isLockingEnabled) weObj.setBlockingSessionID(getLong(rs, "blocked"));
            	            
            	            // Only if the plan poll is enabled and the database version and type supports the collection of plans.
            	            if (isPlanPollSupported) {
            	            	// set the plan variables
            	            	String planHandle = StringUtils.toHexString(rs.getBytes("plan_handle"));
            	            	weObj.setPlanHandle(planHandle);
            	            	
            	            	// plan statement offsets are not unicode-adjusted
            	            	final int planStmtStartOffset = adjustStatementStart(rs.getInt("statement_start_offset"), false);
            	            	final int planStmtEndOffset = adjustStatementEnd(planStmtStartOffset, rs.getInt("statement_end_offset"), false);
            	            	
            	            	// retrieve the plan change identifier
            	            	String planChangeValue = null;
            	            	if (planChangeIdentifier.isDataTypeInBytes()) {
            	            		planChangeValue = StringUtils.toHexString(rs.getBytes(planChangeIdentifier.getColumnName()));
            	            	} else {
            	            		planChangeValue = rs.getString(planChangeIdentifier.getColumnName());
            	            	}

            	            	// set the start time retrieved from the quick poll query
            	            	final Timestamp startTime = rs.getTimestamp("start_time");
            	            	
            	            	weObj.setPlanStatementStartOffset(planStmtStartOffset);
            	            	weObj.setPlanStatementEndOffset(planStmtEndOffset);
            	            	weObj.setQueryPlanHash(planChangeValue);
            	            	
            	            	if (startTime != null) {
            	            		weObj.setQueryStartTime(startTime.getTime());
            	            	}
            	            	
            	            	// check if the plan should be ignored
            	            	Long planHash = null;
            	            	// When the plan is ignored the plan hash stays null and is stored
            	            	// that way.
            	            	if (!PlanUtils.ignoreSqlServerPlan(weObj)) {
	            	            	planHash = SQLHashUtils.getPlanHashForSQLServer(planHandle, weObj.getPlanStatementStartOffset(),
	            	            			weObj.getPlanStatementEndOffset(), weObj.getQueryPlanHash(), planhashAlgorithm);
            	            	} 
            	            		
            	            	weObj.setPlanHash(planHash);
            	            }
            	            
            	            logger.trace("Fetched {} with key [{}]", weObj, sessionID);
            	        }
                        // ensure we are not overwriting an existing object, but otherwise just add it to map to handle both existing and new events.
            	        SQLWaitEvent sweObj = waitEventMap.put(sessionID, weObj);
            	        if (sweObj != null && sweObj != weObj) {
            	            throw new IllegalStateException("an internal error occurred");
            	        } 
            	    }
            	    
            	    // count the occurrence of the event
            	    waitEventBag.add(weObj);
            	    
            	    // save thread detail
                    if (isCollectThreadInfo) {
                    	SQLWaitEventThread thread = new SQLWaitEventThread();
                    	thread.setTimestamp(timestamp);
                    	thread.setSessionID(sessionID);
                    	thread.setWaitEvent(waitText);
                    	thread.setWaitTime(waitTime);
                        
                        // stringify the wait resource, if not found, then it will be empty string
                        thread.setWaitResource(StringUtils.ifNull(waitResource, "", 700));
                        thread.setContextID(rs.getShort("ecid"));
                        short blocked = rs.getShort("blocked");
                        if (blocked > 0) thread.setBlocked(blocked);
                        weObj.addThread(thread);
                    }
            	    	
                	// The long wait time is clamped to Integer.MAX_VALUE and then raised to at
                	// least 1, so a reported 0 still counts as one unit and a value of
                	// 3,000,000,000 becomes 2147483647.
                	int waitTimeInt;
                	// convert to an int
                	if (waitTime > Integer.MAX_VALUE) {
                	    waitTimeInt = Integer.MAX_VALUE;
                	} else {
                		waitTimeInt = (int) waitTime;
                	}
                	
                	// ensure that there is a value
                	waitTimeInt = Math.max(waitTimeInt, 1);
                	// A zero-ECID row takes the configured zero-ECID weight and a CXPACKET row on
                	// a parallel context takes the CXPACKET weight, each only when that parameter
                	// is above 0; a non-positive setting keeps the clamped observed time.
                	if (isZeroEcid) {
                	    if (zeroEcidWaitTime > 0) {
                	        waitTimeInt = zeroEcidWaitTime;
                	    }
                	} else {
                	    if (CXPACKET_EVENT.equals(waitText)) {
                	        if (cxPacketWaitTime > 0) {
                	            waitTimeInt = cxPacketWaitTime;
                	        }
                	    }
                	}
                    weObj.addWaitEvent(waitText, waitTimeInt);
            	}
            	
            	// clear the non-Zero ECID set.
            	for (String spid : spidWithNonZeroEcidSet) {
            	    waitEventMap.remove(spid);
            	    logger.trace("Removed SPID [{}] because it had non-zero ECID.", spid);
            	}
      
                // add all primary and locking events, but do not add excluded
                if (isLockingEnabled) {
                    setLockingRelationships(waitEventMap); 
                }
                // handle exclusions based on wait type and program name
                long excStartTime = TimingService.getStartTime();
                SQLWaitEventList events = new SQLWaitEventList(timestamp);
                // Excluded events still get their locking links updated so that events which point
                // to them stay consistent; only included events are counted and sent.
                for (SQLWaitEvent entry : waitEventMap.values()) {
                    if (isExcluded(entry)) {
                        logger.trace("Ignored {}", entry);
                        // update linked relationships
                        updateLockingRelationships(entry);
                        excludedCount++;
                    } else {
                        entry.setPrimary((long) waitEventBag.getCount(entry));
                        events.add(entry);
                        totalIncluded++;
                    }
                }
                
                // log the exclusions timing event
                TimingService.end(TimingEvent.QUICKPOLL_EXCLUSIONS, excStartTime, databaseID, excludedCount);
                send(events);
	        }
            finally {
    	        // clear primary data structures
                waitEventBag = Utils.clearHashBag(waitEventBag);
                waitEventMap = Utils.clearHashMap(waitEventMap);
            }
	        return totalIncluded;
	    }
	    
	    /**
	     * Builds a placeholder text and hash for a statement without a usable sql handle; a
	     * WRITELOG wait is treated as a commit and always gets hash -1 without reading the other
	     * columns.
	     */
	    private void setSqlText(SQLWaitEvent event, ResultSet rs) throws SQLException {
	        final String SQL_HASH_PREFIX = "/* Unknown SQL from ";
	        String sqlText = null;
	        Long sqlHash = null;
	        String lastWaitType = null;
	        String dbName = null;
	        String programName = null;
	        String dbUser = null;
	        String machine = null;

	        lastWaitType = StringUtils.trimWhitespace(rs.getString("lastwaittype"));
	        dbName = StringUtils.trimWhitespace(rs.getString("name"));
	        programName = StringUtils.trimWhitespace(rs.getString("program_name"));
	        dbUser = StringUtils.trimWhitespace(rs.getString("loginame"));
	        machine = StringUtils.trimWhitespace(rs.getString("hostname"));

	        if ("WRITELOG".equals(lastWaitType)) {
	            // if in COMMIT (WRITELOG wait event), don't make any assumptions around other columns
	             sqlText = "/* Commit */";
	             sqlHash = -1L;
	        }
	        else {
	            StringBuilder sb = new StringBuilder();
	            sb.append(SQL_HASH_PREFIX);
	            // A null database or program name is written as "unknown", while an empty DB user
	            // or machine is left out entirely, so the text and its hash change with which
	            // columns have text.
	            sb.append("database").append(": ").append((dbName != null) ? dbName : "unknown");
	            sb.append(", ").append("program").append(": ").append((programName != null) ? programName : "unknown");
	            if (StringUtils.hasText(dbUser)) {
	                sb.append(", ").append("DB user").append(": ").append(dbUser);
	            }
	            if (StringUtils.hasText(machine)) {
	                sb.append(", ").append("machine").append(": ").append(machine);
	            }
	            sb.append(" */");
	            sqlText = sb.toString();
	            sqlHash = SQLHashUtils.getSQLHashForUnknownSQL(sqlText);
	        }

	         event.setSqlHash(sqlHash);
	         event.setSqlText(sqlText);
	    }
	    
	    /**
	     * For statement start offset:
	     *  - Unicode is 2 bytes, convert to 1 byte character
	     *  - ASCII is 1 byte, no need to convert
	     * @param startOffset
	     * @param shoudUnicodeConsideration
	     * @return - the statement start offset adjusted for unicode character, and -1 optionally adjusted to 0
	     */
	    private int adjustStatementStart(int startOffset, boolean shoudUnicodeConsideration) {
            // Only positive offsets are halved, so 0 and -1 pass through; for example 84 becomes
            // 42.
            if (shoudUnicodeConsideration && startOffset > 0) {
                startOffset /= 2; // unicode to 1 byte
            }
            // optionally treat a start offset of -1 as the start of the text
            if (adjustNegativeStatementStartOffset && startOffset == -1) {
                startOffset = 0;
            }
	        return startOffset;
	    }
	    
	    /**
	     * For statement end offset:
	     *  - Unicode is 2 bytes, convert to 1 byte character
	     *  - ASCII is 1 byte, no need to convert
	     * @param startOffset
	     * @param endOffset
	     * @param shoudUnicodeConsideration
	     * @return - the statement end offset adjusted for unicode character, and -1 when both offsets are 0.
	     */
	    private int adjustStatementEnd(int startOffset, int endOffset, boolean shoudUnicodeConsideration) {
            // For example 0 and 0 give -1, meaning the statement runs to the end of the batch; 0
            // and 200 give 100.
            if (shoudUnicodeConsideration && endOffset > 0) {
                endOffset /= 2;
            }
            // -1 indicates the statement runs to the end of the batch
            if (startOffset == 0 && endOffset == 0) {
                endOffset = -1;
            }
	        return endOffset;
	    }
        
	}
    
    /**
     * Chooses which column signals a plan change; query_plan_hash is binary and is read as hex,
     * plan_generation_num is read as a string.
     */
    protected enum PlanChangeIdentifier {
    	QUERY_PLAN_HASH("query_plan_hash", "r"),
    	PLAN_GENERATION_NUM("plan_generation_num", "q"),
    	;
    	
    	private final String tableAlias;
    	private final String columnName;
    	
    	PlanChangeIdentifier(final String columnName, final String tableAlias) {
    		this.columnName = columnName;
    		this.tableAlias = tableAlias;
    	}

    	protected String getColumnName() {
    		return this.columnName;
    	}
    	
    	protected String getTableQualifiedColumnName() {
    		return this.tableAlias + "." + this.columnName;
    	}
    	
    	protected boolean isDataTypeInBytes() {
    		return this == QUERY_PLAN_HASH;
    	}
    	
    	/**
    	 * On-premise SQL Server from major version 10 and both Azure types use query_plan_hash;
    	 * any other database type is rejected with IllegalArgumentException.
    	 */
    	protected static PlanChangeIdentifier getIdentifier(final DatabaseVersion version) {
    		final DatabaseType databaseType = version.getDatabaseType();
        	
    		if (databaseType == DatabaseType.SQLSERVER) {
        		// SQL Server on-premise
    			if (version.getMajorVersionNumber() >= 10) {
    				// major version 10 onwards
    				return QUERY_PLAN_HASH;
    			} else {
    				// major versions before 10
    				return PLAN_GENERATION_NUM;
    			}
        	} else if (databaseType == DatabaseType.AZURESQLDB 
        				|| databaseType == DatabaseType.AZURESQLMI) {
            	// Azure SQL DB and Azure SQL MI
				return QUERY_PLAN_HASH;
        	} else {
	        	throw new IllegalArgumentException("Invalid database type ["+ databaseType + "]");
	        }
        }
    }
    
    // CPU WAIT EVENTS
    
    /**
     * Legacy wait event name for CPU
     */
    protected static final String OLD_CPU_EVENT = "CPU";
    
    /**
     * New wait event name for CPU
     */
    protected static final String NEW_CPU_EVENT = "Memory/CPU";
    
    // WAIT EVENTS
    
    /** 
     * Parallelism wait event.
     */
    protected static final String CXPACKET_EVENT = "CXPACKET";

}
