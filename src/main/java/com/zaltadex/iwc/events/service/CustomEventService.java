package com.zaltadex.iwc.events.service;

import com.zaltadex.iwc.events.CustomEvent;
import com.zaltadex.iwc.events.CustomEventType;

import java.util.List;
import java.util.Set;

/**
 * Service to manage custom events
 */
public interface CustomEventService
{
   /**
    * Get custom event
    * @param eventId primary key
    * @return possible null event
    */
   CustomEvent getCustomEvent(final Long eventId);

   /**
    * Delete events with specified id
    * @param eventId event id
    */
   boolean deleteCustomEvent(final Long eventId);

   /**
    * Delete multiple events for a database
    * @param databaseId deleted from
    * @param eventIds events to delete
    */
   void deleteCustomEventsForDatabase(int databaseId, Set<Long> eventIds);

   /**
    * Create or update Custom Event
    */
   CustomEvent saveCustomEvent(CustomEvent event);

   /**
    * Events for the database
    * @param databaseId for events
    * @return list of events for a database
    */
   List<CustomEvent> getCustomEventsForDatabase(Integer databaseId);

   /**
    * Events for the database in a time range
    * @param databaseId for events
    * @param startTime  start time
    * @param endTime    end time
    * @return list of events for a database
    */
   List<CustomEvent> getCustomEventsForDatabase(Integer databaseId, long startTime, long endTime);

   /**
    * Find event
    *
    * @param databaseId
    * @param eventTime
    * @param eventTitle
    * @return list of events
    */
   List<CustomEvent> findEvent(Integer databaseId, long eventTime, String eventTitle, CustomEventType eventType);

   /**
    * Find invalid IDs for events from the given dbId
    * @param databaseId event comes from
    * @param eventIds possible invalid events
    * @return Set of dropped eventIDs
    */
   Set<Long> checkForInvalidEventIds(int databaseId, Set<Long> eventIds);
}
