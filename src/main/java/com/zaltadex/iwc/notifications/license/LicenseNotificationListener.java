/*
 * Turns license state into notifications. License change events and the scheduled handler's daily
 * call both reach rebuildExpirationNotifications, which schedules a RebuildNotificationsTask on a
 * lazily created DelayedTaskManager after clearing any pending task. The task walks every license
 * and raises or clears the maintenance, expired and expiring notifications. It also records the
 * keys of expiring licenses, so later expiring events for licenses already known skip a rebuild.
 * Allocation and edition callbacks add or remove their notifications directly. The setters inject
 * services and severity/priority pairs and must run before onRepositoryReady registers this
 * listener.
 */
package com.zaltadex.iwc.notifications.license;

import com.zaltadex.ignite.common.bootstrap.RepositoryReadyListener;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.task.DelayedTask;
import com.zaltadex.ignite.common.utils.task.DelayedTaskManager;
import com.zaltadex.ignite.license.LicenseChangeEventListener;
import com.zaltadex.ignite.license.LicenseDpa;
import com.zaltadex.ignite.license.LicenseInfo;
import com.zaltadex.ignite.license.LicenseProduct;
import com.zaltadex.ignite.license.events.LicenseAllocationStateChangeListener;
import com.zaltadex.ignite.license.events.LicenseChangeEvent;
import com.zaltadex.ignite.license.events.LicenseChangeEventType;
import com.zaltadex.ignite.license.exceptions.LicenseException;
import com.zaltadex.ignite.license.service.LicenseInformationService;
import com.zaltadex.iwc.notifications.NotificationService;
import com.zaltadex.iwc.notifications.NotificationSeverity;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseNotificationListener
	implements RepositoryReadyListener, LicenseChangeEventListener, LicenseAllocationStateChangeListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(LicenseNotificationListener.class);
	/**
	 * Created on first use in rebuildExpirationNotifications under a lock on this; volatile so the
	 * unlocked null check sees a fully set reference.
	 */
	private volatile DelayedTaskManager dtm;
	/**
	 * Holds the getTodayEnd value stored by the last daily rebuild; null until the first one,
	 * which forces that rebuild.
	 */
	private Date lastRebuildDate;
	private IgniteParameterService parameterService;
	private NotificationService notificationService;
	/**
	 * Each severity/priority pair below is set by its set...NotificationInfo setter and stays null
	 * and 0 until that setter runs.
	 */
	private NotificationSeverity licenseExpiringSeverity;
	private int licenseExpiringPriority;
	private NotificationSeverity licenseExpiredNotificationSeverity;
	private int licenseExpiredNotificationPriority;
	private NotificationSeverity overProvisionedSeverity;
	private int overProvisionedPriority;
	private NotificationSeverity overLicensedDueToEditionSeverity;
	private int overLicensedDueToEditionPriority;
	private NotificationSeverity underLicensedDueToEditionSeverity;
	private int underLicensedDueToEditionPriority;
	private NotificationSeverity maintenanceExpirationSeverity;
	private int maintenanceExpirationPriority;
	private LicenseInformationService licenseInformationService;
	/**
	 * Hash keys from buildLicenseKey for licenses the last rebuild found expiring; cleared at the
	 * start of each rebuild and read by onLicenseChangeEvent.
	 */
	private HashSet<Integer> knownExpiringLicenses = new HashSet<>();

	@Override
	public void onRepositoryReady() {
		// License events from this registration only arrive once the repository is ready, so every
		// setter must have run by then.
		licenseInformationService.addLicenseEventListener(this);
	}

	public void setParameterService(IgniteParameterService parameterService) {
		this.parameterService = parameterService;
	}

	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	public void setLicenseInformationService(LicenseInformationService licenseInformationService) {
		this.licenseInformationService = licenseInformationService;
	}

	/**
	 * Each of these setters takes a two-entry list of severity name and priority and keeps the
	 * fallback pair when it cannot be parsed; the name string is used only in the log.
	 */
	public void setOverProvisionedNotificationInfo(List<String> overProvisionedNotificationInfo) {
		SeverityPriority sp = setNotificationSeverityPriority(overProvisionedNotificationInfo, "OverProvisioned",
			NotificationSeverity.HIGH, 100);
		this.overProvisionedSeverity = sp.severity;
		this.overProvisionedPriority = sp.priority;
	}

	public void setUnderLicensedDueToEditionNotificationInfo(List<String> underLicensedDueToEditionNotificationInfo) {
		// TODO: Change the property being listened to when there is one
		SeverityPriority sp = setNotificationSeverityPriority(underLicensedDueToEditionNotificationInfo,
			"TempEvalExpired", NotificationSeverity.HIGH, 200);
		this.underLicensedDueToEditionSeverity = sp.severity;
		this.underLicensedDueToEditionPriority = sp.priority;
	}

	public void setMaintenanceExpirationNotificationInfo(List<String> maintenanceExpirationNotificationInfo) {
		SeverityPriority sp = setNotificationSeverityPriority(maintenanceExpirationNotificationInfo,
			"MaintenanceExpiration", NotificationSeverity.MEDIUM, 100);
		this.maintenanceExpirationSeverity = sp.severity;
		this.maintenanceExpirationPriority = sp.priority;
	}

	public void setLicenseExpiringNotificationInfo(List<String> licenseExpiringNotificationInfo) {
		SeverityPriority sp = setNotificationSeverityPriority(licenseExpiringNotificationInfo, "LicenseExpiring",
			NotificationSeverity.MEDIUM, 200);
		this.licenseExpiringSeverity = sp.severity;
		this.licenseExpiringPriority = sp.priority;
	}

	public void setOverLicensedDueToEditionNotificationInfo(List<String> overLicensedDueToEditionNotificationInfo) {
		// TODO Change the property being listened to when there is one
		SeverityPriority sp = setNotificationSeverityPriority(overLicensedDueToEditionNotificationInfo,
			"TempEvalExpired", NotificationSeverity.MEDIUM, 300);
		this.overLicensedDueToEditionSeverity = sp.severity;
		this.overLicensedDueToEditionPriority = sp.priority;
	}

	public void setLicenseExpiredNotificationInfo(List<String> licenseExpiredNotificationInfo) {
		SeverityPriority sp = setNotificationSeverityPriority(licenseExpiredNotificationInfo, "TempEvalExpired",
			NotificationSeverity.MEDIUM, 400);
		this.licenseExpiredNotificationSeverity = sp.severity;
		this.licenseExpiredNotificationPriority = sp.priority;
	}

	@Override
	public void onOverAllocatedStateAtSystemStartup() {
		LOGGER.trace("Received onOverAllocatedStateAtSystemStartup, adding notification");
		OverProvisionedNotification notification =
			new OverProvisionedNotification(overProvisionedSeverity, overProvisionedPriority);
		notificationService.addOrReplaceNotification(notification);
	}

	@Override
	public void onOverAllocatedStateEntered() {
		LOGGER.trace("Received onOverAllocatedStateEntered, adding notification");
		OverProvisionedNotification notification =
			new OverProvisionedNotification(overProvisionedSeverity, overProvisionedPriority);
		notificationService.addOrReplaceNotification(notification);
	}

	@Override
	public void onOverAllocatedStateExited() {
		LOGGER.trace("Received onOverAllocatedStateExited, removing notification");
		// Leaving the over-allocated state removes every OverProvisionedNotification, whichever of
		// the two callbacks above added it.
		notificationService.removeAllNotificationsForType(OverProvisionedNotification.class);
	}

	@Override
	public void onOverLicensedDueToEditionChange() {
		LOGGER.trace("Received onOverLicensedDueToEditionChange, removing notification");
		OverLicensedEditionChangeNotification notification = new OverLicensedEditionChangeNotification(
			overLicensedDueToEditionSeverity, overLicensedDueToEditionPriority);
		notificationService.addOrReplaceNotification(notification);
	}

	@Override
	public void onUnderLicensedDueToEditionChange() {
		LOGGER.trace("Received onUnderLicensedDueToEditionChange, removing notification");
		UnderLicensedEditionChangeNotification notification = new UnderLicensedEditionChangeNotification(
			underLicensedDueToEditionSeverity, underLicensedDueToEditionPriority);
		notificationService.addOrReplaceNotification(notification);
	}

	@Override
	public void onOverLicensedStateExited() {
		LOGGER.trace("Received onOverLicensedStateExited, removing notification");
		// Only the over-licensed edition notification is removed when the over-licensed state
		// ends.
		notificationService.removeAllNotificationsForType(OverLicensedEditionChangeNotification.class);
	}

	@Override
	public int getPriority() {
		return 2;
	}

	@Override
	public void onLicenseChangeEvent(LicenseChangeEvent event) {
		// A due daily rebuild already covers this event, so the event itself is only inspected
		// when doDailyRebuild returned false.
		if (!doDailyRebuild()) {
			boolean doRebuild = false;
			LicenseChangeEventType eventType = event.getLicenseEventType();
			// Expiring events rebuild only if some involved license is not yet in
			// knownExpiringLicenses, and an event that lists no licenses rebuilds nothing; every
			// other event type always rebuilds.
			if (eventType == LicenseChangeEventType.MAINTENANCE_EXPIRING
				|| eventType == LicenseChangeEventType.LICENSE_EXPIRING) {
				for (LicenseDpa dpa : event.getLicensesInvolved()) {
					if (!knownExpiringLicenses.contains(buildLicenseKey(dpa))) {
						doRebuild = true;
						break;
					}
				}
			} else {
				doRebuild = true;
			}
			if (doRebuild) {
				LOGGER.trace("Received onLicenseChangeEvent, rebuilding expiration notifications: {}", event);
				rebuildExpirationNotifications();
			}
		}
	}

	/**
	 * Called by LicenseNotificationHandler on its schedule and by onLicenseChangeEvent; returns
	 * whether it scheduled a rebuild.
	 */
	public boolean doDailyRebuild() {
		// A rebuild is due when none has happened yet or the stored value is before the current
		// getTodayEnd; after a rebuild the stored value equals getTodayEnd, so further calls
		// return false until getTodayEnd returns a later time.
		boolean doRebuild =
			lastRebuildDate == null || lastRebuildDate.getTime() < DateTimeUtils.getTodayEnd().getTimeInMillis();
		if (doRebuild) {
			LOGGER.trace("Rebuilding daily expiration notifications");
			rebuildExpirationNotifications();
			// Stored right after scheduling, not after the task runs, so a task that later logs a
			// LicenseException still counts as that period's rebuild.
			lastRebuildDate = DateTimeUtils.getTodayEnd().getTime();
		}
		return doRebuild;
	}

	private Integer buildLicenseKey(LicenseDpa dpa) {
		// Concatenates the product's string form with the activation key and hashes the text, and
		// a null license maps to 0; the same product and key always give the same key, which is
		// all the set lookup needs.
		return dpa != null ? (dpa.getLicenseProduct() + dpa.getActivationKey()).hashCode() : 0;
	}

	private void rebuildExpirationNotifications() {
		// Double-checked creation: the outer check avoids locking once the manager exists, and the
		// inner check stops two threads from each creating one.
		if (dtm == null) {
			synchronized (this) {
				if (dtm == null) {
					dtm = new DelayedTaskManager("notifications", true, 5000);
				}
			}
		}
		LicenseNotificationListener.RebuildNotificationsTask task =
			new LicenseNotificationListener.RebuildNotificationsTask();
		// Pending tasks are dropped before the new one is added, so a burst of events collapses
		// into the latest task instead of queueing one rebuild per event.
		dtm.clearAllDelayedTasks();
		dtm.addDelayedTask(task);
	}

	private SeverityPriority setNotificationSeverityPriority(List<String> notificationInfoProperty, String notificationName,
		NotificationSeverity severity, int priority) {
		// Expects exactly two entries: a severity name, which is trimmed, and then a priority,
		// which is parsed without trimming. For example, ["HIGH", "150"] gives HIGH and 150, while
		// ["HIGH", " 150"] or a list of any other size falls back to the defaults.
		if (notificationInfoProperty != null && notificationInfoProperty.size() == 2) {
			try {
				String severityString = notificationInfoProperty.get(0).trim();
				// valueOf throws IllegalArgumentException for an unknown name; only
				// NumberFormatException is caught, so an unknown severity leaves the setter as an
				// exception instead of falling back.
				NotificationSeverity parsedSeverity = NotificationSeverity.valueOf(severityString);
				int parsedPriority = Integer.parseInt(notificationInfoProperty.get(1));
				return new SeverityPriority(parsedSeverity, parsedPriority);
			} catch (NumberFormatException nfe) {
			}
		}
		LOGGER.error("Unable to parse {} notification priority, using default values {}, {}", notificationName,
			severity, priority);
		return new SeverityPriority(severity, priority);
	}

	/**
	 * Plain holder returned by setNotificationSeverityPriority; the setters copy its two fields
	 * straight out.
	 */
	private class SeverityPriority {
		private NotificationSeverity severity;
		private int priority;

		public SeverityPriority(NotificationSeverity severity, int priority) {
			this.severity = severity;
			this.priority = priority;
		}
	}

	/**
	 * Evaluation licenses of these products are not treated as expired below, even when
	 * isLicenseExpired is true; they take the days-left path instead.
	 */
	private static final Set<LicenseProduct> OLD_LICENSE_PRODUCTS = Set.of(
		LicenseProduct.CATEGORY_1,
		LicenseProduct.CATEGORY_2,
		LicenseProduct.VMWARE,
		LicenseProduct.AZURE_SQL
	);

	/**
	 * Inner class, so it reads the listener's services and thresholds and writes
	 * knownExpiringLicenses directly; this is the task the DelayedTaskManager runs.
	 */
	class RebuildNotificationsTask implements DelayedTask {

		@Override
		public void executeTask() {
			// Resolves to the task's own private method, not the listener's scheduling method of
			// the same name, so running the task does not queue another one.
			rebuildExpirationNotifications();
		}

		private void rebuildExpirationNotifications() {
			try {
				boolean maintenanceExpired = false;
				boolean licenseExpired = false;
				boolean licenseExpiring = false;
				// System-wide checks, read once per rebuild, that
				// showLicenseExpirationNotificationForLicenseType uses to decide whether an
				// evaluation or temp license is worth warning about.
				boolean hasNonEvalLicense = licenseInformationService.hasNonEvaluationLicense();
				boolean hasCommercialLicense = licenseInformationService.hasCommercialLicense();

				// Cleared before the scan so the set holds only this rebuild's findings; licenses
				// that are no longer expiring drop out.
				knownExpiringLicenses.clear();

				int maintenanceExpiringThreshold = parameterService
					.getRepositoryParameterValue(Parameter.MAINTENANCE_EXPIRING_THRESHOLD).getInteger();
				int tempExpiringThreshold =
					parameterService.getRepositoryParameterValue(Parameter.TEMP_EVAL_EXPIRING_THRESHOLD).getInteger();
				boolean disableMaintenanceNotifications = parameterService
					.getRepositoryParameterValue(Parameter.DISABLE_MAINTENANCE_NOTIFICATIONS).getBoolean();

				int maxDaysForLicenseExpirationNotification = 10; // days after expiry that the expired notification is still shown

				// Existing notifications are fetched up front, so one that is still needed is
				// passed back to addOrReplaceNotification as the same object, with whatever snooze
				// state it holds, instead of being rebuilt.
				MaintenanceExpirationNotification maintenanceExpirationNotification =
					notificationService.getNotificationForType(MaintenanceExpirationNotification.class);
				LicenseExpiredNotification licenseExpiredNotification =
					notificationService.getNotificationForType(LicenseExpiredNotification.class);

				LicenseExpiringNotification licenseExpiringNotification =
					notificationService.getNotificationForType(LicenseExpiringNotification.class);

				ZonedDateTime now = ZonedDateTime.now();

				for (LicenseInfo licenseInfo : licenseInformationService.getAllLicenseInfo().values()) {
					for (LicenseDpa dpa : licenseInfo.getLicenseDpas()) {
						// Maintenance is checked only for commercial or expiring-commercial
						// licenses, and both expired and soon-expiring maintenance set the same
						// flag, so one notification covers either case.
						if (dpa.isCommercial() || dpa.isExpiringCommercial()) {
							// Maintenance
							int maintDaysLeft = dpa.getMaintenanceDaysLeft();

							if (dpa.isMaintenanceExpired()) {
								maintenanceExpired = true;
								LOGGER.trace("Adding MaintenanceExpiredNotification for {} - {}", dpa.getLicenseProduct(),
									dpa.getActivationKey());
							} else if (maintDaysLeft < maintenanceExpiringThreshold) {
								// Only the expiring case records the key; e.g. with a threshold of
								// 30, a license with 12 days left is keyed and flagged, while one
								// with 30 days left is neither.
								knownExpiringLicenses.add(buildLicenseKey(dpa));
								maintenanceExpired = true;
								LOGGER.trace("Adding MaintenanceExpiringNotification for {} - {}, {} days left.",
									dpa.getLicenseProduct(), dpa.getActivationKey(), maintDaysLeft);
							}
						}

						if (dpa.isTemp() || dpa.isEvaluation() || dpa.isExpiringCommercial()) {
							// Expired licenses go here unless they are evaluations of an old
							// product; those, and every unexpired license, fall to the days-left
							// branch.
							if (dpa.isLicenseExpired() && !(dpa.isEvaluation() && OLD_LICENSE_PRODUCTS.contains(dpa.getLicenseProduct()))) {
								ZonedDateTime licenseExpirationDate = DateTimeUtils.zdtFromDate(dpa.getLicenseExpirationDate());
								// DAYS.between counts whole days and drops the remainder: a
								// license that expired 10 days and 23 hours ago gives 10 and is
								// still shown under the limit of 10, while one at 11 days is
								// logged and skipped.
								long daysExpired = ChronoUnit.DAYS.between(licenseExpirationDate, now);

								if (daysExpired <= maxDaysForLicenseExpirationNotification) {
									if (showLicenseExpirationNotificationForLicenseType(dpa, hasNonEvalLicense, hasCommercialLicense)) {
										LOGGER.trace("Adding LicenseExpiredNotification for {} - {}", dpa.getLicenseProduct(),
											dpa.getActivationKey());
										licenseExpired = true;
									} else {
										LOGGER.trace(
											"Commercial license exists, skipping LicenseExpiredNotification notification");
									}
								} else {
									LOGGER.trace("License expired {} days ago for license key {}, skipping notification [>{}]",
										daysExpired, dpa.getActivationKey(), maxDaysForLicenseExpirationNotification);
								}
							} else {
								// The key is recorded whether or not the notification is shown, so
								// a later expiring event for a suppressed license does not trigger
								// another rebuild.
								if (dpa.getLicenseDaysLeft() < tempExpiringThreshold) {
									knownExpiringLicenses.add(buildLicenseKey(dpa));
									if (showLicenseExpirationNotificationForLicenseType(dpa, hasNonEvalLicense, hasCommercialLicense)) {
										LOGGER.trace("Adding LicenseExpiringNotification for {} - {}, {} days left.",
											dpa.getLicenseProduct(), dpa.getActivationKey(), dpa.getLicenseDaysLeft());
										licenseExpiring = true;
									} else {
										LOGGER.trace(
											"Commercial license exists, skipping LicenseExpiringNotification notification");
									}
								}
							}
						}
					}
				}

				// When maintenance notifications are disabled, any existing one is removed even
				// though maintenance has expired.
				if (maintenanceExpired && !disableMaintenanceNotifications) {
					if (maintenanceExpirationNotification == null) {
						ParameterValue snoozeDaysValue =
							parameterService.getRepositoryParameterValue(Parameter.MAINTENANCE_EXPIRED_SNOOZE_DAYS);
						// The snooze-days parameter is read only when a new notification is
						// created; an existing one keeps the days it was built with.
						maintenanceExpirationNotification =
							new MaintenanceExpirationNotification(maintenanceExpirationSeverity,
								maintenanceExpirationPriority, snoozeDaysValue.getInteger());
					}
					notificationService.addOrReplaceNotification(maintenanceExpirationNotification);
				} else {
					notificationService.removeAllNotificationsForType(MaintenanceExpirationNotification.class);
				}
				if (licenseExpired) {
					if (licenseExpiredNotification == null) {
						licenseExpiredNotification = new LicenseExpiredNotification(licenseExpiredNotificationSeverity,
							licenseExpiredNotificationPriority);
					}
					notificationService.addOrReplaceNotification(licenseExpiredNotification);
				} else {
					// A snoozed expired notification is kept
					if (licenseExpiredNotification != null && !licenseExpiredNotification.isSnoozing()) {
						notificationService.removeNotification(licenseExpiredNotification);
					}
				}
				if (licenseExpiring) {
					if (licenseExpiringNotification == null) {
						licenseExpiringNotification =
							new LicenseExpiringNotification(licenseExpiringSeverity, licenseExpiringPriority);
					}
					notificationService.addOrReplaceNotification(licenseExpiringNotification);
				} else {
					// Unlike the expired case, every expiring notification is removed here,
					// snoozed or not.
					notificationService.removeAllNotificationsForType(LicenseExpiringNotification.class);
				}
			} catch (LicenseException e) {
				// Only LicenseException is caught. If it is thrown after the clear,
				// knownExpiringLicenses holds only the keys added so far, so expiring events for
				// the remaining licenses trigger a rebuild; notifications stay as they were when
				// it is thrown before the final updates.
				LOGGER.error("Error orccurred building expired license notifications: {}", e.getMessage());
			}
		}

		private boolean showLicenseExpirationNotificationForLicenseType(LicenseDpa dpa, boolean hasNonEvalLicense,
																																		boolean hasCommercialLicense) {
			// Evaluation licenses warn only when no non-evaluation license exists, temp licenses
			// only when no commercial license exists, and expiring commercial licenses always
			// warn; e.g. a temp license alongside a commercial one stays silent.
			return (dpa.isEvaluation() && !hasNonEvalLicense) || (dpa.isTemp() && !hasCommercialLicense)
				|| dpa.isExpiringCommercial();
		}
	}
}
