package com.zaltadex.idc.database.dao;

import com.zaltadex.idc.database.domain.EventType;
import com.zaltadex.idc.database.domain.FileeType;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.domain.SQLWaitEventThread;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.List;
import java.util.Map;

/**
 * Stores wait events and manages the mapping from external event ids to event types.
 */
public interface SQLWaitEventDao extends QuickPollSupportDao {
    /**
     * Name prefixes used to group lock and HADR waits (SQL Server) and lock waits (PostgreSQL).
     */
    String SQL_SERVER_LOCK_PREFIX = "LCK_M_";
    String SQL_SERVER_HADR_PREFIX = "HADR_";
    String POSTGRESQL_LOCK_PREFIX = "Lock:";

    void insertSQLWaitEventBatch(List<SQLWaitEvent> rows);

    void insertSQLWaitEventThreadBatch(List<SQLWaitEventThread> rows);

    /**
     * Builds the quick poll query; clearQuickPollQueryCache drops the cached result.
     */
    String getQuickPollQuery(String eventType, String eventName, boolean excluded, String dbType, String hostcpuArchitecture);

    List<String> getExcludedEventTypeList();

    boolean isEventTypeExcludedByDefault(String dbType, String eventName);

    boolean isEventTypeExcluded(Long eventTypeId);

    int deleteEventTypeMap();
    
    /**
     * Map lookups also take the database type, unlike lookupEventType.
     */
    Long lookupEventTypeMap(String externalEventId, DatabaseType databaseType);

    int insertEventTypeMap(String externalEventId, Long eventTypeId);

    void insertEventTypeMapBatch(Map<String, Long> eventTypeMap);

    Long lookupEventType(String externalEventId);

    /**
     * ignoreDuplicate controls how an existing event type is handled on insert.
     */
    Long insertEventType(EventType eventType, boolean ignoreDuplicate);

    Long insertEventType(Long id, EventType eventType, boolean ignoreDuplicate); 

    Long getPlanHashValue(Long sqlHashValue, String planHashValue);

    void updateEventType(Long id, EventType eventType);

    List<String> getExternalEventIdsByName(String category);
    
    List<String> getExternalEventIdsByNameLike(String category);
    
    Map<String, FileeType> getExternalEventIdsByFilee(); 
    
    /**
     * Returns ids for either background or foreground blockees, as the flag selects.
     */
    List<String> getExternalEventIdsByBlockee(boolean background);

    String getEventNameByExternalId(String externalEventId);

    void clearCache();

    void clearQuickPollQueryCache();
}
