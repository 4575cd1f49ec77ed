/*
 * Returns null from getEventTypeMap rather than a map, so callers must check for null; all other
 * upgrade behavior is inherited.
 */
package com.zaltadex.idc.database.service.upgrade;

import com.zaltadex.idc.database.domain.EventType;
import com.zaltadex.idc.database.service.UpgradeService;

import java.util.Map;

public class SQLServerUpgradeService extends AbstractUpgradeService implements UpgradeService {

	@Override
	public Map<String, EventType> getEventTypeMap() {
		return null;
	}

}
