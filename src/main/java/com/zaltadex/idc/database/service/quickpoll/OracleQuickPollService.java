/*
 * Builds a version- and configuration-dependent SQL query over Oracle session tables and turns
 * each row it returns into per-session wait samples. The first call to getQuickPollQuery runs
 * initQuickPollQuery, which caches the feature flags, external event names and event-ID lists in
 * fields and stores the query text. The result set handler reads those same fields, so the query
 * must be built before process runs. For each row, process finds or creates one SQLWaitEvent per
 * session key in sqlWaitEventMap and adds one sample after latch and CPU translation. It then
 * links blocking sessions, drops excluded events, sends the rest and clears the map in a finally
 * block.
 */
package com.zaltadex.idc.database.service.quickpoll;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.domain.SQLWaitEventList;
import com.zaltadex.idc.database.domain.SQLWaitEventThread;
import com.zaltadex.idc.database.service.QuickPollService;
import com.zaltadex.idc.util.SQLHashUtils;
import com.zaltadex.idc.util.Utils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Oracle specific QuickPollService implementation.
 */
public class OracleQuickPollService extends AbstractQuickPollService implements QuickPollService {

    /* Oracle specific WaitEvent and WaitEvent parts */
    private static final String LATCH_LIBRARY_CACHE = "latch: library cache";
    /**
     * Compared in process against the latch-free event name joined with its secondary value by a
     * period, so the match succeeds only when the external name equals that combined text.
     */
    private static final String LIBRARY_CACHE = "library cache";
    private static final String LATCH_FREE = "latch free";
    /**
     * Substituted through StringUtils.ifNull whenever a user, machine, program, module or action
     * column comes back null.
     */
    private static final String NOT_SET_BY_SESSION = "Not Set by Session";
    /**
     * A qcsid of "0" is handled like a null qcsid, so the row is keyed by its own indx instead.
     */
    private static final String ZERO_QCSID="0";

    /**
     * Each result row contributes exactly this weight to its session's wait event counts.
     */
    private static final int WEIGHTING_FACTOR = 1;

    /**
     * Holds the version-specific wait event column. It is set only in initQuickPollQuery and
     * selected under the alias keeq.
     */
    private String ksuseOpcColumn;
    private int majorVersion;
    /**
     * These lists stay null until initQuickPollQuery runs. translateCPUEventsList is filled only
     * when CPU translation is on; process reads it only behind the isTranslateCPU check.
     */
    private List translateCPUEventsList;
    private List p1ObjectEventsList;
    private List p2ObjectEventsList;
    private List p3ObjectEventsList;
    private List rmanEventsList;
    private List logFileSyncEventsList;
    private boolean isOracle10OrGreater;

    // flags read from configuration when the query is built
    private boolean isLockingEnabled;
    /**
     * process reads these fields rather than calling the matching methods, so configuration
     * changes take effect only when the query is rebuilt.
     */
    private boolean isObjectPollEnabled;
    private boolean isTranslateCPU;
    private boolean isOracleErpEnabled;
    private boolean isExplainPlanEnabled;
    private boolean isParallelEnabled;
    private boolean isCollectThreadInfo;

    /**
     * These are resolved once per query build and compared with equals in process. A null here
     * simply never matches.
     */
    private String latchFreeWaitEvent;
    private String latchLibraryCacheWaitEvent;
    private String libraryCacheWaitEvent;

    //map relating session IDs to SQLWaitEvent objects
    private HashMap<String, SQLWaitEvent> sqlWaitEventMap = new HashMap<String, SQLWaitEvent>();

    /** Internal method to build the quick poll query. */
    private void initQuickPollQuery() {
        // This must run first, because isOracle10OrGreater and the flag methods after it all read
        // majorVersion.
        majorVersion = getMonitoredDatabaseProperties().getCurrentVersion().getMajorVersionNumber();
        isOracle10OrGreater = isOracle10OrGreater();

        isLockingEnabled = isLockingEnabled();
        isCollectThreadInfo = isCollectThreadInfo();
        isParallelEnabled = isParallelEnabled();
        isObjectPollEnabled = isObjectPollEnabled();
        isTranslateCPU = isTranslateCPU();
        isOracleErpEnabled = isOracleErpEnabled();
        isExplainPlanEnabled = isExplainPlanEnabled();

        latchFreeWaitEvent = getExternalWaitEvent(LATCH_FREE);
        latchLibraryCacheWaitEvent = getExternalWaitEvent(LATCH_LIBRARY_CACHE);
        libraryCacheWaitEvent = getExternalWaitEvent(LIBRARY_CACHE);

        // When translation is off, the list is left null. Process never touches it in that case,
        // because its isTranslateCPU check short-circuits.
        if (isTranslateCPU) {
            translateCPUEventsList = getTranslateCPUEventsList();
        }
        // These are loaded whatever the object-poll flag says. process consults them only when
        // object polling is enabled.
        p1ObjectEventsList = getObjectEventsList(Parameter.OBJECT_EVENTS_P1);
        p2ObjectEventsList = getObjectEventsList(Parameter.OBJECT_EVENTS_P2);
        p3ObjectEventsList = getObjectEventsList(Parameter.OBJECT_EVENTS_P3);

        // These two lists are used only by setSqlText, to label samples that have no SQL hash.
        rmanEventsList = getRMANEventList();
        logFileSyncEventsList = getLogFileSyncEventList();

        // Build the query
        String timeColumn;
        String faiColumns;
        String faiJoin;
        String waiJoin;
        String faiWhere;

        // On 10 and later, time, event and the three parameter columns come from the "u" alias
        // alone. Older versions join X$KSUSECST as "s" and take them from there. The aliases kxpi,
        // idsq and kqtz are read back as primary, secondary and tertiary.
        if(isOracle10OrGreater) {
            timeColumn = "\"u\".ksusetim";
            ksuseOpcColumn = "\"u\".ksuseopc";
            faiColumns =
                "" +
                ", \"u\".ksusep1 kxpi" +
                ", \"u\".ksusep2 idsq" +
                ", \"u\".ksusep3 kqtz";
            faiJoin = "";
            waiJoin = "";
            faiWhere = "";
        }
        else {
            timeColumn = "\"s\".ksusstim";
            ksuseOpcColumn = "\"s\".ksussopc";
            faiColumns =
                "" +
                ", \"s\".ksussp1 kxpi" +
                ", \"s\".ksussp2 idsq" +
                ", \"s\".ksussp3 kqtz";
            // For older versions, faiJoin adds the table to FROM, waiJoin matches rows on indx and
            // requires a nonzero ksussseq, and faiWhere applies the same flag bits to "s" as to
            // "u".
            faiJoin = ", X$KSUSECST \"s\"";
            waiJoin = " AND \"s\".ksussseq!=0 AND \"s\".indx=\"u\".indx";
            faiWhere = " AND bitand(\"s\".ksspaflg,1)!=0 AND bitand(\"s\".ksuseflg,1)!=0";
        }

        // process reads the keeq alias as the wait event text and stim as the wait time.
        String keeqColumn = ", "+ksuseOpcColumn+" keeq";
        String stimColumn = ", "+timeColumn+" stim";

        String ogwColumns = "";
        String lockJoin = "";
        String lockWhere = "";

        // Blocking columns are selected only when locking is enabled. On 10 and later, five listed
        // ksuseblocker values map to null and any other value keeps its low 16 bits; for example,
        // 65578 gives bitand(65578,65535) = 42.
        if(isLockingEnabled) {
            if (isOracle10OrGreater) {
                ogwColumns = ", (DECODE(\"u\".ksuseblocker,4294967295,to_number(null),4294967294,to_number(null),4294967293,to_number(null),4294967292,to_number(null),4294967291,to_number(null),bitand(\"u\".ksuseblocker,65535))) bsid";
            } else {
                // Older versions outer-join a subquery of blocking locks on p2 = id1 and p3 = id2,
                // so bsid is null when no blocking lock matches.
                ogwColumns = ", bl.sid bsid";
                lockJoin = ", (SELECT sid, id1, id2 FROM v$lock WHERE block <> 0) bl";
                lockWhere = " AND \"s\".ksussp2 = bl.id1 (+) AND \"s\".ksussp3 = bl.id2 (+)";
            }
        }

        // Every alias appended here must match a name read in process or setSqlText. dbml is
        // always selected because setSqlText reads it, while rmal, orph, orch, qcsid and hgob
        // exist only when their flags are set.
        StringBuffer ogwQueryBuffer = new StringBuffer(1000);
        ogwQueryBuffer.append("SELECT rtrim(\"u\".ksusemnm, chr(0)) pwmy");
        ogwQueryBuffer.append(", \"u\".ksuseunm ixoy");
        ogwQueryBuffer.append(", \"u\".ksuudlna xcuw");
        ogwQueryBuffer.append(", \"u\".ksusepnm udpw");
        ogwQueryBuffer.append(", \"u\".ksusesqh izho");
        ogwQueryBuffer.append(", \"u\".indx indx");
        ogwQueryBuffer.append(", \"u\".ksuseser ser");
        ogwQueryBuffer.append(stimColumn);
        ogwQueryBuffer.append(keeqColumn);
        ogwQueryBuffer.append(faiColumns);
        ogwQueryBuffer.append(ogwColumns);
        ogwQueryBuffer.append(", \"u\".ksuseapp dbml");
        if (isOracleErpEnabled) {
            ogwQueryBuffer.append(", \"u\".ksuseact rmal");
        }
        if (isExplainPlanEnabled) {
            ogwQueryBuffer.append(", \"u\".ksusesph orph");
            ogwQueryBuffer.append(", \"u\".ksusesch orch");
        }
        if (isParallelEnabled) {
            ogwQueryBuffer.append(", \"u\".ksuseqcsid qcsid");
        }
        if (isObjectPollEnabled) {
            String ogwHgobColumns;
            // hgob carries ksuseobj only when the time column is 0, and -1 otherwise.
            ogwHgobColumns = ", (DECODE(" + timeColumn + ",0,\"u\".ksuseobj,-1)) hgob";
            ogwQueryBuffer.append(ogwHgobColumns);
        }
        // appendFromClause appends the FROM text and reports whether the result is a fake query.
        // That result changes only the log level used below.
        boolean fakeQuery = appendFromClause(ogwQueryBuffer, " FROM X$KSUSE \"u\"" + faiJoin + lockJoin);
        ogwQueryBuffer.append(" WHERE bitand(\"u\".ksspaflg,1)!=0 AND bitand(\"u\".ksuseflg,1)!=0");
        ogwQueryBuffer.append(faiWhere);
        // A row passes only when the DECODE yields the literal. That happens when
        // bitand(ksuseidl,11) is 1, or when it is 0 and bit 4096 of ksuseflg is set; any other
        // case yields NULL and drops the row.
        ogwQueryBuffer.append(" AND 'XJURJDIMH'=DECODE(bitand(\"u\".ksuseidl,11),1,'XJURJDIMH',0,DECODE(bitand(\"u\".ksuseflg,4096),0,NULL,'XJURJDIMH'),NULL)");
        ogwQueryBuffer.append(" AND \"u\".ksuudlna IS NOT NULL");
        // When monitorIgnite is set, the session whose indx equals the first sid in v$mystat is
        // left out of the poll.
        if (monitorIgnite) {
            ogwQueryBuffer.append(" AND \"u\".indx<>(SELECT sid FROM v$mystat WHERE rownum=1)");
        }
        // These two fragments are empty on 10 and later, so they add conditions only for older
        // versions.
        ogwQueryBuffer.append(waiJoin);
        ogwQueryBuffer.append(lockWhere);
        // For a container database, rows are restricted to con_id 1.
        if (isCDB()) {
            ogwQueryBuffer.append(" AND con_id=1");
        }
        // Caching the text here is what lets getQuickPollQuery skip rebuilding it; the flags and
        // lists keep the values they had at this build.
        quickPollQuery = ogwQueryBuffer.toString();
        if (fakeQuery)
            logger.warn("Fake quick poll query is [{}]" , getQuickPollQuery());
        else
            logger.trace("Quick poll query is [{}]" , getQuickPollQuery());
    }

    @Override
    public QuickPollResultSetHandler getQuickPollResultSetHandler(DatabaseType dbt) {
        // Each handler is a new inner instance, but all of them share the outer sqlWaitEventMap
        // and cached flags.
        return new OracleQuickPollResultSetHandler(dbt);
    }

    @Override
    public String getQuickPollQuery() {

        // The query is built lazily, only when quickPollQuery is still null.
        if (quickPollQuery == null) {
            initQuickPollQuery();
        }

        // The cached text is passed to the base class together with quickPollOrderByClause, and
        // the base class returns the final query.
        return getQuickPollQuery(quickPollQuery, null, false, quickPollOrderByClause);
    }

    /**
     * Consumes one poll's result set, using the aliases defined in initQuickPollQuery.
     */
    private class OracleQuickPollResultSetHandler implements QuickPollResultSetHandler {
        private DatabaseType databaseType;

        public OracleQuickPollResultSetHandler(DatabaseType databaseType) {
            this.databaseType = databaseType;
        }

        @Override
        public long process(ResultSet rs, Timestamp datetime, Long interval) throws SQLException
        {
            // monitoredSessionCount becomes the return value; excludedCount is reported to the
            // timing service only.
            long monitoredSessionCount = 0;
            long excludedCount = 0;
            try {
                while (rs.next()) {
                    //get the session information
                    Long waitTime = getLong(rs, "stim");
                    String waitevent = rs.getString("keeq");

                    // With parallel support on, rows that share a nonzero qcsid are merged into
                    // one SQLWaitEvent keyed by that qcsid.
                    String sessionID = isParallelEnabled ? rs.getString("qcsid") : null;
                    if (sessionID == null || ZERO_QCSID.equals(sessionID)) {
                        sessionID = rs.getString("indx");
                    }
                    // The first row for a key builds and fills the event. Later rows with the same
                    // key only add a sample and possibly a thread.
                    SQLWaitEvent sqlWaitEvent = sqlWaitEventMap.get(sessionID);
    
                    if (sqlWaitEvent == null) {
                        List excludedEventTypeList = getSqlWaitEventDao().getExcludedEventTypeList();
                        sqlWaitEvent = new SQLWaitEvent(databaseType, excludedEventTypeList);
    
                        //add the information to the wait event object
                        sqlWaitEvent.setInterval(interval);
                        sqlWaitEvent.setTimestamp(datetime);
                        // The session ID is the key joined to ser with a period; for example, key
                        // "57" and ser "1203" give "57.1203", and a null ser gives "57". For a
                        // merged parallel key, ser comes from whichever row arrived first.
                        sqlWaitEvent.setSessionID(joinWithPeriod(sessionID, rs.getString("ser")));
                        sqlWaitEvent.setDbUsername(StringUtils.ifNull(rs.getString("xcuw"), NOT_SET_BY_SESSION, 700));
                        sqlWaitEvent.setOsUsername(StringUtils.ifNull(rs.getString("ixoy"), NOT_SET_BY_SESSION, 700));
                        sqlWaitEvent.setMachineName(StringUtils.ifNull(rs.getString("pwmy"), NOT_SET_BY_SESSION, 700));
                        sqlWaitEvent.setProgramName(StringUtils.ifNull(rs.getString("udpw"), NOT_SET_BY_SESSION, 700));
                        // The three parameter columns are stored once per event. The latch
                        // handling and object ID choice below read them back from the event.
                        sqlWaitEvent.setPrimary(getBigLong(rs, "kxpi"));
                        sqlWaitEvent.setSecondary(getBigLong(rs, "idsq"));
                        sqlWaitEvent.setTertiary(getBigLong(rs, "kqtz"));
                        sqlWaitEvent.setWaitText(waitevent);

                        if (isOracleErpEnabled) {
                            String module = StringUtils.ifNull(rs.getString("dbml"), NOT_SET_BY_SESSION, 700);
                            sqlWaitEvent.setModule(lookupModuleDisplayName(module));
                            sqlWaitEvent.setAction(StringUtils.ifNull(rs.getString("rmal"), NOT_SET_BY_SESSION, 700));
                        }
    
                        // The enhanced path lets setSqlText replace a null or zero hash with a
                        // synthetic text and hash. Otherwise the raw izho value is stored as is,
                        // even when it is null or zero.
                        if (useEnhancedZeroSqlHashAlgorithm) {
                            setSqlText(sqlWaitEvent, waitevent, rs);
                        }
                        else {
                            sqlWaitEvent.setSqlHash(getBigLong(rs, "izho"));
                        }

                        if (isExplainPlanEnabled) {
                            Long planHash = getBigLong(rs, "orph");
                            // A plan hash and handle are recorded only when the hash is positive.
                            if (planHash != null && planHash > 0) {
                                sqlWaitEvent.setPlanHash(planHash);
                                String planHandle = rs.getString("orch");
                                sqlWaitEvent.setPlanHandle(planHandle);
                            }
                        }

                        // The first list that contains the wait event decides which parameter is
                        // the object ID, with p1 checked before p2 and p2 before p3. Only when
                        // none matches is hgob used.
                        if (isObjectPollEnabled) {
                            Long nativeObjectId = null;
                            if (p1ObjectEventsList.contains(waitevent)) {
                                nativeObjectId = sqlWaitEvent.getPrimary();
                            }
                            else if (p2ObjectEventsList.contains(waitevent)) {
                                nativeObjectId = sqlWaitEvent.getSecondary();
                            }
                            else if (p3ObjectEventsList.contains(waitevent)) {
                                nativeObjectId = sqlWaitEvent.getTertiary();
                            }
                            else {
                                // might be null for non-block events
                                nativeObjectId = getBigLong(rs, "hgob");
                            }
                            sqlWaitEvent.setNativeObjectID(nativeObjectId);
                        }
    
                        if (isLockingEnabled) {
                            Long blockingSessionID = getBigLong(rs,"bsid");
                            sqlWaitEvent.setBlockingSessionID(blockingSessionID);
                        }
    
                        // add the wait event to the map for object reuse
                        if (sqlWaitEventMap.put(sessionID, sqlWaitEvent) != null) {
                            throw new IllegalStateException("an internal error occurred");
                        }
                        
                        
                        logger.trace("Fetched {} with key [{}]", sqlWaitEvent, sessionID);
                    }
    
                    // The wait event is translated for counting only; the event's wait text and
                    // the thread record keep the raw value.
                    String internalCPUwaitEvent = waitevent;

                    if (internalCPUwaitEvent != null)
                    {
                        // a bit of latch handling
                        if (internalCPUwaitEvent.equals(latchFreeWaitEvent))
                        {
                            Long secondary = sqlWaitEvent.getSecondary();
                            if (secondary == null)
                            {
                                logger.debug("Got latch free wait event with no latch ID!");
                            }
                            else
                            {
                                internalCPUwaitEvent = joinWithPeriod(internalCPUwaitEvent, secondary.toString());
                                if (internalCPUwaitEvent.equals(libraryCacheWaitEvent))
                                {
                                    Long tertiary = sqlWaitEvent.getTertiary();
                                    // if not set or indicates CPU usage instead of real library cache
                                    if ((tertiary == null) || (tertiary.longValue() == 0))
                                    {
                                        internalCPUwaitEvent = cpuID;
                                    }
                                }
                            }
                        }
                        // another bit of latch handling    
                        else if (internalCPUwaitEvent.equals(latchLibraryCacheWaitEvent))
                        {
                            // if real library cache latch
                            Long tertiary = sqlWaitEvent.getTertiary();
                            // if not set or indicates CPU usage instead of real library cache
                            if ((tertiary == null) || (tertiary.longValue() == 0))
                            {
                                internalCPUwaitEvent = cpuID;
                            }
                        }
                    }
                    else { // internalCPUwaitEvent == null
                        // A row with no wait event is counted as CPU.
                        internalCPUwaitEvent = cpuID;
                    }
    
                    // With translation on, an event in the translate list, or of an excluded type,
                    // becomes CPU unless the wait time is exactly 0. For example, a stim of 0
                    // keeps the event, while a null or 15 converts it.
                    if (isTranslateCPU && (translateCPUEventsList.contains(internalCPUwaitEvent) || isExcludedEventType(internalCPUwaitEvent)) && (waitTime == null || waitTime.longValue() != 0)) {
                        internalCPUwaitEvent = cpuID;
                    }
    
                    // Adds one sample for the translated event name to this session's event.
                    sqlWaitEvent.addWaitEvent(internalCPUwaitEvent, WEIGHTING_FACTOR);
    
                    /*  Collect thread state information. */
                    if (isCollectThreadInfo) {
                        // Thread records use the unjoined key as the session ID and indx as the
                        // context, so merged parallel rows each keep their own record.
                        SQLWaitEventThread waitEventThread = new SQLWaitEventThread();
                        waitEventThread.setTimestamp(datetime);
                        waitEventThread.setSessionID(sessionID);
                        waitEventThread.setWaitEvent(waitevent);
                        waitEventThread.setWaitTime(waitTime);
                        if (isObjectPollEnabled) {
                            waitEventThread.setWaitResource(rs.getString("hgob"));
                        }
                        waitEventThread.setContextID(Short.valueOf(rs.getString("indx")));

                        if (isLockingEnabled) {
                            // bsid is read as a primitive and stored as blocked only when the
                            // short value is positive.
                            short blockedSessionID = (short) getBigLongPrimitive(rs,"bsid");
                            if (blockedSessionID > 0) {
                                waitEventThread.setBlocked(blockedSessionID);
                            }
                        }
                        sqlWaitEvent.addThread(waitEventThread);
                    }
                }
    
                // This runs after every row is in the map, so blocking links can point to any
                // session in this poll.
                if(isLockingEnabled) {
                    setLockingRelationships(sqlWaitEventMap);
                }
    
                //add the wait events to a list for sending to Ignite
                long excludeStartTime = TimingService.getStartTime();
                SQLWaitEventList sqlWaitEventList = new SQLWaitEventList(datetime);
                sqlWaitEventList.setObjectPollEnabled(isObjectPollEnabled);
                for(SQLWaitEvent sqlWaitEvent : sqlWaitEventMap.values())
                {
                    // Excluded events are left out of the list. Their locking links are updated
                    // instead, and they count toward excludedCount rather than the returned total.
                    if(!isExcluded(sqlWaitEvent)) {
                        sqlWaitEventList.add(sqlWaitEvent);
                        ++monitoredSessionCount;
                    } else {
                        logger.trace("Ignored {}",sqlWaitEvent);
                        updateLockingRelationships(sqlWaitEvent);
                        ++excludedCount;
                    }
                }
                TimingService.end(TimingEvent.QUICKPOLL_EXCLUSIONS, excludeStartTime, databaseID, excludedCount);
    
                //send the list to Ignite
                send(sqlWaitEventList);
            } finally {
                // The finally block clears the map even when reading or sending fails, so the next
                // poll starts with no leftover sessions. The field takes whatever clearHashMap
                // returns.
                sqlWaitEventMap = Utils.clearHashMap(sqlWaitEventMap);
            }

            // This returns only the number of sessions that were not excluded.
            return monitoredSessionCount;
        }
    }

    /**
     * Checks if the database is Oracle 10g or greater.
     * 
     * @return
     *          True if Oracle 10g or greater.
     */
    protected boolean isOracle10OrGreater() {
        // Reads majorVersion, so it is meaningful only after initQuickPollQuery has set that
        // field.
        boolean result = majorVersion >= 10;
        return result;
    }
    
    /**
     * Flag to determine if the blocking relationships should be reported.
     * @return
     *          True if blocking relationships are reported.
     */
    @Override
    protected boolean isLockingEnabled() {
        // Locking stays off when the disable-on-RAC parameter is true and the database is RAC.
        // Otherwise it comes from the version-specific lock-info parameter.
        boolean result = false;
        Integer serverId = getMonitoredDatabaseProperties().getId();
        if (!getDatabaseParameter(serverId, Parameter.ORACLE_QUERY_LOCK_INFO_DISABLE_ON_RAC).getBoolean() || !isRAC()) {
            Parameter p = Parameter.ORACLE_QUERY_LOCK_INFO;
            if (isOracle10OrGreater()) {
                p = Parameter.ORACLE_QUERY_LOCK_INFO_10_AND_GREATER;
            }
            result = getDatabaseParameter(serverId, p).getBoolean();
        }
        return result;
    }

    /**
     * Flag to determine if Oracle is a container database.
     * @return
     *          True if Oracle is a container database.
     */
    protected boolean isCDB() {
        // Read fresh from the database parameters on each call; initQuickPollQuery calls it once
        // while building the query.
        return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.ORACLE_IS_CDB).getBoolean();
    }

    /**
     * Flag to determine if Oracle is running on RAC.
     * @return
     *          True if Oracle is running on RAC.
     */
    protected boolean isRAC() {
        // Consulted by isLockingEnabled only when the disable-on-RAC parameter is set.
        return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.ORACLE_IS_RAC).getBoolean();
    }

    /**
     * Checks if object collection is enabled.
     * 
     * @return
     *          True if object collection is enabled.  False otherwise.
     */
    protected boolean isObjectPollEnabled() {
        boolean result = false;
        
        // Below major version 9, the parameter is not read and object polling stays off.
        if (majorVersion >= 9) { // Only support in Oracle 9 and greater

            result = getDatabaseParameter(getMonitoredDatabaseProperties().getId(),
                    Parameter.OBJECT_POLL_ENABLED).getBoolean();
        }

        return result;
    }
    
    /**
     * Checks if Oracle ERP collection is enabled.
     * 
     * @return
     *          True if Oracle ERP is enabled.  False otherwise.
     */
    protected boolean isOracleErpEnabled() {
        // determined from the monitored database properties
        return "Y".equals(getMonitoredDatabaseProperties().getErpFlag());
    }
    
    /**
     * Check if the explain plan collection is enabled.
     * 
     * @return
     *          True if explain plan is enabled.
     */
    protected boolean isExplainPlanEnabled() {
        // Only support in Oracle 10g and greater
        return isOracle10OrGreater();
    }

    /**
     * Check if the parallel resource change needed to query.
     *
     * @return
     *         True if Oracle 10g or greater.
     */
    protected boolean isParallelEnabled() {
        // Only support in Oracle 10g and greater
        return isOracle10OrGreater();
    }

    /**
     * Checks if CPU translation is enabled.
     * 
     * @return
     *          True if CPU translation is enabled.
     */
    protected boolean isTranslateCPU() {
        // Unlike the object event lists, the translation events come from a repository parameter,
        // while this flag is per database.
        return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), 
                Parameter.TRANSLATECPU).getBoolean();
    }
    /**
     * Gets a list of events that should be translated to CPU.
     * @return
     *          List of events that should be translated to CPU.
     */
    protected List getTranslateCPUEventsList() {
        String events;
        // An empty or blank parameter leaves the immutable empty list. Otherwise the comma-free
        // parsing of names is left to getExternalEventIdListByNames.
        List list = Collections.emptyList();
        events = getRepositoryParameter(Parameter.TRANSLATECPU_EVENTS).getString();
        
        if (StringUtils.hasText(events))
        {
            list = getExternalEventIdListByNames(events);
        }
        
        return list;
    }    
    /**
     * Gets a list of IDs for P1,P2 or P3 that are object events to map to object ID.
     * @param parameter
     *          The parameter.
     * @return
     *          List of object event IDs.
     */
    protected List getObjectEventsList(Parameter parameter) {
        String events;
        // This works like getTranslateCPUEventsList but reads the per-database parameter passed
        // in, such as the P1, P2 or P3 events.
        List list = Collections.emptyList();
        events = getDatabaseParameter(getMonitoredDatabaseProperties().getId(), parameter).getString();
        
        if (StringUtils.hasText(events))
        {
            list = getExternalEventIdListByNames(events);
        }
        
        return list;
    }

    protected List getLogFileSyncEventList() {
        // Matches the event name exactly, while getRMANEventList below uses a LIKE pattern.
        return getSqlWaitEventDao().getExternalEventIdsByName("log file sync");
    }

    protected List getRMANEventList() {
        return getSqlWaitEventDao().getExternalEventIdsByNameLike("RMAN%");
    }

    private String joinWithPeriod(String a, String b) {
        // The first argument must not be null, since a StringBuilder cannot be built from null; a
        // null second argument just returns the first.
        StringBuilder sb = new StringBuilder(a);

        if(b != null) {
            sb.append('.');
            sb.append(b);
        }
        return sb.toString();
    }


    private String lookupModuleDisplayName(String module)
    {
        return getModuleDisplayNameLookupDao().lookupModuleDisplayName(module);
    }

    private void setSqlText(SQLWaitEvent sqlWaitEvent, String waitEventName, ResultSet rs) throws SQLException
    {
        // Columns are read from the current row, so this must be called before rs.next advances
        // the cursor.
        Long sqlHash = getBigLong(rs, "izho");
        String sqlText = null;
        String module = StringUtils.trimWhitespace(rs.getString("dbml"));
        String program = StringUtils.trimWhitespace(rs.getString("udpw"));
        String userName = StringUtils.trimWhitespace(rs.getString("xcuw"));
        String machineName = StringUtils.trimWhitespace(rs.getString("pwmy"));

        // Synthetic text is chosen only when the hash is null or 0. The checks run in order,
        // commit then RMAN then job program then scheduler module, so the first match wins.
        if ((sqlHash == null) || (sqlHash.longValue() == 0))
        {
            if (logFileSyncEventsList.contains(waitEventName))
            {
                sqlText = "/* Commit */";
                sqlHash = Long.valueOf(-1);
            }
            else if (rmanEventsList.contains(waitEventName))
            {
                sqlText = "/* RMAN */";
                sqlHash = Long.valueOf(-20);
            }
            else if ((program != null) && (program.matches(".*\\(J\\d\\d\\d\\).*")))
            {
                sqlText = "/* SQL statements executed from a DBMS_JOB procedure but hidden by Oracle 10g in certain situations."
                        + "  Prior to 10.2.0.4 this occurred because of Bug 5928612 but still occurs in later versions as well. */";
                sqlHash = Long.valueOf(-30);
            }
            else if ((module != null) && (module.equals("DBMS_SCHEDULER")))
            {
                sqlText = "/* SQL statements executed from DBMS_SCHEDULER but hidden by Oracle 10g in certain situations."
                        + "  Prior to 10.2.0.4 this occurred because of Bug 5140631 but still occurs in later versions as well. */";
                sqlHash = Long.valueOf(-40);
            }
            else
            {
                StringBuilder sqlTextSB = new StringBuilder();
                sqlTextSB.append("/* Unknown SQL from ");

                if (StringUtils.hasText(module)) {
                    sqlTextSB.append("module: ");
                    sqlTextSB.append(module);
                } else {
                    sqlTextSB.append("program: ");
                    sqlTextSB.append(program != null ? program : "unknown");
                }

                if (StringUtils.hasText(userName)) {
                    sqlTextSB.append(", ");
                    sqlTextSB.append("DB user: ");
                    sqlTextSB.append(userName);
                }
                if (StringUtils.hasText(machineName)) {
                    sqlTextSB.append(", ");
                    sqlTextSB.append("machine: ");
                    sqlTextSB.append(machineName);
                }
                sqlTextSB.append(" */");

                sqlText = sqlTextSB.toString();

                sqlHash = SQLHashUtils.getSQLHashForUnknownSQL(sqlText);
            }
        }

        // When the original hash is nonzero, the hash is kept unchanged and the SQL text is set to
        // null.
        sqlWaitEvent.setSqlHash(sqlHash);
        sqlWaitEvent.setSqlText(sqlText);
    }

    @Override
    protected boolean isMonitoringSession(SQLWaitEvent sqlWaitEvent) {
        // A session counts as the monitor's own only when its program name equals this literal
        // exactly.
        final String MONITORING_SESSION = "IgniteMonitor";
        return MONITORING_SESSION.equals(sqlWaitEvent.getProgramName());
    }
}
