/*
 * Supplies a new, empty event type map on every call and leaves all other upgrade behavior to the
 * inherited base class.
 */
package com.zaltadex.idc.database.service.upgrade;

import com.zaltadex.idc.database.domain.EventType;

import java.util.HashMap;
import java.util.Map;

public class PostgreSQLUpgradeService extends AbstractUpgradeService {

	@Override
	public Map<String, EventType> getEventTypeMap() {
		return new HashMap<String, EventType>();
	}

}
