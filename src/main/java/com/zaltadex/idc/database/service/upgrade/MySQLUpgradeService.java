package com.zaltadex.idc.database.service.upgrade;

import com.zaltadex.idc.database.domain.EventType;
import com.zaltadex.idc.database.service.UpgradeService;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This class just implements some database specific methods
 * 
 */
public class MySQLUpgradeService extends AbstractUpgradeService implements
        UpgradeService {

    /**
     * An empty map makes the base class skip event type mapping for MySQL.
     */
    @Override
    public Map<String, EventType> getEventTypeMap() {
        // Right now we do not have any default wait events in MySQL. So
        // just return an empty map.
        return new HashMap<>();
    }
}
