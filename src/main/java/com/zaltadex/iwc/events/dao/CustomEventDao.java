/*
 * Defines the storage operations for custom events. They cover lookup, save, update and delete by
 * id, bulk delete within one database, listing a database's events overall or within a time range,
 * and an exact-match search.
 */
package com.zaltadex.iwc.events.dao;

import com.zaltadex.iwc.events.CustomEvent;
import com.zaltadex.iwc.events.CustomEventType;

import java.util.List;
import java.util.Set;

public interface CustomEventDao {
    public CustomEvent getCustomEvent(Long id);

    public boolean deleteCustomEvent(Long id);

    public boolean deleteCustomEventsForDatabase(int databaseId, Set<Long> ids );

    public CustomEvent saveCustomEvent(CustomEvent event);

    public CustomEvent updateCustomEvent(CustomEvent event);

    public List<CustomEvent> getCustomEventsForDatabase(Integer databaseId);

    public List<CustomEvent> getCustomEventsForDatabase(Integer databaseId, long start, long end);

    public List<CustomEvent> findEvent(Integer databaseId, long eventDate, String title, CustomEventType eventType);
}
