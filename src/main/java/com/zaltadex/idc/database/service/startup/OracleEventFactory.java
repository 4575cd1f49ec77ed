package com.zaltadex.idc.database.service.startup;

import com.zaltadex.idc.monitor.springevents.OraclePdbMoveEvent;

import java.time.ZonedDateTime;

/**
 * Factory that converts source data into Spring Monitor events.
 *
 * 
 */
public class OracleEventFactory {

    /**
     * Used to construct the different type of OraclePdbMoveEvents from a source and associated information.
     *
     * @param source            the source of the event.
     * @param eventId           the ID passed to the event.
     * @param sourceCdbInfo     source CDB information
     * @param destinationCdbInfo destination CDB information
     * @param pdbName           the name of the PDB.
     * @return a new OraclePdbMoveEvent constructed from the inputs.
     */
    public OraclePdbMoveEvent createFromCdbInformation(Object source, int eventId,
                                                       OracleCdbInformation sourceCdbInfo, OracleCdbInformation destinationCdbInfo,
                                                       String pdbName) {
        // The event is stamped with the time it is created, not with the time the move took place.
        ZonedDateTime now = ZonedDateTime.now();
        OraclePdbMoveEvent oraclePdbMoveEvent =
                new OraclePdbMoveEvent(source, now, eventId, sourceCdbInfo, destinationCdbInfo, pdbName);
        return oraclePdbMoveEvent;
    }

}
