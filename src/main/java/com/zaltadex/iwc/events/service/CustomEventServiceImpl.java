/*
 * Delegates storage to a CustomEventDao and clears the chart cache after writes: after every
 * single delete and save, but after a bulk delete only when the DAO reports success. Saving picks
 * insert or update by the sign of the entity id, and the invalid-id check is a set difference
 * against the events stored for the database.
 */
package com.zaltadex.iwc.events.service;

import com.zaltadex.iwc.events.CustomEvent;
import com.zaltadex.iwc.events.CustomEventType;
import com.zaltadex.iwc.events.dao.CustomEventDao;
import com.zaltadex.iwc.services.ChartServices;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implementation of the custom event service
 */
public class CustomEventServiceImpl implements CustomEventService
{
   private CustomEventDao eventDao;
   private ChartServices chartServices;

   public void setCustomEventDao(final CustomEventDao customEventDao)
   {
      this.eventDao = customEventDao;
   }

   public void setChartServices(final ChartServices chartServices)
   {
      this.chartServices = chartServices;
   }

   @Override
   public CustomEvent getCustomEvent(final Long eventId)
   {
      return eventDao.getCustomEvent(eventId);
   }

   @Override
   public boolean deleteCustomEvent(final Long eventId)
   {
      /*
       * Clear the chart cache when a user deletes a custom event
       */
      boolean deleted = eventDao.deleteCustomEvent(eventId);
      // Runs whether or not the delete found the row.
      chartServices.clearChartCache();
      return deleted;
   }

   @Override
   public void deleteCustomEventsForDatabase(final int databaseId, final Set<Long> eventIds)
   {
      // The DAO's boolean decides whether the cache is cleared.
      if (eventDao.deleteCustomEventsForDatabase(databaseId, eventIds))
      {
         chartServices.clearChartCache();
      }
   }

   @Override
   public CustomEvent saveCustomEvent(CustomEvent event)
   {
      final CustomEvent savedEvent;
      // A negative entity id marks an event that is not stored yet
      if (event.getEntityId() < 0)
      {
         savedEvent = eventDao.saveCustomEvent(event);
      }
      else
      {
         // Ids of zero and above are updated, so only negative ids lead to an insert.
         savedEvent = eventDao.updateCustomEvent(event);
      }
      /*
       * Clear the chart cache when a user saves a custom event
       */
      chartServices.clearChartCache();
      return savedEvent;
   }

   @Override
   public List<CustomEvent> getCustomEventsForDatabase(final Integer databaseId)
   {
      return eventDao.getCustomEventsForDatabase(databaseId);
   }

   @Override
   public List<CustomEvent> getCustomEventsForDatabase(final Integer databaseId, long startTime, long endTime)
   {
      return eventDao.getCustomEventsForDatabase(databaseId, startTime, endTime);
   }

   @Override
   public List<CustomEvent> findEvent(final Integer databaseId, final long eventTime, final String eventTitle,
                                      CustomEventType eventType)
   {
      return eventDao.findEvent(databaseId, eventTime, eventTitle, eventType);
   }

   @Override
   public Set<Long> checkForInvalidEventIds(final int databaseId, final Set<Long> eventIds)
   {
      // Loads every event of the database, not only the requested ids, and keeps just their entity
      // ids.
      final Set<Long> existingEntityIds =
            getCustomEventsForDatabase(databaseId).stream().map(CustomEvent::getEntityId).collect(Collectors.toSet());
      // Returns the requested ids with no stored event, e.g. stored {1, 2} and requested {2, 5}
      // gives {5}; an empty request gives an empty set.
      return eventIds.stream().filter(eventId -> !existingEntityIds.contains(eventId)).collect(Collectors.toSet());
   }
}
