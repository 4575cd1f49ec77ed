package com.zaltadex.iwc.events.service;

import com.zaltadex.iwc.events.CustomEventCollection;

/**
 * Interface for any services, APIs etc that
 * want to get access to snapshots of data
 *
 */
public interface CustomEventsDataProvider
{
   /*
    * Get custom event stored in repository
    * @param databaseId id of the database you want the data for
    * @param startTime start time for data request
    * @param endTime end time for data request
    */
   CustomEventCollection getCustomEvents(final Integer databaseId, final long startTime, final long endTime);
}
