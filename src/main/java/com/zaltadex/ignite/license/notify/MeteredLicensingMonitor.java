/*
 * Tracks metering outcomes published as MeteredLicensingEvent and moves a small state machine
 * between OK, warning and error, driving the license manager, in-app notifications and email. Each
 * event goes through onApplicationEvent to handleSuccess or handleFailed. For a failure, the
 * outage length since the last metering usage picks the target state, and only an actual state
 * change triggers work. Entering error disables the license manager and swaps the warning for an
 * error notification, while a success re-enables it and removes both. Emails read the state field,
 * so state is always updated before sendEmailNotification runs.
 */
package com.zaltadex.ignite.license.notify;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.license.cloud.CloudDbSubscriptionLicenseManager;
import com.zaltadex.iwc.contacts.Contact;
import com.zaltadex.iwc.contacts.ContactManagementService;
import com.zaltadex.iwc.mail.MailService;
import com.zaltadex.iwc.mail.message.MailMessage;
import com.zaltadex.iwc.notifications.Notification;
import com.zaltadex.iwc.notifications.NotificationService;
import com.zaltadex.iwc.notifications.NotificationSeverity;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import java.text.MessageFormat;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class MeteredLicensingMonitor implements ApplicationContextAware, ApplicationListener<MeteredLicensingEvent> {

    /**
     * INITIAL only lasts until the first event, since both handlers move away from it and nothing
     * sets it again.
     */
    private enum LicensingMonitorState {
        OK,
        FAILED_WARN_ONLY,
        FAILED_DISABLED_MONITORING,
        INITIAL
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(MeteredLicensingMonitor.class);
    private static final int NOTIFICATION_PRIORITY = 1;
    /**
     * Outage thresholds in whole hours: at least 2 hours means warning, at least 12 hours means
     * the license is disabled.
     */
    private static final int WARN_HOURS_THRESHOLD = 2;
    private static final int STOP_MONITORING_HOURS_THRESHOLD = 12;

    private LicensingMonitorState state = LicensingMonitorState.INITIAL;

    /**
     * The notification currently shown of each kind, kept so it is added once and can be removed
     * later; null means none is shown.
     */
    private Notification currentWarningNotification;
    private Notification currentErrorNotification;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    @Qualifier("licenseManagerDpa")
    private CloudDbSubscriptionLicenseManager licenseManager;

    private final ResourceBundle resourceBundle = ResourceBundle.getBundle("iwcMessages");

    /**
     * These are looked up lazily by bean name in initializeMailing rather than injected, and are
     * kept once found.
     */
    private MailService mailService;
    private ContactManagementService contactManagementService;
    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        this.applicationContext = context;
    }

    @Override
    public void onApplicationEvent(MeteredLicensingEvent event) {
        if (event.isSuccess()) {
            handleSuccess();
        } else {
            handleFailed(event.getLastCloudMeteringUsageOffsetDateTime());
        }
    }

    private void handleSuccess() {
        // Repeated successes while OK do nothing, so enabling, hiding and the email are not
        // repeated.
        if (state != LicensingMonitorState.OK) {
            licenseManager.setEnabledState();
            hideNotifications();
            // The recovery email goes out only when coming back from a failure state, not on the
            // first success after start-up. State becomes OK before sending so the online text is
            // chosen.
            final boolean hadPriorState = (state != LicensingMonitorState.INITIAL);
            state = LicensingMonitorState.OK;
            if (hadPriorState) {
                sendEmailNotification();
            }
        }
    }

    private void handleFailed(OffsetDateTime lastCloudMeteringUsageOffsetDateTime) {
        // Treating the first failure as coming from OK means an outage short enough to map to OK
        // returns early below.
        if (state == LicensingMonitorState.INITIAL) {
            state = LicensingMonitorState.OK;
        }

        LicensingMonitorState newState = checkOutageDuration(lastCloudMeteringUsageOffsetDateTime);
        // Only a state change acts, so each warning or error notification and its email happen
        // once per transition.
        if (state == newState) {
            return;
        }
        this.state = newState;

        if (state == LicensingMonitorState.FAILED_WARN_ONLY) {
            handleWarningState();
        } else if (state == LicensingMonitorState.FAILED_DISABLED_MONITORING) {
            handleErrorState();
        }
    }

    private LicensingMonitorState checkOutageDuration(OffsetDateTime lastCloudMeteringUsageOffsetDateTime) {
        // A missing last-usage time is treated as an outage past every threshold.
        if (lastCloudMeteringUsageOffsetDateTime == null) {
            return LicensingMonitorState.FAILED_DISABLED_MONITORING;
        }
        // HOURS.between counts whole hours and truncates. For example, 1 h 59 min gives 1 (OK), 2
        // h 10 min gives 2 (warning) and 12 h gives 12 (disabled), and a last-usage time in the
        // future gives a negative count and OK.
        long hours = ChronoUnit.HOURS.between(lastCloudMeteringUsageOffsetDateTime, OffsetDateTime.now());
        if (hours > 0) {
            LOGGER.warn("Metering service is not available for {} hours.", hours);
            if (hours >= STOP_MONITORING_HOURS_THRESHOLD) {
                return LicensingMonitorState.FAILED_DISABLED_MONITORING;
            }
            if (hours >= WARN_HOURS_THRESHOLD) {
                return LicensingMonitorState.FAILED_WARN_ONLY;
            }
        }
        return LicensingMonitorState.OK;
    }

    private void handleWarningState() {
        // The notification is created and the email sent only when no warning is already shown.
        if (currentWarningNotification == null) {
            currentWarningNotification = new MeteredLicensingWarningNotification(NotificationSeverity.MEDIUM, NOTIFICATION_PRIORITY);
            notificationService.addOrReplaceNotification(currentWarningNotification);

            sendEmailNotification();
        }
    }

    private void handleErrorState() {
        // Runs on every entry into the error state, even if the error notification already exists.
        // The warning is removed so only the error is shown.
        licenseManager.setDisabledState();
        hideWarning();
        if (currentErrorNotification == null) {
            currentErrorNotification = new MeteredLicensingErrorNotification(NotificationSeverity.HIGH, NOTIFICATION_PRIORITY);
            notificationService.addOrReplaceNotification(currentErrorNotification);

            sendEmailNotification();
        }
    }

    private void hideWarning() {
        if (currentWarningNotification != null) {
            // Clearing the field lets a later warning state create and show a new notification.
            notificationService.removeNotification(currentWarningNotification);
            currentWarningNotification = null;
        }
    }

    private void hideError() {
        if (currentErrorNotification != null) {
            notificationService.removeNotification(currentErrorNotification);
            currentErrorNotification = null;
        }
    }

    private void hideNotifications() {
        hideWarning();
        hideError();
    }

    private void sendEmailNotification() {
        // When the mail or contact service cannot be obtained, the method only logs and returns.
        if (!initializeMailing()) {
            return;
        }

        final MailMessage message = new MailMessage();

        try {
            // Recipients are the addresses of all active contacts, and with none nothing is sent.
            // An IllegalStateException from the contact lookup also stops the send.
            List<String> emailList = Arrays.stream(contactManagementService.getContacts())
                    .filter(Contact::isActive)
                    .map(Contact::getEmail)
                    .collect(Collectors.toList());

            if (emailList.isEmpty()) {
                LOGGER.warn("Metering mailMessage cannot be sent because there are no active contacts available.");
                return;
            }

            message.setTo(emailList.toArray(new String[emailList.size()]));
        } catch (IllegalStateException e) {
            LOGGER.warn("Metering mailMessage cannot be sent because of repository unavailability.", e);
            return;
        }

        // The server URL fills both placeholders of the info text. Without a URL the body carries
        // only the status message.
        String dpaInfo = "";
        String serverUrl = ServerInfoUtils.getUrl();
        if (StringUtils.hasText(serverUrl)) {
            dpaInfo = "<br/><br/>" + MessageFormat.format(resourceBundle.getString("email.meteredLicensing.dpa.info"), serverUrl, serverUrl);
        }
        // Warning and error share the offline subject and differ only in body. The online message
        // serves as both subject and body, and INITIAL reaches the default branch.
        switch (state) {
            case FAILED_WARN_ONLY:
                message.setSubject(resourceBundle.getString("email.meteredlicensing.offline.subject"));
                message.setText("<html><body>" + resourceBundle.getString("notification.meteredlicensing.offline.warning") + dpaInfo + "</body></html>", true);
                break;
            case FAILED_DISABLED_MONITORING:
                message.setSubject(resourceBundle.getString("email.meteredlicensing.offline.subject"));
                message.setText("<html><body>" + resourceBundle.getString("notification.meteredlicensing.offline.error") + dpaInfo + "</body></html>", true);
                break;
            case OK:
                final String text = resourceBundle.getString("email.meteredlicensing.online.message");
                message.setSubject(text);
                message.setText("<html><body>" + text + dpaInfo + "</body></html>", true);
                break;
            default:
                // no email for other states
                return;
        }

        LOGGER.debug("Sending metering email notification: {}", message);
        mailService.sendMail(message);
    }

    /**
     * Fetches the mailService and contactService beans from the application context on first use
     * and keeps them, so later calls skip the lookup. Any RuntimeException from the lookup, such
     * as a missing bean, makes it return false, and the next call tries again.
     */
    private boolean initializeMailing() {
        try {
            if (mailService == null) {
                mailService = (MailService) applicationContext.getBean("mailService");
            }
            if (contactManagementService == null) {
                contactManagementService = (ContactManagementService) applicationContext.getBean("contactService");
            }
        } catch (RuntimeException e) {
            LOGGER.warn("Failed to initialize email sending for the metering monitor.", e);
            return false;
        }

        if (mailService == null) {
            LOGGER.warn("Metering email cannot be sent because the mailService is not initialized yet.");
            return false;
        } else if (contactManagementService == null) {
            LOGGER.warn("Metering email cannot be sent because the contactManagementService is not initialized yet.");
            return false;
        }
        return true;
    }
}
