/*
 * Scheduled entry point that passes each run to the listener's doDailyRebuild, which only rebuilds
 * once a new getTodayEnd period has begun; the listener must be set before doWork runs.
 */
package com.zaltadex.iwc.notifications.license;

import com.zaltadex.iwc.notifications.ScheduledNotificationHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseNotificationHandler implements ScheduledNotificationHandler {

	protected final Logger logger = LoggerFactory.getLogger(this.getClass());

	private LicenseNotificationListener licenseNotificationListener;

	public void setLicenseNotificationListener(LicenseNotificationListener licenseNotificationListener) {
		this.licenseNotificationListener = licenseNotificationListener;
	}

	@Override
	public void doWork() {
		try {
			checkLicenseNotifications();
		} catch (Exception e) {
			logger.error("Error occurred checking license status.{}", e.getMessage());
		}
	}

	private void checkLicenseNotifications() {
		licenseNotificationListener.doDailyRebuild();
	}

}
