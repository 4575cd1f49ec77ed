/*
 * On shutdown, asks SybaseStatsHelper to destroy its instance for the monitored database's id.
 */
package com.zaltadex.idc.database.service.shutdown;

import com.zaltadex.idc.database.service.statspoll.SybaseStatsHelper;

public class SybaseShutdownService extends BaseShutdownService {

	@Override
	public void doShutdown() {
		SybaseStatsHelper.destroyInstance(getMonitoredDatabaseProperties().getId());
	}

}
