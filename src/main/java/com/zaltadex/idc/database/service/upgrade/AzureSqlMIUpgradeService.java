/*
 * Returns no event type map, so the inherited upgrade skips the event type mapping rebuild and
 * only performs the version handling.
 */
package com.zaltadex.idc.database.service.upgrade;

import com.zaltadex.idc.database.domain.EventType;
import com.zaltadex.idc.database.service.UpgradeService;

import java.util.Map;

/**
 * 
 * This class just implements some database specific methods
 * 
 */
public class AzureSqlMIUpgradeService extends AbstractUpgradeService implements
        UpgradeService {
    
    @Override
    public Map<String, EventType> getEventTypeMap() {
        return null;
    }
}
