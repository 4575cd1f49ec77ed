/*
 * Works out the system identifier this data provider reports and keeps a persisted system property
 * in step with Orion integration events. The property has three states: null means the local
 * host's canonical name is used, blank means a random identifier is generated on the next
 * initialize, and any other value is used as is. Repository-ready and integration-removed events
 * set the blank mark when the property is null and no integration record exists, while
 * integration-configured events clear a blank mark. Repository-ready and configured events also
 * add a warning notification when an integration resolves to a local address and no real
 * identifier is set. Every collaborator must be injected through the setters before any other
 * method runs.
 */
package com.telletix.dpa.swis.dataprovider;

import com.zaltadex.ignite.common.bootstrap.RepositoryReadyListener;
import com.zaltadex.ignite.common.properties.PropertyService;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.notifications.NotificationService;
import com.zaltadex.iwc.notifications.NotificationSeverity;
import com.zaltadex.iwc.utils.FileUtils;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.telletix.data.addons.DataProviderInfo;
import com.telletix.dpa.orion.integration.dao.OrionIntegrationDao;
import com.telletix.dpa.orion.integration.data.OrionIntegrationConfig;
import com.telletix.dpa.orion.service.events.OrionIntegrationConfiguredEvent;
import com.telletix.dpa.orion.service.events.OrionIntegrationEvent;
import com.telletix.dpa.orion.service.events.OrionIntegrationRemovedEvent;
import com.telletix.dpa.swis.notification.BrokenLocalIntegrationNotification;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;

public class DpaProviderInfo  extends DataProviderInfo  implements RepositoryReadyListener, ApplicationListener<OrionIntegrationEvent> {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    public static final String SYSTEM_IDENTIFIER_PROP = "com.telletix.informationservice.systemidentifier";

    private PropertyService propertyService;
    private OrionIntegrationDao orionIntegrationDao;
    private NotificationService notificationService;
    /**
     * Default severity and priority for the broken-local-integration notification, overridable
     * through the setters.
     */
    private NotificationSeverity notificationSeverity = NotificationSeverity.MEDIUM;
    private int notificationPriority = 1000;

    public synchronized void initialize() {
        // Generation runs before the read so that a blank mark can be replaced by a new identifier
        // in the same call.
        generateSystemIdentifierIfPossible();
        String systemIdentifierProp = getSystemIdentifierProp();
        // An empty value falls back to the host name, so a property that was never set yields, for
        // example, the machine's canonical DNS name.
        String systemIdentifier = !StringUtils.isEmpty(systemIdentifierProp) ? systemIdentifierProp : getDefaultJSwisSystemIdentifier();
        logger.info("Using jSWIS System Identifier [{}]", systemIdentifier);
        this.identifier = systemIdentifier; // set this in the parent class
    }

    @Override
    public void onRepositoryReady() {
        // Each step has its own try so a failure while scheduling still lets the banner check run;
        // exceptions are logged and never leave the callback.
        try {
            scheduleSystemIdentifierGenerationOnNextStartIfApplicable();
        } catch (Exception e) {
            logger.warn("Failed to possibly schedule System Identifier generation", e);
        }

        try {
            publishWarningBannerIfApplicable();
        } catch (Exception e) {
            logger.warn("Failed to possibly publish Orion warning banner/notification", e);
        }
    }

    @Override
    public void onApplicationEvent(OrionIntegrationEvent event) {
        // Configured events drop a pending blank mark and then check for the warning; removed
        // events may set the mark; any other event subtype is ignored.
        if (event instanceof OrionIntegrationConfiguredEvent) {
            unscheduleSystemIdentifierGenerationOnNextStart();
            publishWarningBannerIfApplicable();
        } else if (event instanceof OrionIntegrationRemovedEvent) {
            scheduleSystemIdentifierGenerationOnNextStartIfApplicable();
        }
    }

    private void scheduleSystemIdentifierGenerationOnNextStartIfApplicable() {
        // Only a null property counts as unset, so an existing blank mark or a real identifier is
        // left alone.
        if (getSystemIdentifierProp() == null && !orionIntegrationDao.integrationRecordExists()) {
            logger.info("Scheduling System Identifier to be generated on next start up");
            // The empty string is the mark that generateSystemIdentifierIfPossible turns into a
            // generated identifier on the next start.
            setSystemIdentifierProp("");
        }
    }

    private void unscheduleSystemIdentifierGenerationOnNextStart() {
        String systemIdentifierProp = getSystemIdentifierProp();
        // Only a whitespace-only mark is cleared; a real identifier is never removed here.
        if (systemIdentifierProp != null && systemIdentifierProp.trim().isEmpty()) {
            logger.info("Un-scheduling System Identifier to be generated on next start up");
            setSystemIdentifierProp(null);
        }
    }

    private void publishWarningBannerIfApplicable() {
        String systemIdentifierProp = getSystemIdentifierProp();
        // Warns only while no real identifier exists, meaning null or blank.
        if (systemIdentifierProp == null || systemIdentifierProp.trim().isEmpty()) {
            if (localhostOrionIntegrationExists()) {
                // Publish warning notification
                if (notificationService.getNotificationForType(BrokenLocalIntegrationNotification.class) == null) {
                    logger.info("Detected local Orion integration without having a unique System Identifier. Publishing a warning notification.");
                    notificationService.addNotification(new BrokenLocalIntegrationNotification(notificationSeverity, notificationPriority));
                }
            }
        }
    }

    private String getDefaultJSwisSystemIdentifier() {
        String canonicalHostName;
        try {
            canonicalHostName = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            // "." is the identifier used when the local host name cannot be resolved.
            canonicalHostName = ".";
        }
        return canonicalHostName;
    }

    private String getSystemIdentifierProp() {
        return propertyService.getSystemProperty(SYSTEM_IDENTIFIER_PROP);
    }

    private void setSystemIdentifierProp(String systemIdentifier) {
        logger.info("Setting System Identifier property to [{}].", systemIdentifier);
        try {
            // The value is written to the system properties file that FileUtils finds for this
            // class.
            File file = new File(FileUtils.getSystemPropertiesFilePath(getClass()));
            propertyService.setProperty(SYSTEM_IDENTIFIER_PROP, systemIdentifier, file, true);
        } catch (IOException e) {
            // I/O failures are logged and not rethrown, so callers go on as if the write had been
            // skipped.
            logger.error("Failed to update System Identifier property due to an I/O error", e);
        }
    }

    private void generateSystemIdentifierIfPossible() {
        String systemIdentifierProp = getSystemIdentifierProp();
        if (systemIdentifierProp != null && systemIdentifierProp.trim().isEmpty()) {
            logger.info("Generating new unique System Identifier for jSWIS");
            String generatedSystemIdentifier;
            // With 36 possible characters and 8 draws, the result is always 18 characters long,
            // shaped like "jswis-dpa-" followed by 8 lowercase letters or digits.
            String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
            String prefix = "jswis-dpa-";
            StringBuilder sb = new StringBuilder(prefix);
            // Generate the suffix
            Random rand = new Random();
            for (int i = 0; i < 8; i++) {
                sb.append(chars.charAt(rand.nextInt(chars.length())));
            }
            generatedSystemIdentifier = sb.toString();

            setSystemIdentifierProp(generatedSystemIdentifier);
        }
    }

    private boolean localhostOrionIntegrationExists() {
        // Returns at the first integration whose URL value resolves to a local address; with no
        // integrations the result is false.
        for (OrionIntegrationConfig integrationConfig : orionIntegrationDao.getOrionIntegrations()) {
            String orionUrl = integrationConfig.getOrionUrl();
            try {
                // The URL string is passed to getByName unchanged, so the lookup only succeeds
                // when the stored value is a bare host name or address.
                InetAddress addr = InetAddress.getByName(orionUrl);
                if (ServerInfoUtils.isLocalAddress(addr)) {
                    return true;
                }
            } catch (UnknownHostException e) {
                // An unresolvable host is not treated as local
            }
        }
        return false;
    }

    // setters
    public void setPropertyService(PropertyService propertyService) { this.propertyService = propertyService; }
    public void setOrionIntegrationDao(OrionIntegrationDao orionIntegrationDao) { this.orionIntegrationDao = orionIntegrationDao; }
    public void setNotificationService(NotificationService notificationService) { this.notificationService = notificationService; }
    public void setNotificationSeverity(NotificationSeverity notificationSeverity) { this.notificationSeverity = notificationSeverity; }
    public void setNotificationPriority(int notificationPriority) { this.notificationPriority = notificationPriority; }
}
