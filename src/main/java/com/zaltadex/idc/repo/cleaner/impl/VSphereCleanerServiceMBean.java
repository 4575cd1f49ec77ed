package com.zaltadex.idc.repo.cleaner.impl;

import com.zaltadex.iwc.services.IgniteService;

/**
 * A management interface for cleaning the vSphere repository. Each getDaysToKeep method takes the
 * number of days to keep.
 */
public interface VSphereCleanerServiceMBean extends IgniteService {

	void cleanRepository();

	int cleanMetricData(long cleanBatchAmount);
	
	int cleanEventData();

	int getDaysToKeepDetailData(long daysToKeep);
	
	int getDaysToKeepDetailDiskData(long daysToKeep);

	int getDaysToKeepTenMinuteData(long daysToKeep);

	int getDaysToKeepHourData(long daysToKeep);

	int getDaysToKeepDayData(long daysToKeep);

	int getCleanBatchAmount();
}
