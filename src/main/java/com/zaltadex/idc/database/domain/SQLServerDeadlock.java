/*
 * Turns one captured deadlock row and its parsed XML into per-dimension victim impact, measured in
 * milliseconds from a victim's last transaction start (or last batch completion) to the row's
 * dpaDate. The constructor does all the work. First, each process is scanned: victims with a
 * usable time get an impact, and the program, host and login maps are updated. Then the resource
 * locks are scanned to attribute those victim impacts to each locked object and database. The
 * resulting maps are exposed read-only through the Deadlock interface, and a null map value means
 * the name occurred but no timed victim contributed to it.
 */
package com.zaltadex.idc.database.domain;

import com.zaltadex.idc.database.service.deadlock.xml.Owner;
import com.zaltadex.idc.database.service.deadlock.xml.ResourceLock;
import com.zaltadex.idc.database.service.deadlock.xml.Waiter;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.logging.PeriodicLogger;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLServerDeadlock implements Deadlock {

    private static final Logger LOGGER = LoggerFactory.getLogger( SQLServerDeadlock.class);
    /**
     * Throttles repeated warnings to the interval each call sets; both warnings here use one hour,
     * while per-process detail goes to LOGGER at TRACE.
     */
    private static final PeriodicLogger PERIODIC_LOGGER = new PeriodicLogger( LOGGER);

    /**
     * Name given to a DeadlockDatabase whose dbid has no entry in the row's database id map.
     */
    public static final String UNKNOWN_DATABASE_NAME = "Unknown database name";

    private final SQLServerDeadlockRow sqlServerDeadlockRow;
    private final com.zaltadex.idc.database.service.deadlock.xml.Deadlock parsedDeadlockXml;

    /**
     * Sum of impacts, in milliseconds, of victims that had a usable time; stays 0 when no victim
     * had one.
     */
    private long totalVictimImpact;
    /**
     * These four are case-insensitive TreeMaps, so "App" and "app" share one entry and keys come
     * out sorted; all are filled once during construction.
     */
    private Map< String, Long> programImpactTimeMap;
    private Map< String, Long> machineImpactTimeMap;
    private Map< String, Long> usersImpactMap;
    private Map< String, Long> deadlockObjectsImpactMap;
    // Keyed by DeadlockDatabase to keep both the dbid and the database name.
    private Map<DeadlockDatabase, Long> deadlockDatabaseImpactMap;

    /**
     * All impact maps are computed here, once; getDate, getDeadlockDetail and the UTC offset still
     * read the row on each call.
     */
    public SQLServerDeadlock( SQLServerDeadlockRow sqlServerDeadlockRow,
            com.zaltadex.idc.database.service.deadlock.xml.Deadlock parsedDeadlockXml) {
        this.sqlServerDeadlockRow = sqlServerDeadlockRow;
        this.parsedDeadlockXml = parsedDeadlockXml;
        initDeadlock();
    }

    /**
     * Process impacts must be complete before initObjectAndDbImpact runs, because object and
     * database attribution only looks up sessions already in processImpactMap.
     */
    private void initDeadlock() {

        // Matching is case-insensitive, return keys sorted
        programImpactTimeMap = new TreeMap<>( String.CASE_INSENSITIVE_ORDER);
        machineImpactTimeMap = new TreeMap<>( String.CASE_INSENSITIVE_ORDER);
        usersImpactMap = new TreeMap<>( String.CASE_INSENSITIVE_ORDER);

        // Use case-insensitive and sorted comparator for consistency
        Map< String, Long> processImpactMap = new TreeMap<>( String.CASE_INSENSITIVE_ORDER);
        for( com.zaltadex.idc.database.service.deadlock.xml.Process process : parsedDeadlockXml.getProcessList()
                .getProcesses()) {

            // Stays null for non-victims, which still register their program, host and login names
            // below without adding time.
            Long impact = null;
            if( parsedDeadlockXml.getVictimList().containsProcessWithId( process.getId())) {

                // Hard to assign a time impact for a victim process for which we have no start time.
                // To avoid frequently logging WARNing messages, such warning messages are throttled.

                ZonedDateTime time = null;
                // The last transaction start wins over the last batch completion when both are
                // present.
                if( process.getLastTranStarted() != null) {
                    time = process.getLastTranStarted();
                } else if( process.getLastBatchCompleted() != null) {
                    time = process.getLastBatchCompleted();
                }

                if( time == null) {
                    PERIODIC_LOGGER.atWarn()
                            .atInterval( 3600000L)
                            .log( "Could not determine deadlock impact for a victim process" +
                                          " (enable TRACE logging for details)." +
                                          " Total victim impact in dimensions associated with the process may be incomplete." +
                                          " This message is logged at most once an hour.");
                    LOGGER.trace( "Could not determine Deadlock impact for victim process: {}", process);

                    // Skip this victim process since its impact cannot be determined
                    continue;
                }

                // Negative impact happens when server time (captured process times) is ahead of DPA server time.
                // In this case, cap the impact at zero (but still register the victim).
                impact = Math.max( sqlServerDeadlockRow.getDpaDate() - time.toInstant().toEpochMilli(), 0);
                // For a dpaDate of 10000 and a start at 7500 the impact is 2500; a start at 12000
                // would give -2000, clamped to 0.
                totalVictimImpact += impact;
                processImpactMap.put( process.getId(), impact);
            }

            // A victim skipped by the continue above never reaches these calls, so that process
            // does not register its names.
            updateDimensionMap( programImpactTimeMap, impact, process.getClientApp(), "No Program Name");
            updateDimensionMap( machineImpactTimeMap, impact, process.getHostName(), "No Host Name");
            updateDimensionMap( usersImpactMap, impact, process.getLoginName(), "No Login");
        }

        // Now that we have a processImpactMap for all process ids associated with a deadlock, populate the other
        // dimension maps:
        initObjectAndDbImpact( processImpactMap);
    }

    /**
     * A non-null impact is added to the key's total, starting from 0, while a null impact rewrites
     * the current total, so a new key is stored as null. For example, a program seen first on a
     * non-victim is stored as null, then becomes 300 once a victim with impact 300 uses it.
     */
    private void updateDimensionMap( Map< String, Long> map, Long impact, String name, String defaultName) {
        String key = StringUtils.ifNull( name, defaultName, 700);
        Long total = map.get( key);
        if( impact != null) {
            if( total == null) {
                total = 0L;
            }
            total += impact;
        }
        map.put( key, total);
    }

    /**
     * Walks every resource lock, gathers the timed victim sessions that own or wait on it, and
     * groups them by object name and by dbid; it then sums each group's impacts. Session sets
     * deduplicate, so a victim holding several locks on one object counts once for that object.
     */
    private void initObjectAndDbImpact( Map< String, Long> processImpactMap) {
        deadlockObjectsImpactMap = new TreeMap<>( String.CASE_INSENSITIVE_ORDER);
        deadlockDatabaseImpactMap = new HashMap<>();

        // Temporary maps used to accumulate session ids for a database or object and then calculate
        // summary information.
        Map< String, Set< String>> objectSessionsMap = new HashMap<>();
        Map<Integer, Set< String>> dbidSessionsMap = new HashMap<>();

        for( ResourceLock lock : parsedDeadlockXml.getResourceList().getLocks()) {

            Set< String> sessionIds = new HashSet<>();
            // Missing owner or waiter lists are treated as empty, and ids not in processImpactMap
            // (non-victims and untimed victims) are dropped.
            for( Owner owner : lock.getOwnerList() != null ? lock.getOwnerList().getOwners() : Collections.<Owner>emptyList()) {
                if( processImpactMap.containsKey( owner.getId())) {
                    sessionIds.add( owner.getId());
                }
            }
            for( Waiter waiter : lock.getWaiterList() != null ? lock.getWaiterList().getWaiters() : Collections.<Waiter>emptyList()) {
                if( processImpactMap.containsKey( waiter.getId())) {
                    sessionIds.add( waiter.getId());
                }
            }

            String deadlockObjectName = getDeadlockObjectName( lock);
            // A lock with neither an object name nor a dbid gets no object entry.
            if( deadlockObjectName != null) {
                if( !objectSessionsMap.containsKey( deadlockObjectName)) {
                    objectSessionsMap.put( deadlockObjectName, new HashSet<>());
                }
                objectSessionsMap.get( deadlockObjectName).addAll( sessionIds);
            }

            // A lock with a dbid registers that database even when sessionIds is empty, which
            // later yields a null impact.
            if( lock.getDbid() != null) {
                if( !dbidSessionsMap.containsKey( lock.getDbid())) {
                    dbidSessionsMap.put( lock.getDbid(), new HashSet<>());
                }
                dbidSessionsMap.get( lock.getDbid()).addAll( sessionIds);
            }
        }

        // Now that we have cumulated process ids indexed by object, populate deadlockObjectsImpactMap
        for( Map.Entry< String, Set< String>> entry : objectSessionsMap.entrySet()) {

            // Sums the sessions' impacts; sessionImpact is never null because every id came from
            // processImpactMap. Two sessions with 200 and 50 give 250, while an empty set leaves
            // null.
            Long impact = null;
            for( String sessionId : entry.getValue()) {
                if( impact == null) {
                    impact = 0L;
                }
                Long sessionImpact = processImpactMap.get( sessionId);
                if( sessionImpact != null) {
                    sessionImpact += impact;
                }
                impact = sessionImpact;
            }
            deadlockObjectsImpactMap.put( entry.getKey(), impact);
        }

        // Now that we have cumulated process ids indexed by dbid, populate deadlockDatabaseImpactMap
        for( Map.Entry<Integer, Set< String>> entry : dbidSessionsMap.entrySet()) {

            // Same summation as for objects, keyed by native dbid.
            Long impact = null;
            for( String sessionId : entry.getValue()) {
                if( impact == null) {
                    impact = 0L;
                }
                Long sessionImpact = processImpactMap.get( sessionId);
                if( sessionImpact != null) {
                    sessionImpact += impact;
                }
                impact = sessionImpact;
            }

            Integer key = entry.getKey();

            // Fall back to a placeholder name when the dbid is not in the map.
            String dbName = sqlServerDeadlockRow.getDatabaseIdNameMap().get( key);
            if( dbName != null) {
                // The Integer dbid widens to long; since DeadlockDatabase equality uses dbid only,
                // each dbid yields exactly one entry.
                deadlockDatabaseImpactMap.put( new DeadlockDatabase( key, dbName), impact);
            } else {
                deadlockDatabaseImpactMap.put( new DeadlockDatabase( key, UNKNOWN_DATABASE_NAME), impact);
                logMissingDbNameWarning( key);
            }
        }
    }

    /**
     * Prefers the lock's own object name, then a label built from the database name, then one
     * built from the raw dbid. For example, dbid 7 mapped to "sales" gives "Unknown Object,
     * database: sales", and an unmapped dbid 7 gives "Unknown Object, database id: 7". Returns
     * null only when there is neither a name nor a dbid.
     */
    private String getDeadlockObjectName( ResourceLock lock) {
        if( StringUtils.hasText( lock.getObjectName())) {
            return lock.getObjectName();
        } else if( lock.getDbid() != null && sqlServerDeadlockRow.getDatabaseIdNameMap().containsKey( lock.getDbid())) {
            return "Unknown Object, database: " + sqlServerDeadlockRow.getDatabaseIdNameMap().get( lock.getDbid());
        } else if( lock.getDbid() != null) {
            return "Unknown Object, database id: " + lock.getDbid();
        }
        return null;
    }

    /**
     * Throttled to one hour; the arguments fill the two placeholders with the dbid and the
     * parameter.
     */
    private void logMissingDbNameWarning( Integer dbid) {
        PERIODIC_LOGGER.atWarn()
                .atInterval( 3600000L)
                .withArguments( dbid, Parameter.DEADLOCK_POLL_SQL_SERVER_EXAMINED_DB_RESOURCE_COUNT)
                .log( "Unknown native SQL Server dbid [{}]." +
                              " Victim impact for this database is not being computed." +
                              " This may happen when the database has been dropped after the deadlock" +
                              " occurred or if the number of resources involved in the deadlock is high." +
                              " In the latter case, increasing parameter value [{}] can help." +
                              " This message is logged at most once an hour per native dbid.");
    }

    @Override
    public long getTotalVictimImpact() {
        return totalVictimImpact;
    }

    /**
     * The row's capture time in epoch milliseconds, which is also the end point of every victim
     * impact.
     */
    @Override
    public long getDate() {
        return sqlServerDeadlockRow.getDpaDate();
    }

    @Override
    public int getServerUtcOffsetMins() {
        return sqlServerDeadlockRow.getSqlServerUtcOffsetMins();
    }

    @Override
    public String getDeadlockDetail() {
        return sqlServerDeadlockRow.getDeadlockDetail();
    }

    /**
     * Unmodifiable views over the live maps; values may be null where no timed victim contributed.
     */
    @Override
    public Map<DeadlockDatabase, Long> getUniqueDatabases() {
        return Collections.unmodifiableMap( deadlockDatabaseImpactMap);
    }

    @Override
    public Map< String, Long> getUniquePrograms() {
        return Collections.unmodifiableMap( programImpactTimeMap);
    }

    @Override
    public Map< String, Long> getUniqueMachines() {
        return Collections.unmodifiableMap( machineImpactTimeMap);
    }

    @Override
    public Map< String, Long> getUniqueUsers() {
        return Collections.unmodifiableMap( usersImpactMap);
    }

    @Override
    public Map< String, Long> getUniqueDeadlockObjects() {
        return Collections.unmodifiableMap( deadlockObjectsImpactMap);
    }

    @Override
    public int getSessionCount() {
        // The number of process elements identifies how many DBMS processes were involved in the deadlock and thus
        // creates the session count
        return parsedDeadlockXml.getProcessList().getProcesses().size();
    }

    /**
     * Reads the parsed victim list directly, so it can be true while getTotalVictimImpact is 0,
     * e.g. when every victim lacked a time or was clamped.
     */
    @Override
    public boolean hasAnyVictim() {
        return !parsedDeadlockXml.getVictimList().getVictimProcesses().isEmpty();
    }

    /**
     * Compares only the row and the parsed XML; the impact maps are derived from those two, so
     * they need no comparison.
     */
    @Override
    public boolean equals( Object o) {
        if( this == o) return true;
        if( o == null || getClass() != o.getClass()) return false;
        SQLServerDeadlock that = (SQLServerDeadlock) o;
        if( sqlServerDeadlockRow != null ? !sqlServerDeadlockRow.equals( that.sqlServerDeadlockRow)
                    : that.sqlServerDeadlockRow != null) return false;
        return parsedDeadlockXml != null ? parsedDeadlockXml.equals( that.parsedDeadlockXml)
                : that.parsedDeadlockXml == null;
    }

    @Override
    public int hashCode() {
        int result = sqlServerDeadlockRow != null ? sqlServerDeadlockRow.hashCode() : 0;
        result = 31 * result + ( parsedDeadlockXml != null ? parsedDeadlockXml.hashCode() : 0);
        return result;
    }

    /**
     * Renders the deadlock time in the JVM's default zone, not in the server's offset.
     */
    @Override
    public String toString() {
        return new StringBuilder()
                .append( getClass().getSimpleName() + "[")
                .append( "deadlockTime=" + Instant.ofEpochMilli( getDate()).atZone( ZoneId.systemDefault()))
                .append( "; totalVictimImpact=" + totalVictimImpact)
                .append( "; programImpactTimeMap=" + programImpactTimeMap)
                .append( "; machineImpactTimeMap=" + machineImpactTimeMap)
                .append( "; usersImpactMap=" + usersImpactMap)
                .append( "; deadlockObjectsImpactMap=" + deadlockObjectsImpactMap)
                .append( "; deadlockDatabaseImpactMap=" + deadlockDatabaseImpactMap)
                .append( "]")
                .toString();
    }
}
