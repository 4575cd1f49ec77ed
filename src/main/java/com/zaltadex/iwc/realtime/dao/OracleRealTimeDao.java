/*
 * Runs the Oracle-specific real-time monitoring queries and actions for one monitored database.
 * These count active and blocked sessions, list sessions, gather blocking and lock data, kill a
 * session and switch SQL tracing on or off. Each public method builds its SQL from the static
 * fragments, choosing variants by the database's major version, by whether it is a container
 * database (which adds con_id = 1 filters) and by whether its deployment parameter says Amazon. It
 * then runs the SQL through the inherited query and execute helpers against the real-time data
 * source. Session ids arrive as "sid.serial#" and are checked and split by getSessionIds before
 * any kill or trace statement is built. Kill statements on databases without the DBA security
 * model, and trace statements on non-Amazon databases, are wrapped in a sys.utl_con.gp call that
 * carries a random package key, so generatePackageKey must run before getPackageKey reads that key
 * back from this object.
 */
package com.zaltadex.iwc.realtime.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.core.RealTimeSessionProperties;
import com.zaltadex.iwc.core.utils.ValueTransformer;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.realtime.RealTimeBlockingRawData;
import com.zaltadex.iwc.realtime.RealTimeNameValuePair;
import com.telletix.dpa.core.utils.SpringJdbcUtils;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;

import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Inherits its query, execute, logger and getJdbcTemplate helpers from AbstractRealTimeDao and
 * keeps no per-database state in fields; the only value kept between calls is the package key
 * stored through ValueTransformer.
 */
public class OracleRealTimeDao extends AbstractRealTimeDao
{
    /**
     * Used to get the session ID of this real-time monitoring session.
     */
    private static final String ORACLE_REAL_TIME_SESSION_ID_SQL = "select distinct(sid) from v$mystat";
    /**
     * Exclude and include clauses added to the session query in case the user setting is to not show internal or inactive sessions
     */
    private static final String BACKGROUND_SESSION_EXCLUSION = "s.type!='BACKGROUND'";
    /**
     * The sub-select on v$mystat returns the sid of the connection running the query, so the
     * monitoring session never counts itself as active.
     */
    private static final String ACTIVE_SESSION_INCLUSION = "s.status='ACTIVE' and s.sid not in (select distinct(sid) from v$mystat)";
    /**
     * Used to get the active session count.
     */
    private static final String ACTIVE_SESSION_COUNT_SQL =
            "SELECT count(1) from v$session s, v$session_wait sw where s.sid = sw.sid and "
            + BACKGROUND_SESSION_EXCLUSION + " and " + ACTIVE_SESSION_INCLUSION;
    /**
     * Starts with a space and "and", so it can only be appended to a query that already has a
     * WHERE clause; con_id 1 limits rows to the root container.
     */
    private static final String FILTER_CDB_CON_ID = " and s.con_id = 1";

    /**
     * Refers to the sw alias, so it is only valid in queries that join v$session_wait as sw; it
     * excludes sessions whose current wait event is in this list.
     */
    private static final String FILTER_IDLE_SESSIONS_PRE10_SQL =
        " and sw.event not in ('ASM background timer','auto-sqltune: wait graph update','class slave wait','cmon timer','DIAG idle wait','dispatcher timer','EMON idle wait'," +
        "'EMON slave idle wait','fbar timer','gcs remote message','ges remote message','HS message to agent','i/o slave wait','IORM Scheduler Slave Idle Wait','jobq slave wait','JOX Jit Process Sleep','JS external job'," +
        "'KSV master wait','LNS ASYNC archive log','LNS ASYNC dest activation','LNS ASYNC end of log','Logical Standby Apply Delay','LogMiner: builder idle','LogMiner: client waiting for transaction'," +
        "'LogMiner: generic process sleep','LogMiner: preparer idle','LogMiner: reader idle','LogMiner: reader waiting for more redo','LogMiner: slave waiting for activate message'," +
        "'LogMiner: waiting for processes to soft detach','LogMiner: wakeup event for builder'," +
        "'LogMiner: wakeup event for preparer','LogMiner: wakeup event for reader'," +
        "'MRP redo arrival','parallel recovery coordinator waits for cleanup of slaves','parallel recovery coordinator waits for slave cleanup','parallel recovery slave idle wait','PING','pipe get','PL/SQL lock timer'," +
        "'pmon timer','pool server timer','PX Deq Credit: need buffer','PX Deq Credit: send blkd','PX Deq: Execute Reply','PX Deq: Execution Msg','PX Deq: Index Merge Close','PX Deq: Index Merge Execute','PX Deq: Index Merge Reply'," +
        "'PX Deq: Join ACK','PX Deq: kdcph_mai','PX Deq: kdcphc_ack','PX Deq: Msg Fragment','PX Deq: Par Recov Change Vector','PX Deq: Par Recov Execute','PX Deq: Par Recov Reply','PX Deq: Parse Reply'," +
        "'PX Deq: Table Q Normal','PX Deq: Table Q Sample','PX Deq: Txn Recovery Reply','PX Deq: Txn Recovery Start','PX Deque wait','PX Idle Wait','rdbms ipc message','SGA: MMAN sleep for component shrink'," +
        "'simulated log write delay','single-task message','smon timer','Space Manager: slave idle wait','SQL*Net message from client','SQL*Net message from dblink','Streams AQ: deallocate messages from Streams Pool'," +
        "'Streams AQ: delete acknowledged messages','Streams AQ: emn coordinator idle wait','Streams AQ: qmn coordinator idle wait','Streams AQ: qmn slave idle wait'," +
        "'Streams AQ: RAC qmn coordinator idle wait','Streams AQ: waiting for messages in the queue','Streams AQ: waiting for time management or cleanup tasks','Streams capture: waiting for archive log'," +
        "'Streams fetch slave: waiting for txns','virtual circuit status','VKTM Init Wait for GSGA','VKTM Logical Idle Wait','wait for unread message on broadcast channel','wait for unread message on multiple broadcast channels'," +
        "'watchdog main loop','WCR: replay client notify','WCR: replay clock')";
    /**
     * Treats a session whose state is not WAITING as 'Memory/CPU', so sessions on CPU are kept and
     * only sessions in an Idle wait class are dropped.
     */
    private static final String FILTER_IDLE_SESSIONS_10_SQL =
        " and decode(s.state, 'WAITING', s.wait_class, 'Memory/CPU') <> 'Idle'";

    /**
     * An SQL to count blocking sessions in the given oracle 8 and up instance
     */
    private static final String ORACLE_8_AND_UP_BLOCKED_SESSION_COUNT_SQL =
        "select count(1) from (select blockers.inst_id blocking_inst_id, blockers.sid blocking_sid, waiters.inst_id waiting_inst_id, waiters.sid waiting_sid from (select inst_id,sid,id1,id2 from gv$lock where block>0) blockers," +
        " (select inst_id,sid,id1,id2 from gv$lock where request>0) waiters where blockers.id1=waiters.id1 and blockers.id2=waiters.id2) l,(select inst_id from gv$instance where instance_number = (select instance_number from v$instance)) i where l.waiting_inst_id=i.inst_id";
    /**
     * Differs from the non-CDB count only in restricting the v$instance sub-select to con_id = 1;
     * both count blocker and waiter pairs that share id1 and id2, keeping only waiters on the
     * local instance.
     */
    private static final String ORACLE_8_AND_UP_CDB_BLOCKED_SESSION_COUNT_SQL =
        "select count(1) from (select blockers.inst_id blocking_inst_id, blockers.sid blocking_sid, waiters.inst_id waiting_inst_id, waiters.sid waiting_sid from (select inst_id,sid,id1,id2 from gv$lock where block>0) blockers," +
        " (select inst_id,sid,id1,id2 from gv$lock where request>0) waiters where blockers.id1=waiters.id1 and blockers.id2=waiters.id2) l,(select inst_id from gv$instance where instance_number = (select instance_number from v$instance where con_id = 1)) i where l.waiting_inst_id=i.inst_id";
    /**
     * Outer-joins v$lock holders on the wait parameters p2 and p3 matching id1 and id2, so a
     * session appears once with a blocking_session value when such a holder exists and null
     * otherwise; the trailing space keeps appended " and" clauses separated.
     */
    private static final String SESSIONS_ORACLE_8_AND_9_SQL =
        "SELECT s.*, sw.*, ev.event#, l.sid blocking_session, DECODE(OB.OBJECT_NAME, NULL, NULL, OB.OWNER||'.'||OB.OBJECT_NAME)||DECODE(OB.SUBOBJECT_NAME, NULL, '', '.'||OB.SUBOBJECT_NAME) object,OB.OBJECT_TYPE FROM v$session s, v$session_wait sw, (select sid, id1, id2 from " +
        "v$lock where block <> 0) l, v$event_name ev, dba_objects OB WHERE s.sid = sw.sid AND sw.p2 = l.id1 (+) AND sw.p3 = l.id2 (+) AND sw.event = ev.name AND s.ROW_WAIT_OBJ# = OB.OBJECT_ID (+) ";
    /**
     * The object column joins owner, object name and, when present, subobject name with dots, and
     * is null when the session waits on no row object.
     */
    private static final String SESSIONS_ORACLE_10_AND_UP_SQL =
        "Select s.*, DECODE(OB.OBJECT_NAME, NULL, NULL, OB.OWNER||'.'||OB.OBJECT_NAME)||DECODE(OB.SUBOBJECT_NAME, NULL, '', '.'||OB.SUBOBJECT_NAME) object,OB.OBJECT_TYPE from v$session s, dba_objects OB where s.ROW_WAIT_OBJ# = OB.OBJECT_ID (+)";
    /**
     * Same text as BACKGROUND_SESSION_EXCLUSION; getSessions uses this copy.
     */
    private static final String ORACLE_NOT_BACKGROUND = "s.type!='BACKGROUND'";
    /**
     * Same text as ACTIVE_SESSION_INCLUSION, so hiding inactive sessions also hides the monitoring
     * session itself.
     */
    private static final String ORACLE_ACTIVE_SESSIONS = "s.status='ACTIVE' and s.sid not in (select distinct(sid) from v$mystat)";
    /**
     * Passed with ORACLE_IDLE_VALUE to SessionRowMapper as the column name and the value that mark
     * an idle session.
     */
    private static final String ORACLE_COL_STATUS_NAME = "status";
    private static final String ORACLE_IDLE_VALUE = "INACTIVE";
    /**
     * Aliases that let getSessions pick the idle filter matching the query variant it chose.
     */
    private static final String SESSIONS_ORACLE_8_AND_9_SQL_FILTER_IDLE_SESSIONS = FILTER_IDLE_SESSIONS_PRE10_SQL;
    private static final String SESSIONS_ORACLE_10_AND_UP_SQL_FILTER_IDLE_SESSIONS = FILTER_IDLE_SESSIONS_10_SQL;
    /**
     * Appended last, after every optional filter, because ORDER BY must end the statement.
     */
    private static final String SESSIONS_ORACLE_ORDER_SQL = " ORDER BY s.sid";

    /**
     * Column order handed to SessionRowMapper for each session row; the list is identical to
     * BLOCKING_SESSION_ORACLE_COLUMNS_ORDER.
     */
    private static final String[] SESSION_ORACLE_COLUMNS_ORDER = {"SID", "INSTANCE", "USERNAME", "OSUSER",
                                                                  "STATUS", "MACHINE", "PROGRAM", "MODULE", "ACTION",
                                                                  "BLOCKING_SESSION", "BLOCKING_SID", "BLOCKING_INSTANCE",
                                                                  "EVENT", "SECONDS_IN_WAIT", "SQL_ADDRESS",
                                                                  "SQL_HASH_VALUE", "SQL_ID", "ROW_WAIT_OBJ#", "OBJECT",
                                                                  "OBJECT_TYPE", "SQL_TRACE",};

    /**
     * Column order handed to BlockingResultSetExtractor in getBlockingData.
     */
    private static final String[] BLOCKING_SESSION_ORACLE_COLUMNS_ORDER = {"SID", "INSTANCE",
                                                                           "USERNAME", "OSUSER", "STATUS", "MACHINE",
                                                                           "PROGRAM", "MODULE", "ACTION",
                                                                           "BLOCKING_SESSION", "BLOCKING_SID",
                                                                           "BLOCKING_INSTANCE", "EVENT",
                                                                           "SECONDS_IN_WAIT", "SQL_ADDRESS",
                                                                           "SQL_HASH_VALUE", "SQL_ID", "ROW_WAIT_OBJ#",
                                                                           "OBJECT", "OBJECT_TYPE", "SQL_TRACE",};

    /**
     * Looks up the COND row with the given ID, then returns instance name and name for every COND
     * row that has the same dbid, create date and database name, which covers all registered
     * instances of one database.
     */
    private static final String ORACLE_COND_INSTANCE_SQL = "select INSTANCE_NAME,NAME from COND D," +
                                                           "(select ORACLE_DBID, ORACLE_CREATE_DATE, ORACLE_DBNAME from COND where ID=?) INFO " +
                                                           "where D.ORACLE_DBID=INFO.ORACLE_DBID " +
                                                           "and D.ORACLE_CREATE_DATE=INFO.ORACLE_CREATE_DATE " +
                                                           "and D.ORACLE_DBNAME=INFO.ORACLE_DBNAME";
    /**
     * Spans all cluster instances through the gv$ views; the outer joins on waiting sid and
     * instance keep sessions that wait on nobody, with null blocker columns, while gv$instance is
     * joined once for the blocker's instance name and once for the session's own.
     */
    private static final String BLOCKING_ORACLE_RAC_SQL =
        "select s.*,sw.*,i.instance_name instance,ev.event#,l.blocking_sid,l.blocking_inst_id,l.blocking_inst,ob.object_name object, ob.object_type from gv$session s,gv$session_wait sw, " +
        "(select locks.blocking_inst_id,i.instance_name blocking_inst,locks.blocking_sid,locks.waiting_inst_id,locks.waiting_sid " +
        "from (select blockers.inst_id blocking_inst_id, blockers.sid blocking_sid, waiters.inst_id waiting_inst_id, waiters.sid waiting_sid from " +
        "(select inst_id,sid,id1,id2 from gv$lock where block>0) blockers, " +
        "(select inst_id,sid,id1,id2 from gv$lock where request>0) waiters " +
        "where blockers.id1=waiters.id1 and blockers.id2=waiters.id2) locks, " +
        "gv$instance i " +
        "where locks.blocking_inst_id=i.inst_id) l, " +
        "v$event_name ev,dba_objects ob,gv$instance i " +
        "where s.sid=sw.sid and s.inst_id=sw.inst_id and s.sid=l.waiting_sid(+) and s.inst_id=l.waiting_inst_id(+) " +
        "and sw.event=ev.name and s.inst_id=i.inst_id and s.row_wait_obj#=ob.object_id(+)";

    /**
     * Returns a single row: the number of instances in gv$instance and this connection's instance
     * name, which getOracleInstanceName reads by position.
     */
    private static final String ORACLE_INSTANCE_SQL = "select gi.num_instances,i.instance_name from " +
                                                      "(select instance_name from v$instance) i, " +
                                                      "(select count(*) num_instances from gv$instance) gi";

    /**
     * Restricts both the count and the name to con_id = 1 for container databases.
     */
    private static final String ORACLE_CDB_INSTANCE_SQL = "select gi.num_instances,i.instance_name from " +
                                                      "(select instance_name from v$instance where con_id = 1) i, " +
                                                      "(select count(*) num_instances from gv$instance where con_id = 1) gi";


    // Locks held or requested by non-background sessions, with a readable lock type
    private static final String LOCKING_ORACLE =
        "select S.SID||','||S.SERIAL# sidSerial, nvl(S.USERNAME,'Internal') Username,L.SID||','||S.SERIAL# Session_no,nvl(S.TERMINAL,'None') Terminal,decode(l.id2,0,U.USERNAME||'.'||O.OBJECT_NAME,'None') Object," +
        "decode(L.LMODE,1,'No Lock',2,'Row Share',3,'Row Exclusive',4,'Share',5,'Share Row Exclusive',6,'Exclusive','NONE') lockmode," +
        "decode(L.REQUEST,1,'No Lock',2,'Row Share',3,'Row Exclusive',4,'Share',5,'Share Row Exclusive',6,'Exclusive','NONE') LockRequest,l.id1, l.id2," +
        "l.type||' - '||decode(l.type," +
        "'BL','Buffer hash table instance lock','CF',' Control file schema global enqueue lock','CI','Cross-instance function invocation instance lock','CS','Control file schema global enqueue lock'," +
        "'CU','Cursor bind lock','DF','Data file instance lock','DL','Direct loader parallel index create','DM','Mount/startup db primary/secondary instance lock'," +
        "'DR','Distributed recovery process lock','DX','Distributed transaction entry lock'," +
        "'FI','SGA open-file information lock','FS','File set lock'," +
        "'HW','Space management operations on a specific segment lock','IN','Instance number lock','IR','Instance recovery serialization global enqueue lock'," +
        "'IS','Instance state lock','IV','Library cache invalidation instance lock','JQ','Job queue lock','KK','Thread kick lock'," +
        "'MB','Master buffer hash table instance lock','MM','Mount definition gloabal enqueue lock','MR','Media recovery lock'," +
        "'PF','Password file lock','PI','Parallel operation lock','PR','Process startup lock','PS','Parallel operation lock'," +
        "'RE','USE_ROW_ENQUEUE enforcement lock','RT','Redo thread global enqueue lock','RW','Row wait enqueue lock', " +
        "'SC','System commit number instance lock','SH','System commit number high water mark enqueue lock','SM','SMON lock','SN','Sequence number instance lock'," +
        "'SQ','Sequence number enqueue lock', 'SS','Sort segment lock','ST','Space transaction enqueue lock','SV','Sequence number value lock', " +
        "'TA','Generic enqueue lock', 'TD','DDL enqueue lock', 'TE','Extend-segment enqueue lock','TM','DML enqueue lock', 'TO','Temporary Table Object Enqueue','TT','Temporary table enqueue lock', " +
        "'TX','Transaction enqueue lock', 'UL','User supplied lock', 'UN','User name lock', 'US','Undo segment DDL lock'," +
        "'WL','Being-written redo log instance lock','WS','Write-atomic-log-switch global enqueue lock'," +
        "'TS',decode(l.id2,0,'Temporary segment enqueue lock (ID2=0)','New block allocation enqueue lock (ID2=1)')," +
        "'LA','Library cache lock instance lock (A=namespace)', 'LB','Library cache lock instance lock (B=namespace)', 'LC','Library cache lock instance lock (C=namespace)'," +
        " 'LD','Library cache lock instance lock (D=namespace)', 'LE','Library cache lock instance lock (E=namespace)', 'LF','Library cache lock instance lock (F=namespace)'," +
        " 'LG','Library cache lock instance lock (G=namespace)', 'LH','Library cache lock instance lock (H=namespace)', 'LI','Library cache lock instance lock (I=namespace)'," +
        " 'LJ','Library cache lock instance lock (J=namespace)', 'LK','Library cache lock instance lock (K=namespace)', 'LL','Library cache lock instance lock (L=namespace)'," +
        " 'LM','Library cache lock instance lock (M=namespace)', 'LN','Library cache lock instance lock (N=namespace)', 'LO','Library cache lock instance lock (O=namespace)'," +
        " 'LP','Library cache lock instance lock (P=namespace)', 'LS','Log start/log switch enqueue lock', " +
        "'PA','Library cache pin instance lock (A=namespace)', 'PB','Library cache pin instance lock (B=namespace)', 'PC','Library cache pin instance lock (C=namespace)'," +
        " 'PD','Library cache pin instance lock (D=namespace)', 'PE','Library cache pin instance lock (E=namespace)', 'PF','Library cache pin instance lock (F=namespace)'," +
        " 'PG','Library cache pin instance lock (G=namespace)', 'PH','Library cache pin instance lock (H=namespace)', 'PI','Library cache pin instance lock (I=namespace)'," +
        " 'PJ','Library cache pin instance lock (J=namespace)', 'PL','Library cache pin instance lock (K=namespace)', 'PK','Library cache pin instance lock (L=namespace)'," +
        " 'PM','Library cache pin instance lock (M=namespace)', 'PN','Library cache pin instance lock (N=namespace)', 'PO','Library cache pin instance lock (O=namespace)'," +
        " 'PP','Library cache pin instance lock (P=namespace)', 'PQ','Library cache pin instance lock (Q=namespace)', 'PR','Library cache pin instance lock (R=namespace)'," +
        " 'PS','Library cache pin instance lock (S=namespace)', 'PT','Library cache pin instance lock (T=namespace)', 'PU','Library cache pin instance lock (U=namespace)'," +
        " 'PV','Library cache pin instance lock (V=namespace)', 'PW','Library cache pin instance lock (W=namespace)', 'PX','Library cache pin instance lock (X=namespace)'," +
        " 'PY','Library cache pin instance lock (Y=namespace)', 'PZ','Library cache pin instance lock (Z=namespace)', 'QA','Row cache instance lock (A=cache)'," +
        " 'QB','Row cache instance lock (B=cache)', 'QC','Row cache instance lock (C=cache)', 'QD','Row cache instance lock (D=cache)', 'QE','Row cache instance lock (E=cache)'," +
        " 'QF','Row cache instance lock (F=cache)', 'QG','Row cache instance lock (G=cache)', 'QH','Row cache instance lock (H=cache)', 'QI','Row cache instance lock (I=cache)'," +
        " 'QJ','Row cache instance lock (J=cache)', 'QL','Row cache instance lock (K=cache)', 'QK','Row cache instance lock (L=cache)', 'QM','Row cache instance lock (M=cache)'," +
        " 'QN','Row cache instance lock (N=cache)', 'QO','Row cache instance lock (O=cache)', 'QP','Row cache instance lock (P=cache)', 'QQ','Row cache instance lock (Q=cache)'," +
        " 'QR','Row cache instance lock (R=cache)', 'QS','Row cache instance lock (S=cache)', 'QT','Row cache instance lock (T=cache)', 'QU','Row cache instance lock (U=cache)'," +
        " 'QV','Row cache instance lock (V=cache)', 'QW','Row cache instance lock (W=cache)', 'QX','Row cache instance lock (X=cache)', 'QY','Row cache instance lock (Y=cache)'," +
        " 'QZ','Row cache instance lock (Z=cache)','unknown lock type') LockType  " +
        "from    V$LOCK L,V$SESSION S,DBA_USERS U,DBA_OBJECTS O where   L.SID = S.SID and L.ID1 = O.OBJECT_ID(+) and U.USERNAME(+) = O.OWNER and S.TYPE != 'BACKGROUND'";

    /**
     * Sorts by result positions 2, 3 and 6, which in LOCKING_ORACLE are Username, Session_no and
     * lockmode.
     */
    private static final String LOCKING_ORACLE_ORDER_BY = " order by 2,3,6";

    /**
     * Ends with a space so the quoted 'sid,serial#' literal can follow directly.
     */
    private static final String KILL_SESSION_ORACLE_SQL = "ALTER SYSTEM KILL SESSION ";
    /**
     * With SQL_GP_CALL_SUFFIX this frames a call whose first single-quoted argument is the
     * statement text and whose second is the package key, joined by "','" where the statement is
     * built.
     */
    private static final String SQL_GP_CALL_PREFIX = "{call sys.utl_con.gp('";
    private static final String SQL_GP_CALL_SUFFIX = "')}";

    /**
     * Statements to start and stop tracing of a session on Amazon RDS.
     */
    private static final String ENABLE_TRACE_ORACLE_AMAZONRDS_SQL =
            "begin rdsadmin.manage_tracefiles.start_trace_in_session({0},{1},true,true); end;";
    /**
     * MessageFormat fills {0} with the sid and {1} with the serial#.
     */
    private static final String DISABLE_TRACE_ORACLE_AMAZONRDS_SQL =
            "begin rdsadmin.manage_tracefiles.stop_trace_in_session({0},{1}); end;";
    /**
     * Reads the user_dump_dest parameter, the directory where trace files are written; used when
     * no file name can be found.
     */
    private static final String ORACLE_GET_TRACE_FILE_LOCATION_SQL = "select value from v$parameter where name = 'user_dump_dest'";
    /**
     * Binds sid and serial# to find the server process of that session and read its trace file
     * name.
     */
    private static final String ORACLE_GET_TRACE_FILE_NAME_SQL = "SELECT p.tracefile FROM V$process p, V$session s WHERE s.paddr = p.addr AND s.sid=? and s.serial#=?";

    /**
     * Requires the whole input to be digits, a dot and digits, such as "123.45"; it is tested with
     * matches(), so extra text anywhere makes it fail.
     */
    private static final Pattern SESSION_FORMAT_PATTERN = Pattern.compile("\\d+\\.\\d+");

    /**
     * One shared SecureRandom for all package-key letters of every instance.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Reads the ORACLE_IS_CDB parameter of the monitored database; a true value makes every query
     * method below add a root-container filter.
     */
    private boolean isCDB(MonitoredDatabase monitoredDatabase) {
        return monitoredDatabase.getParameter(Parameter.ORACLE_IS_CDB).getBoolean();
    }

    /**
     * Counts active, non-background sessions other than this one whose current wait is not idle;
     * userSettings does not change the query.
     */
    @Override
    public int getSessionCount(final MonitoredDatabase monitoredDatabase, final DataSource realTimeDataSource,
                               final RealTimeSessionProperties userSettings) throws DataAccessException {
        String sql = ACTIVE_SESSION_COUNT_SQL;
        // Version 10 and up uses the wait-class filter on v$session; older versions use the
        // event-name list, which works here because ACTIVE_SESSION_COUNT_SQL joins v$session_wait
        // as sw.
        if (monitoredDatabase.getDatabaseVersion().getMajorVersionNumber() >= 10) {
            sql += SESSIONS_ORACLE_10_AND_UP_SQL_FILTER_IDLE_SESSIONS;
        } else {
            sql += SESSIONS_ORACLE_8_AND_9_SQL_FILTER_IDLE_SESSIONS;
        }
        // Added after the idle filter because both fragments begin with " and" and only extend the
        // WHERE clause.
        if (isCDB(monitoredDatabase)) {
            sql += FILTER_CDB_CON_ID;
        }
        logger.trace("getSessionCount Query {} ", sql);
        return queryForObject(sql, null, realTimeDataSource, monitoredDatabase.getDatabaseType(), Integer.class);
    }

    /**
     * Uses its own JdbcTemplate on the real-time data source rather than the inherited helpers, so
     * it can set a query timeout.
     */
    @Override
    public int getBlockedSessionCount(final MonitoredDatabase monitoredDatabase, final DataSource realTimeDataSource) {
        JdbcTemplate jt = new JdbcTemplate(realTimeDataSource);
        // Spring's query timeout is in seconds, so the gv$lock self-join is given up to 30 seconds
        // before the statement is cancelled.
        jt.setQueryTimeout(30);
        String sql = ORACLE_8_AND_UP_BLOCKED_SESSION_COUNT_SQL;
        if (isCDB(monitoredDatabase)) {
            sql = ORACLE_8_AND_UP_CDB_BLOCKED_SESSION_COUNT_SQL;
            logger.trace("getBlockedSessionCount Query {} ", sql);
        }
        // The query returns one count row; SpringJdbcUtils turns it into an int.
        return SpringJdbcUtils.queryForInt(jt, sql);
    }

    /**
     * Gets session information from Oracle.
     * Builds a SQL statement dynamically, executes it, and maps results to a List of List of RealTimeNameValuePair objects.
     */
    @Override
    public List<List<RealTimeNameValuePair>> getSessions(final MonitoredDatabase monitoredDatabase,
                                                         final DataSource realTimeDataSource, final RealTimeSessionProperties userSettings)
            throws DataAccessException {
        logger.trace("getSessions method started.");

        //get the session Id of this real-time monitoring session
        final String realTimeSessionId = getRealTimeSessionId(monitoredDatabase, realTimeDataSource);
        logger.trace("The realTimeSessionId is {}", realTimeSessionId);

        // s=session (the columns in this list map to the underlying table)
        String sql = SESSIONS_ORACLE_10_AND_UP_SQL;
        int majorVersion = monitoredDatabase.getDatabaseVersion().getMajorVersionNumber();

        // Only majors 8 and 9 use the older query that joins v$session_wait, v$lock and
        // v$event_name; every other major version uses the v$session-only query.
        if (majorVersion == 8 || majorVersion == 9) {

            sql = SESSIONS_ORACLE_8_AND_9_SQL;
        }

        //Depending on user's preference for active and internal sessions,
        //add additional conditions to the session query.
        if (!userSettings.showInternalSessions()) {
            // Both base queries already have a WHERE clause, so each setting only appends an "
            // and" condition.
            sql += " and " + ORACLE_NOT_BACKGROUND;
        }

        if (!userSettings.showInactiveSessions()) {
            sql += " and " + ORACLE_ACTIVE_SESSIONS;

            // The pre-10 filter names the sw alias, which exists only in the 8/9 query, so the
            // filter must match the query chosen above; with inactive sessions shown, no idle
            // filter is added at all.
            if (majorVersion == 8 || majorVersion == 9) {

                sql += SESSIONS_ORACLE_8_AND_9_SQL_FILTER_IDLE_SESSIONS;
            } else {
                // filter inactive sessions (from 10g and above)
                sql += SESSIONS_ORACLE_10_AND_UP_SQL_FILTER_IDLE_SESSIONS;
            }
        }

        if (isCDB(monitoredDatabase)) {
            sql += FILTER_CDB_CON_ID;
        }

        // The ORDER BY goes on last, so every filter above must be appended before this line.
        final String sess_sql = sql + SESSIONS_ORACLE_ORDER_SQL;
        // "SID" names the key column of each row; the status column, this session's sid and the
        // "INACTIVE" value are passed with the column order to the row mapper.
        final SessionRowMapper rowMapper = new SessionRowMapper(SESSION_ORACLE_COLUMNS_ORDER,
                "SID", ORACLE_COL_STATUS_NAME, realTimeSessionId, ORACLE_IDLE_VALUE,
                monitoredDatabase);

        logger.trace("session query {}", sess_sql);

        List<List<RealTimeNameValuePair>> sessionsList = queryForList(sess_sql, null, realTimeDataSource,
                monitoredDatabase.getDatabaseType(), rowMapper);
        return sessionsList;
    }

    /**
     * Used to query the database to get the blocking session data.
     */
    @Override
    public Map<String, RealTimeBlockingRawData> getBlockingData(final MonitoredDatabase monitoredDatabase,
                                                                final DataSource realTimeDataSource) {
        logger.trace("getBlockingData() method started.");

        // Get the instance names in Oracle/RAC
        final String ownInstance = getOracleInstanceName(realTimeDataSource, monitoredDatabase);
        // Read through getJdbcTemplate() from the COND table by the monitored database's id, not
        // from the real-time data source.
        final Map<String, String> oracleInstanceMap = getOracleInstanceMap(monitoredDatabase.getId());

        final BlockingResultSetExtractor rse =
                new BlockingResultSetExtractor(monitoredDatabase, BLOCKING_SESSION_ORACLE_COLUMNS_ORDER,
                        "SID", ownInstance, oracleInstanceMap);

        String sql = BLOCKING_ORACLE_RAC_SQL;

        // Appended to the end of the RAC query, whose WHERE clause already exists, so the filter
        // applies to the s alias of gv$session.
        if (isCDB(monitoredDatabase)) {
            sql += FILTER_CDB_CON_ID;
        }
        logger.trace("query to fetch blocking data {}", sql);
        final Map<String, RealTimeBlockingRawData> blockings = queryForMap(sql, null,
                realTimeDataSource, monitoredDatabase.getDatabaseType(), rse);

        logger.trace("query execution completed and post processing started on blocking data.");
        // The map built by the extractor goes through processBlockingMap before it is returned.
        return processBlockingMap(blockings);
    }

    @Override
    public List<List<RealTimeNameValuePair>> getLockingData(final MonitoredDatabase monitoredDatabase,
                                                            final DataSource realTimeDataSource, final MutableBoolean hasUnknownObjectNames) throws DataAccessException {

        logger.trace("getLockingData method started.");
        // Reset to false before the query runs, so a value left over from an earlier call does not
        // leak into this one.
        hasUnknownObjectNames.setValue(false);

        String sess_sql = LOCKING_ORACLE;
        //for CDB only include the root container
        if (isCDB(monitoredDatabase)) {
            sess_sql += FILTER_CDB_CON_ID;
        }

        // Added after the CDB filter so that ORDER BY ends the statement.
        sess_sql += LOCKING_ORACLE_ORDER_BY;

        logger.trace("locking session query {}", sess_sql);

        LockingRowMapper rowMapper = new LockingRowMapper(monitoredDatabase);
        List<List<RealTimeNameValuePair>> lockingData = queryForList(sess_sql, null, realTimeDataSource,
                monitoredDatabase.getDatabaseType(), rowMapper);

        logger.trace("getLockingData method completed and lockingData {}", lockingData);

        // A null result becomes an empty list, so callers need no null check.
        if (lockingData == null) {
            return new ArrayList<List<RealTimeNameValuePair>>();
        } else {
            return lockingData;
        }
    }

    @Override
    public void killSession(final MonitoredDatabase monitoredDatabase, final DataSource realTimeDataSource,
                            final String sessionIdParam) throws DataAccessException {

        String sql;
        // the statement as logged, without the package key
        String loggedSql;
        // Validates the "sid.serial#" format and splits it; for "123.45" this gives sid "123" and
        // serial# "45", and only digits can reach the SQL text below.
        String[] sessionIdopts = getSessionIds(sessionIdParam);
        if (DeploymentLocationType.fromString(monitoredDatabase.getParameter(Parameter.DATABASE_DEPLOYMENT).getValue()) == DeploymentLocationType.AMAZON) {
            // On Amazon the kill goes through the rdsadmin procedure with numeric arguments, for
            // example "{call rdsadmin.rdsadmin_util.kill(123, 45) }", and is never wrapped.
            sql = "{call rdsadmin.rdsadmin_util.kill(" + sessionIdopts[0] + ", " + sessionIdopts[1] + ") }";
            loggedSql = sql;
        } else {
            int majorDbVer = monitoredDatabase.getDatabaseVersion().getMajorVersionNumber();
            int minorDbVer = monitoredDatabase.getDatabaseVersion().getMinorVersionNumber();
            // The quotes are written single, as in ALTER SYSTEM KILL SESSION '123,45'. They are
            // doubled only when the statement is placed inside the single-quoted literal of the
            // sys.utl_con.gp call built below.
            sql = KILL_SESSION_ORACLE_SQL + "'" + sessionIdopts[0] + "," + sessionIdopts[1] + "'";
            // IMMEDIATE is left out only for version 8.0; for 11.2 with "123.45" the statement is
            // ALTER SYSTEM KILL SESSION '123,45' IMMEDIATE.
            if (!(majorDbVer == 8 && minorDbVer == 0)) {
                sql += " IMMEDIATE";
            }
            // Captured before wrapping, so the log line below shows the plain statement and not
            // the package key.
            loggedSql = sql;
            if (!monitoredDatabase.getUsesDBASecurityModel()) {
                // A new key is made for each wrapped kill and must be stored before getPackageKey
                // reads it on the next line.
                generatePackageKey(monitoredDatabase, realTimeDataSource);
                // Single quotes are doubled because the statement becomes a quoted literal, giving
                // {call sys.utl_con.gp('ALTER SYSTEM KILL SESSION ''123,45'' IMMEDIATE','<key>')}.
                sql = SQL_GP_CALL_PREFIX + sql.replace("'", "''") + "','" + getPackageKey() + SQL_GP_CALL_SUFFIX;
            }
        }
        logger.info("Kill session sql: [{}]", loggedSql);
        execute(sql, realTimeDataSource, monitoredDatabase.getDatabaseType());
    }

    @Override
    public String setTracing(final MonitoredDatabase monitoredDatabase, final DataSource realTimeDataSource,
                             final String sessionId, final boolean enable) throws DataAccessException {
        String traceFile = null;
        final String[] sessionIdopts = getSessionIds(sessionId);
        // A fresh key is generated on every call, on Amazon too, where the statements built below
        // do not use it.
        generatePackageKey(monitoredDatabase, realTimeDataSource);

        final String packageKey = getPackageKey();
        final int majorDbVer = monitoredDatabase.getDatabaseVersion().getMajorVersionNumber();

        // Only enabling returns a value, the trace file name or directory; disabling returns null.
        if (enable) {
            traceFile = enableTracing(monitoredDatabase, realTimeDataSource, sessionIdopts, packageKey, majorDbVer);
        } else {
            disableTracing(monitoredDatabase, realTimeDataSource, sessionIdopts, packageKey, majorDbVer);
        }
        return traceFile;
    }

    /** This method is used to retrieve the session ID of this real-time monitoring session **/
    private String getRealTimeSessionId(final MonitoredDatabase monitoredDatabase, final DataSource realTimeDataSource) {
        // Reads the distinct sid in v$mystat, which is the sid of the connection this query runs
        // on.
        return queryForObject(ORACLE_REAL_TIME_SESSION_ID_SQL, null, realTimeDataSource, monitoredDatabase.getDatabaseType(), String.class);

    }

    /**
     * This method is used to retrieve the oracle instance names and
     * their nicknames as a map, in Oracle/RAC.
     */
    private Map<String, String> getOracleInstanceMap(final Integer id) {
        // The id is bound as a VARCHAR string; a null id is bound as null.
        final Object[] parameters = new Object[] {Objects.toString(id, null)};
        final int[] paramTypes = {Types.VARCHAR};
        final Map<String, String> instances = new HashMap<String, String>();

        getJdbcTemplate().query(ORACLE_COND_INSTANCE_SQL, parameters, paramTypes, new RowCallbackHandler() {
            @Override
            public void processRow(final ResultSet rs) throws SQLException {
                // Keys are stored upper-cased, so lookups must use upper-case instance names; when
                // two rows share an instance name, the later row wins.
                instances.put(rs.getString("instance_name").toUpperCase(), rs.getString("name"));
            }
        });

        return instances;
    }

    /**
     * This method is used to retrive oracle instance name, in Oracle/RAC.
     */
    private String getOracleInstanceName(final DataSource realTimeDataSource, final MonitoredDatabase monitoredDatabase) {
        // The CDB variant counts and names only con_id 1 instances.
        String sql = ORACLE_INSTANCE_SQL;
        if (isCDB(monitoredDatabase)) {
            sql = ORACLE_CDB_INSTANCE_SQL;
        }
        return (String) query(sql, null, realTimeDataSource,
                DatabaseType.ORACLE,
                new ResultSetExtractor<String>() {
                    @Override
                    public String extractData(final ResultSet rs) throws SQLException, DataAccessException {
                        // A single instance, or no row at all, gives null, so callers get a name
                        // only on a multi-instance cluster.
                        if (rs.next() && rs.getInt(1) > 1) {
                            return rs.getString(2);
                        }
                        return null;
                    }
                });
    }

    /*
     * Generate a random package key: four letters, the database time as HH24DDMMYYYY,
     * then four to seven more letters.
     */
    private void generatePackageKey(final MonitoredDatabase monitoredDatabase, final DataSource realTimeDataSource) {
        StringBuilder packageKey = new StringBuilder();
        // Four letters first; nextInt(20) gives 0 to 19, so each letter is 'A' to 'T', and a draw
        // of 3 becomes 'D'.
        for (int i = 0; i < 4; i++) {
            int randomNumber = RANDOM.nextInt(20);//randomNumber to 20
            packageKey.append((char) (randomNumber + "A".charAt(0)));
        }
        // The middle part comes from the database clock, not the JVM, and is twelve characters in
        // HH24DDMMYYYY form.
        String formattedSysDate = getFormattedSysDate(monitoredDatabase, realTimeDataSource);
        packageKey.append(formattedSysDate);
        // Between four and seven trailing letters, so a key is 20 to 23 characters long: 4 + 12 +
        // 4 to 7.
        int totalRandomNumber = RANDOM.nextInt(4) + 4;
        for (int i = 0; i < totalRandomNumber; i++) {
            int randomNumber = RANDOM.nextInt(20);//randomNumber to 20
            packageKey.append((char) (randomNumber + "A".charAt(0)));
        }

        // Store the key so that getPackageKey can read it back
        ValueTransformer.applyTransform(this, 11, 0, packageKey.toString());
    }

    /**
     * Returns whatever key was last stored on this object, or null if none was stored, so
     * generatePackageKey must run first in the same flow.
     */
    private String getPackageKey() {
        Object pkg = ValueTransformer.resolveValue(this);
        if (pkg != null) {
            return pkg.toString();
        }
        return null;
    }

    private String getFormattedSysDate(final MonitoredDatabase monitoredDatabase, final DataSource realTimeDataSource) {
        String formattedSysDate = "";
        // The date is formatted inside Oracle so that the key's middle part does not depend on the
        // JVM's time zone or locale.
        String sql = "select to_char(sysdate, 'HH24DDMMYYYY') FROM dual";
        formattedSysDate = queryForObject(sql, null, realTimeDataSource, monitoredDatabase.getDatabaseType(), String.class);
        return formattedSysDate;
    }

    private String enableTracing(final MonitoredDatabase monitoredDatabase, final DataSource realTimeDataSource,
                                 final String[] sessionIdopts, final String packageKey, final int majorDbVer) throws DataAccessException {
        StringBuilder sql;
        sql = new StringBuilder();

        // Non-Amazon databases get the statement wrapped in the gp call with the package key;
        // Amazon gets the rdsadmin procedure instead.
        if (DeploymentLocationType.fromString(monitoredDatabase.getParameter(Parameter.DATABASE_DEPLOYMENT).getValue()) != DeploymentLocationType.AMAZON) {
            sql.append(SQL_GP_CALL_PREFIX);
            // From version 10 the dbms_monitor call is used, passing true for both of its flags;
            // older versions fall back to DBMS_System.Set_Ev.
            if (majorDbVer >= 10) {
                sql.append("begin dbms_monitor.session_trace_enable(");
                sql.append(sessionIdopts[0]).append(',').append(sessionIdopts[1]).append(",true,true); end;','");
            } else {
                // Note - 12 in this sql is the trace level.
                sql.append("begin DBMS_System.Set_Ev(").append(sessionIdopts[0]).append(',').append(sessionIdopts[1]).append(",10046,12,''''); end;','");
            }
            // The "','" already appended closes the statement literal, so the key becomes the
            // call's second argument; for "123.45" on 11g this gives {call sys.utl_con.gp('begin
            // dbms_monitor.session_trace_enable(123,45,true,true); end;','<key>')}.
            sql.append(packageKey).append(SQL_GP_CALL_SUFFIX);

            execute(sql.toString(), realTimeDataSource, monitoredDatabase.getDatabaseType());
        } else {
            // The ids are Strings, so MessageFormat inserts them as-is and applies no number
            // grouping.
            execute(MessageFormat.format(ENABLE_TRACE_ORACLE_AMAZONRDS_SQL, sessionIdopts[0], sessionIdopts[1]), realTimeDataSource,
                    monitoredDatabase.getDatabaseType());

        }

        // From version 11 the trace file name is read from V$process; any DataAccessException from
        // that lookup falls back to the trace directory.
        if (majorDbVer >= 11) {
            try {
                final String tracefile = queryForObject(ORACLE_GET_TRACE_FILE_NAME_SQL,
                        new Object[]{sessionIdopts[0], sessionIdopts[1]}, realTimeDataSource,
                        monitoredDatabase.getDatabaseType(), String.class);
                return tracefile;
            } catch(DataAccessException e) {
                // Fall back to the trace file location.
                return queryForObject(ORACLE_GET_TRACE_FILE_LOCATION_SQL, null, realTimeDataSource,
                        monitoredDatabase.getDatabaseType(), String.class);
            }
        } else {
            // Before 11 only the user_dump_dest directory is returned, not a file name.
            return queryForObject(ORACLE_GET_TRACE_FILE_LOCATION_SQL, null, realTimeDataSource,
                    monitoredDatabase.getDatabaseType(), String.class);
        }
    }

    private void disableTracing(final MonitoredDatabase monitoredDatabase, final DataSource realTimeDataSource,
                                final String[] sessionIdopts, final String packageKey, final int majorDbVer) throws DataAccessException {
        StringBuilder sql = new StringBuilder();

        if (DeploymentLocationType.fromString(monitoredDatabase.getParameter(Parameter.DATABASE_DEPLOYMENT).getValue()) != DeploymentLocationType.AMAZON) {
            sql.append(SQL_GP_CALL_PREFIX);
            // Uses the same version split as enableTracing, so tracing is turned off by the same
            // mechanism that turned it on.
            if (majorDbVer >= 10) {
                sql.append("begin dbms_monitor.session_trace_disable(");
                sql.append(sessionIdopts[0]).append(',').append(sessionIdopts[1]).append("); end;','");
            } else {
                // Same Set_Ev call as enabling, with level 0 where enabling passed 12; the four
                // quotes become an empty string literal once the gp call unwraps its argument.
                sql.append("begin DBMS_System.Set_Ev(").append(sessionIdopts[0]).append(',').append(sessionIdopts[1]).append(",10046,0,''''); end;','");
            }
            // The statement is closed as the first literal and the package key follows as the
            // second argument.
            sql.append(packageKey).append(SQL_GP_CALL_SUFFIX);
            execute(sql.toString(), realTimeDataSource, monitoredDatabase.getDatabaseType());
        } else {
            sql.append(DISABLE_TRACE_ORACLE_AMAZONRDS_SQL);
            // The template has only {0} and {1}, so the package key passed as a third argument
            // does not appear in the statement.
            execute(MessageFormat.format(sql.toString(), sessionIdopts[0], sessionIdopts[1], packageKey),
                    realTimeDataSource, monitoredDatabase.getDatabaseType());
        }
    }

    /**
     * Shared by killSession and setTracing; input such as "123,45" or "123.45.6" is rejected with
     * an IllegalArgumentException before any SQL is built.
     */
    private String[] getSessionIds(final String sessionIdParam) {
        if (!SESSION_FORMAT_PATTERN.matcher(sessionIdParam).matches()) {
            throw new IllegalArgumentException(
                    "The Session ID " + sessionIdParam + " is not in the correct format of sid.serial#");
        }
        // After the match succeeds the input holds exactly one dot, so the result always has two
        // elements: sid first, serial# second.
        return sessionIdParam.split("\\.");
    }

}
