/*
 * Declares wait-event persistence together with an event-type catalogue. It covers batch inserts
 * of wait events and their threads, building quick-poll queries, and exclusion checks. It also
 * maps external event ids to internal Long ids and finds external ids by name, name pattern, file
 * type or blockee flag. There are two caches that can be cleared separately: a general one and one
 * for quick-poll queries.
 */
package com.zaltadex.idc.database.dao;

import com.zaltadex.idc.database.domain.EventType;
import com.zaltadex.idc.database.domain.FileeType;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.domain.SQLWaitEventThread;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.List;
import java.util.Map;

public interface SQLWaitEventDao extends QuickPollSupportDao {
    /**
     * Event-name prefixes: two for SQL Server and one for PostgreSQL.
     */
    String SQL_SERVER_LOCK_PREFIX = "LCK_M_";
    String SQL_SERVER_HADR_PREFIX = "HADR_";
    String POSTGRESQL_LOCK_PREFIX = "Lock:";

    void insertSQLWaitEventBatch(List<SQLWaitEvent> rows);

    void insertSQLWaitEventThreadBatch(List<SQLWaitEventThread> rows);

    String getQuickPollQuery(String sql, String excludedColumn, boolean numericIds, String tailClause, String andClause);

    List<String> getExcludedEventTypeList();

    boolean isEventTypeExcludedByDefault(String eventName, String dbType);

    boolean isEventTypeExcluded(Long eventTypeId);

    /**
     * The map between external event ids and event type ids has its own delete, single insert,
     * batch insert and lookup operations.
     */
    int deleteEventTypeMap();
    
    Long lookupEventTypeMap(String externalEventId, DatabaseType databaseType);

    int insertEventTypeMap(String externalEventId, Long eventTypeId);

    void insertEventTypeMapBatch(Map<String, Long> eventTypeMap);

    Long lookupEventType(String externalEventId);

    /**
     * excluded controls whether the new event type is stored as excluded.
     */
    Long insertEventType(EventType eventType, boolean excluded);

    /**
     * Same as the two-argument overload, except that it takes an explicit Long id as its first
     * argument.
     */
    Long insertEventType(Long id, EventType eventType, boolean excluded); 

    Long getPlanHashValue(Long sqlHashValue, String tableName);

    void updateEventType(Long id, EventType eventType);

    List<String> getExternalEventIdsByName(String name);
    
    List<String> getExternalEventIdsByNameLike(String namePattern);
    
    Map<String, FileeType> getExternalEventIdsByFilee(); 
    
    /**
     * Returns ids of the event types whose blockee flag matches the given value.
     */
    List<String> getExternalEventIdsByBlockee(boolean blockee);

    String getEventNameByExternalId(String externalEventId);

    void clearCache();

    void clearQuickPollQueryCache();
}
