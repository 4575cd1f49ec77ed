/*
 * Keeps a single index-size notification in step with the index directory size. A scheduled run,
 * or a change of the size-limit repository parameter, calls doWork. doWork compares the directory
 * size with the limit and adds, replaces or removes the notification through NotificationService.
 * Only the default index location is measured; with a custom location, any existing notification
 * is removed. Severity and priority are fixed at construction and given to each new notification.
 */
package com.zaltadex.iwc.notifications.findsqlindex;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.ParameterChangeListener;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.iwc.notifications.NotificationService;
import com.zaltadex.iwc.notifications.NotificationSeverity;
import com.zaltadex.iwc.notifications.ScheduledNotificationHandler;
import com.telletix.dpa.findsql.index.FindSqlIndexInfoService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FindSqlIndexSizeNotificationHandler implements ParameterChangeListener, ScheduledNotificationHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(FindSqlIndexSizeNotificationHandler.class);
	private final NotificationSeverity severity;
	private final int priority;
	private final NotificationService notificationService;
	private final IgniteParameterService igniteParameterService;
	private final FindSqlIndexInfoService findSqlIndexInfoService;

	public FindSqlIndexSizeNotificationHandler(NotificationSeverity severity, int priority,
																							 NotificationService notificationService,
																							 IgniteParameterService igniteParameterService,
																							 FindSqlIndexInfoService findSqlIndexInfoService) {
		this.severity = severity;
		this.priority = priority;
		this.notificationService = notificationService;
		this.igniteParameterService = igniteParameterService;
		this.findSqlIndexInfoService = findSqlIndexInfoService;
	}

	@Override
	public void doWork() {
		try {
			FindSqlIndexSizeNotification notificationForType = notificationService
				.getNotificationForType(FindSqlIndexSizeNotification.class);
			// With a custom index location the size is never checked, and any existing
			// notification is removed in the else branch.
			if (!findSqlIndexInfoService.isCustomIndexLocationDefined()) {		// default index location
				// A snoozing notification skips the whole check, so neither limit nor size is
				// read, and the notification is neither replaced nor removed while it snoozes.
				if (notificationForType == null || !notificationForType.isSnoozing()) {
					final int indexLimitSize = igniteParameterService
						.getRepositoryParameterValue(Parameter.FIND_SQL_INDEX_SIZE_LIMIT).getInteger();
					final long indexSize = findSqlIndexInfoService.getIndexDirectorySize();
					// The int limit widens to long for the compare; e.g. with a limit of 500, a
					// size of 500 raises the notification and a size of 499 removes an existing
					// one.
					if (indexSize >= indexLimitSize) {
						FindSqlIndexSizeNotification notification =
							new FindSqlIndexSizeNotification(severity, priority);
						notificationService.addOrReplaceNotification(notification);
						LOGGER.trace("Adding FindSqlIndexSizeNotification to notification queue: {}", notification);
					} else if (notificationForType != null) {
						notificationService.removeNotification(notificationForType);
					}
				}
			} else {
				if (notificationForType != null) {
					notificationService.removeNotification(notificationForType);
				}
			}
		} catch (IllegalStateException e) {
			LOGGER.error("Error reading Find SQL index location.", e);
		}
	}

	@Override
	public void onRepositoryParameterChange(Parameter param, ParameterValue value) {
		// Only the size-limit parameter triggers an immediate check; database and vSphere
		// parameter changes are ignored.
		if (param == Parameter.FIND_SQL_INDEX_SIZE_LIMIT) {
			doWork();
		}
	}

	@Override
	public void onDatabaseParameterChange(Integer databaseId, Parameter parameter, ParameterValue value) {
	}

	@Override
	public void onVsphereParameterChange(Integer vsphereId, Parameter parameter, ParameterValue value) {
	}
}
