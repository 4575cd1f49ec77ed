/*
 * Reads a database's custom events for a time range straight from the DAO and returns them
 * together with that same range.
 */
package com.zaltadex.iwc.events.service;

import com.zaltadex.iwc.events.CustomEvent;
import com.zaltadex.iwc.events.CustomEventCollection;
import com.zaltadex.iwc.events.dao.CustomEventDao;

import java.util.List;

/**
 * See @CustomEventsDataProvider for details
 *
 */
public class CustomEventsDataProviderImpl
      implements CustomEventsDataProvider
{
   private CustomEventDao eventDao;

   public void setCustomEventDao(final CustomEventDao eventDao)
   {
      this.eventDao = eventDao;
   }

   @Override
   public CustomEventCollection getCustomEvents(final Integer databaseId, final long startTime, final long endTime)
   {
      // No filtering or cache clearing happens here; both bounds reach the DAO unchanged.
      List<CustomEvent> events = eventDao.getCustomEventsForDatabase(databaseId, startTime, endTime);
      // Wrap at container class to provide date stamps.
      return new CustomEventCollection(startTime, endTime, events);
   }
}
