/*
 * Declares the one call that records annotations when an Oracle database's container database
 * changes at a given time.
 */
package com.zaltadex.iwc.events.service;

import com.zaltadex.idc.database.service.startup.OracleCdbInformation;

import java.time.ZonedDateTime;

public interface CustomEventOracleService
{
   void processAnnotations(final int databaseId, final OracleCdbInformation oldCdb, final OracleCdbInformation newCdb, final ZonedDateTime eventTime);
}
