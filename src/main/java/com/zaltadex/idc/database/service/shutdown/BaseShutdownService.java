/*
 * Supplies an empty shutdown step for monitored databases, which subclasses override when cleanup
 * is needed.
 */
package com.zaltadex.idc.database.service.shutdown;

import com.zaltadex.idc.database.service.ShutdownService;
import com.zaltadex.idc.database.service.support.ServiceSupport;

public class BaseShutdownService extends ServiceSupport implements ShutdownService {

	@Override
	public void doShutdown() {
	}

}
