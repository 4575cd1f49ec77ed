/*
 * Reads and writes custom events in the CON_EVENTS table through Spring's JDBC templates and keeps
 * a CustomEventCache in step with the table. Range reads check the cache first; on a miss, the row
 * mapper copies every loaded row into a CustomEventCacheHolder, which is then stored for the
 * requested window. Each insert, update or successful delete clears that database's cache entry so
 * later range reads reload. Both setters must be called before use, since saves need the key
 * generator and writes and range reads touch the cache.
 */
package com.zaltadex.iwc.events.dao;

import com.zaltadex.idc.core.dao.KeyGeneratorDao;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.events.CustomEvent;
import com.zaltadex.iwc.events.CustomEventType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;

public class CustomEventDaoImpl extends AbstractRepositoryDao implements CustomEventDao {
    private KeyGeneratorDao keyGeneratorDao;

    private CustomEventCache eventCache;

    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    public void setCustomEventCache(CustomEventCache eventCache) {
        this.eventCache = eventCache;
    }

    /**
     * Returns null when no row has the id, by catching the exception queryForObject throws for an
     * empty result.
     */
    @Override
    public CustomEvent getCustomEvent(Long id) {
        CustomEvent customEvent;
        String SQL = "SELECT ID, DBID, EVENT_DATE, TITLE, CREATOR, DESCRIPTION, EVENT_TYPE, URL FROM CON_EVENTS WHERE ID=?";

        try {
            customEvent = getJdbcTemplate().queryForObject(SQL, new Object[]{id}, new CustomEventRowMapper());
        } catch (EmptyResultDataAccessException e) {
            customEvent = null;
        }

        return customEvent;
    }

    @Override
    public boolean deleteCustomEvent(Long id) {
        boolean eventDeleted = false;
        // The event is loaded first to learn its database id, which is needed to clear the right
        // cache entry. An unknown id returns false without issuing a delete.
        CustomEvent customEvent = getCustomEvent(id);
        if (customEvent != null) {
            String SQL = "DELETE FROM CON_EVENTS WHERE ID = :ID";
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put("ID", id);

            int rowCount = getNamedParameterJdbcTemplate().update(SQL, namedParameters);
            eventDeleted = rowCount > 0;

            if (eventDeleted) {
                eventCache.clearCache(customEvent.getDatabaseId());
            }
        }
        return eventDeleted;
    }

    @Override
    public boolean deleteCustomEventsForDatabase(int databaseId, Set<Long> ids) {
        // Builds one placeholder per id, so for two ids the statement becomes "delete from
        // CON_EVENTS where ID in (?,?) and DBID = ?". The DBID clause limits removal to that
        // database's rows. An empty set yields "in ()".
        String SQL = "delete from CON_EVENTS where ID in " +
                IntStream.range(0, ids.size())
                        .mapToObj(a -> "?")
                        .collect(Collectors.joining(",", "(", ")")) + " and DBID = ?";
        // Copies the ids into an array one slot longer. The extra last slot, null after the copy,
        // receives databaseId for the final placeholder, giving for example [7, 9, databaseId].
        Object[] parameters = Arrays.copyOf(ids.toArray(), ids.size() + 1);
        parameters[parameters.length - 1] = databaseId;

        int rowCount = getJdbcTemplate().update(SQL, parameters);
        // Returns true and clears the cache if any listed row was removed, even when some ids
        // matched nothing.
        if (rowCount > 0) {
            eventCache.clearCache(databaseId);
            return true;
        }
        return false;
    }

    @Override
    public CustomEvent saveCustomEvent(CustomEvent customEvent) {
        // The VALUES list names no columns, so it relies on the table's column order being ID,
        // DBID, EVENT_DATE, TITLE, CREATOR, DESCRIPTION, EVENT_TYPE, URL.
        String SQL = "INSERT INTO CON_EVENTS VALUES(:ID, :DBID, :EVENT_DATE, :TITLE, :CREATOR, :DESCRIPTION, :EVENT_TYPE, :URL)";
        Map<String, Object> namedParameters = new HashMap<>();
        CustomEvent returnEvent = null;
        // The id comes from the key generator; any entity id already on the passed event is not
        // used.
        Long newId = getNextEventId();

        namedParameters.put("ID", newId);
        namedParameters.put("DBID", customEvent.getDatabaseId());
        namedParameters.put("EVENT_DATE", new Timestamp(customEvent.getEventTime()));
        namedParameters.put("TITLE", customEvent.getEventTitle());
        namedParameters.put("CREATOR", customEvent.getCreatedBy());
        namedParameters.put("DESCRIPTION", customEvent.getDescription());
        // The event type must be non-null, since its database code is read here.
        namedParameters.put("EVENT_TYPE", customEvent.getEventType().getDbType());
        namedParameters.put("URL", customEvent.getUrl());

        int rowCount = getNamedParameterJdbcTemplate().update(SQL, namedParameters);
        if (rowCount > 0) {
            eventCache.clearCache(customEvent.getDatabaseId());

            // Returns a new event carrying the generated id and the caller's other fields. Null is
            // returned if the insert reported no rows.
            returnEvent = new CustomEvent.CustomEventBuilder().entityId(newId)
                    .databaseId(customEvent.getDatabaseId()).eventTitle(customEvent.getEventTitle())
                    .eventTime(customEvent.getEventTime()).description(customEvent.getDescription())
                    .createdBy(customEvent.getCreatedBy()).primaryEntityEvent(customEvent.isPrimaryEntityEvent())
                    .eventType(customEvent.getEventType()).url(customEvent.getUrl()).build();
        }
        return returnEvent;
    }

    @Override
    public CustomEvent updateCustomEvent(CustomEvent customEvent) {
        // Matches on ID only, so every other column, DBID included, is overwritten from the passed
        // event.
        String SQL = "UPDATE CON_EVENTS SET DBID=:DBID, EVENT_DATE=:EVENT_DATE, TITLE=:TITLE, CREATOR=:CREATOR, DESCRIPTION=:DESCRIPTION, EVENT_TYPE=:EVENT_TYPE, URL=:URL WHERE ID=:ID";
        Map<String, Object> namedParameters = new HashMap<>();
        CustomEvent returnEvent = null;

        namedParameters.put("ID", customEvent.getEntityId());
        namedParameters.put("DBID", customEvent.getDatabaseId());
        namedParameters.put("EVENT_DATE", new Timestamp(customEvent.getEventTime()));
        namedParameters.put("TITLE", customEvent.getEventTitle());
        namedParameters.put("CREATOR", customEvent.getCreatedBy());
        namedParameters.put("DESCRIPTION", customEvent.getDescription());
        namedParameters.put("EVENT_TYPE", customEvent.getEventType().getDbType());
        namedParameters.put("URL", customEvent.getUrl());

        int rowCount = getNamedParameterJdbcTemplate().update(SQL, namedParameters);
        // On success the same object is returned and the cache for its database id is cleared; an
        // id with no row gives null.
        if (rowCount > 0) {
            returnEvent = customEvent;
            eventCache.clearCache(customEvent.getDatabaseId());
        }

        return returnEvent;
    }

    @Override
    public List<CustomEvent> getCustomEventsForDatabase(Integer databaseId) {
        List<CustomEvent> customEvents;

        try {
            // Always queries the table and never fills the cache; rows come back in ascending
            // EVENT_DATE order.
            String SQL = "SELECT ID, DBID, EVENT_DATE, TITLE, CREATOR, DESCRIPTION, EVENT_TYPE, URL FROM CON_EVENTS WHERE DBID=:DBID ORDER BY EVENT_DATE ASC";
            Map<String, Object> namedParameters = new HashMap<>();

            namedParameters.put("DBID", databaseId);
            customEvents = getNamedParameterJdbcTemplate().query(SQL, namedParameters, new CustomEventRowMapper());
        } catch (EmptyResultDataAccessException e) {
            customEvents = null;
        }

        return customEvents;
    }

    @Override
    public List<CustomEvent> getCustomEventsForDatabase(Integer databaseId, long startTime, long endTime) {
        // A null from the cache means a miss, not "no events"; a cached window with no events
        // comes back as an empty list.
        final List<CustomEvent> cachedEvents = eventCache.getEventCache(databaseId, startTime, endTime);
        if (cachedEvents != null) {
            return cachedEvents;
        }
        return getCustomEventsForDatabaseFromDatabase(databaseId, startTime, endTime);
    }

    private List<CustomEvent> getCustomEventsForDatabaseFromDatabase(Integer databaseId, long startTime, long endTime) {
        List<CustomEvent> customEvents;
        // The holder records the requested window, so the cache later answers any request inside
        // it, even if the window held no events.
        CustomEventCacheHolder cacheEntryHolder = new CustomEventCacheHolder(startTime, endTime);

        try {
            String SQL = "SELECT ID, DBID, EVENT_DATE, TITLE, CREATOR, DESCRIPTION, EVENT_TYPE, URL FROM CON_EVENTS WHERE DBID=:DBID AND EVENT_DATE >= :START AND EVENT_DATE < :END ORDER BY EVENT_DATE ASC";
            final Timestamp start = new Timestamp(startTime);
            final Timestamp end = new Timestamp(endTime);
            Map<String, Object> namedParameters = new HashMap<>();

            namedParameters.put("DBID", databaseId);
            namedParameters.put("START", start);
            namedParameters.put("END", end);
            // Passing the holder makes the mapper copy each row into it while the result list is
            // built.
            customEvents = getNamedParameterJdbcTemplate().query(SQL, namedParameters, new CustomEventRowMapper(cacheEntryHolder));
            // Stored only after the query returns, so a failing query caches nothing. This path
            // returns the template's list unwrapped, while a cache hit returns an unmodifiable
            // one.
            eventCache.addCacheEntries(databaseId, cacheEntryHolder);
        } catch (EmptyResultDataAccessException e) {
            customEvents = null;
        }

        return customEvents;
    }

    private Long getNextEventId() {
        return keyGeneratorDao.generateKey("CON_EVENTS");
    }

    @Override
    public List<CustomEvent> findEvent(Integer databaseId, long eventDate, String title, CustomEventType eventType) {
        List<CustomEvent> events;
        try {
            // Exact match on all four columns. More than one matching row is allowed: it is only
            // logged, and every match is returned.
            String SQL = "SELECT ID, DBID, EVENT_DATE, TITLE, CREATOR, DESCRIPTION, EVENT_TYPE, URL FROM CON_EVENTS WHERE DBID=:DBID AND EVENT_DATE=:EVENT_DATE AND TITLE =:TITLE AND EVENT_TYPE=:EVENT_TYPE";
            Timestamp eventTimestamp = new Timestamp(eventDate);
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put("DBID", databaseId);
            namedParameters.put("EVENT_DATE", eventTimestamp);
            namedParameters.put("TITLE", title);
            namedParameters.put("EVENT_TYPE", eventType.getDbType());
            events = getNamedParameterJdbcTemplate().query(SQL, namedParameters, new CustomEventRowMapper());
            if (events.size() > 1) {
                logger.debug("Non unique row found for custom event:  DBID={}; EVENT_DATE={}; TITLE={}; EVENT_TYPE={}", databaseId, eventTimestamp, title, eventType.getDbType());
            }
        } catch (EmptyResultDataAccessException e) {
            // No match yields an empty list rather than null, unlike the other finders.
            events = new ArrayList<>();
        }
        return events;
    }

    /**
     * Turns a CON_EVENTS row into a CustomEvent by column position, so every SELECT here must list
     * ID, DBID, EVENT_DATE, TITLE, CREATOR, DESCRIPTION, EVENT_TYPE, URL in that order. When built
     * with a holder, it also adds each event to that holder, which is how range queries fill the
     * cache.
     */
    private static class CustomEventRowMapper implements RowMapper<CustomEvent> {
        private final CustomEventCacheHolder cacheEntryHolder;

        /**
         * Used for queries whose results are not cached.
         */
        CustomEventRowMapper() {
            this(null);
        }

        CustomEventRowMapper(CustomEventCacheHolder cacheEntryHolder) {
            this.cacheEntryHolder = cacheEntryHolder;
        }

        @Override
        public CustomEvent mapRow(ResultSet rs, int rowNum) throws SQLException {
            CustomEvent customEvent;

            Long eventId = rs.getLong(1);
            Integer databaseId = rs.getInt(2);
            Timestamp eventDate = rs.getTimestamp(3);
            String title = rs.getString(4);
            String createdBy = rs.getString(5);
            String description = rs.getString(6);
            // The stored code is turned back into the enum through findByDbType, the reverse of
            // the getDbType call used on writes.
            CustomEventType eventType = CustomEventType.findByDbType(rs.getString(7));
            String url = rs.getString(8);

            // primaryEntityEvent is not among the written columns, so loaded events always have it
            // false.
            customEvent = new CustomEvent.CustomEventBuilder().entityId(eventId)
                    .databaseId(databaseId).eventTitle(title).eventTime(eventDate.getTime())
                    .description(description).createdBy(createdBy).primaryEntityEvent(false)
                    .eventType(eventType).url(url).build();

            if (cacheEntryHolder != null) {
                cacheEntryHolder.addCustomEvent(customEvent);
            }

            return customEvent;
        }
    }
}
