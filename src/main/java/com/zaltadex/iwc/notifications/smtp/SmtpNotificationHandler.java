package com.zaltadex.iwc.notifications.smtp;

import com.zaltadex.ignite.license.LicenseDpa;
import com.zaltadex.ignite.license.LicenseInfo;
import com.zaltadex.ignite.license.exceptions.LicenseException;
import com.zaltadex.ignite.license.service.LicenseInformationService;
import com.zaltadex.iwc.mail.MailServerChangeListener;
import com.zaltadex.iwc.mail.MailServerType;
import com.zaltadex.iwc.mail.MailService;
import com.zaltadex.iwc.notifications.NotificationService;
import com.zaltadex.iwc.notifications.NotificationSeverity;
import com.zaltadex.iwc.notifications.ScheduledNotificationHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Both scheduled and triggered on mail server changes; both paths run the same doWork logic.
 */
public class SmtpNotificationHandler implements
		MailServerChangeListener, ScheduledNotificationHandler {

	private final static Logger LOGGER = LoggerFactory.getLogger( SmtpNotificationHandler.class );

	private NotificationSeverity severity;
	private int priority;

	private NotificationService notificationService;
	private LicenseInformationService licenseInfoService;
	private MailService mailService;

	public SmtpNotificationHandler( NotificationSeverity severity,
	        int priority ) {
		this.severity = severity;
		this.priority = priority;
	}

	public void setLicenseInformationService(
	        LicenseInformationService licenseInfoService ) {
		this.licenseInfoService = licenseInfoService;
	}

	public void setMailService( MailService mailService ) {
		this.mailService = mailService;
	}

	public void setNotificationService(
	        NotificationService notificationService ) {
		this.notificationService = notificationService;
	}

	/**
	 * If the MailService is listed as "configured" then remove the
	 * notification. Otherwise, if it is commercial or on an expiring
	 * commercial license then publish/refresh the notification.
	 */
	@Override
	public void doWork() {

		try {
			// May be null when no SMTP notification is currently registered.
			SmtpConfigurationNotification smtpNotification = notificationService
			        .getNotificationForType( SmtpConfigurationNotification.class );

			// Is the SMTP Service on a ZaltaDex managed mail server?
			boolean isOnCommercialLicense = (mailService
			        .getMailServerType() == MailServerType.ZALTADEX);

			if ( isOnCommercialLicense ) {

				// A snoozing notification is left alone so the scheduled run does not republish it
				// before the snooze ends.
				if ( smtpNotification != null && smtpNotification.isSnoozing() ) {
					// If already snoozing, nothing to do.
					return;
				}

				// Do the license check for commercial license.
				boolean pubNotification = false;
				// Publishes at most once: the inner break stops at the first commercial or
				// expiring-commercial DPA, and the outer break stops once publishing succeeded. If
				// addOrReplace returns false, later licenses are still tried.
				for ( LicenseInfo license : licenseInfoService.getLicenses() ) {

					for ( LicenseDpa dpa : license.getLicenseDpas() ) {

						if ( dpa.isCommercial() || dpa.isExpiringCommercial() ) {
							SmtpConfigurationNotification smtpNotificationToAdd = new SmtpConfigurationNotification(
							        severity, priority );
							pubNotification = (notificationService
							        .addOrReplaceNotification(
							                smtpNotificationToAdd ));
							LOGGER.trace( "Adding SmtpConfigurationNotification to notification queue: {}",
							        smtpNotificationToAdd );
							break;
						}
					}

					if ( pubNotification ) {
						break;
					}

				}

				// Returning here skips the removal branch, so an existing notification stays while
				// no commercial DPA is found.
				return; // We're done.
			}

			else {

				// Not on a ZaltaDex managed mail server. Remove the
				// notification if it exists.
				if ( smtpNotification != null ) {
					notificationService.removeNotification(
					        smtpNotification );
				}

			}

		} catch ( LicenseException e ) {
			// Only license lookup failures are caught; other runtime exceptions propagate to the
			// caller.
			LOGGER.error( "Error occurred processing SMTP Notification: {}", e.getMessage() );
		}

	}

	@Override
	public void mailServerChanged() {
		// Runs synchronously on the caller's thread so the notification reflects the new mail
		// server at once.
		doWork(); // call directly to generate/delete notification.
	}

}
