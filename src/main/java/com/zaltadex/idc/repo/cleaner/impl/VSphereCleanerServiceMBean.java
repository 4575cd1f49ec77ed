package com.zaltadex.idc.repo.cleaner.impl;

import com.zaltadex.iwc.services.IgniteService;

/**
 * A management interface for cleaning the vSphere repository. Each getDaysToKeep method takes an
 * entity id and returns the number of days to keep for it.
 */
public interface VSphereCleanerServiceMBean extends IgniteService {

	void cleanRepository();

	int cleanMetricData(long entityId);
	
	int cleanEventData();

	int getDaysToKeepDetailData(long entityId);
	
	int getDaysToKeepDetailDiskData(long entityId);

	int getDaysToKeepTenMinuteData(long entityId);

	int getDaysToKeepHourData(long entityId);

	int getDaysToKeepDayData(long entityId);

	int getCleanBatchAmount();
}
