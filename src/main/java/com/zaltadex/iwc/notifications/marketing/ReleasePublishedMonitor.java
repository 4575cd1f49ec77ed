/*
 * Asks the update-check service whether a newer release of the running product exists, and shows
 * or removes a release banner to match. checkForNewRelease picks a product tag from the OS and
 * deployment type, sends it with the current version to UpdateNotificationManager, and hands the
 * response to processUpdateResponseInfo. An UPDATED response adds a ReleasePublishedNotification
 * unless the stored dismissed version already covers it. Every other outcome removes banners of
 * that type. The banner gets dismissNotification as its callback, which stores the dismissed
 * version in NEW_VERSION_NOTIFICATION_DISMISSED so later checks skip it.
 */
package com.zaltadex.iwc.notifications.marketing;

import com.zaltadex.idc.core.bootstrap.ProductDeploymentType;
import com.zaltadex.idc.core.bootstrap.cloud.CloudInitializer;
import com.zaltadex.ignite.common.domain.Version;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.iwc.notifications.NotificationService;
import com.zaltadex.iwc.utils.IWC;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.telletix.product.updatecheck.UpdateNotificationManager;
import com.telletix.product.updatecheck.client.ModuleStatusType;
import com.telletix.product.updatecheck.util.UpdateResponseInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ReleasePublishedMonitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReleasePublishedMonitor.class);

    private final UpdateNotificationManager updateNotificationManager;
    private final IgniteParameterService parameterService;
    private final NotificationService notificationService;
    private final CloudInitializer cloudInitializer;

    public ReleasePublishedMonitor(
            final UpdateNotificationManager updateNotificationManager,
            final IgniteParameterService parameterService,
            final NotificationService notificationService,
            final CloudInitializer cloudInitializer) {
        this.updateNotificationManager = updateNotificationManager;
        this.parameterService = parameterService;
        this.notificationService = notificationService;
        this.cloudInitializer = cloudInitializer;
    }

    /**
     * Nothing in this class schedules this method, so the caller decides how often it runs. A
     * RuntimeException from tag lookup, the service call or banner handling is logged as a warning
     * and not rethrown.
     */
    public void checkForNewRelease() {
        try {
            LOGGER.info("Checking for new DPA version.");
            DpaProductTag tag = determineDpaProductTag();
            // A null tag, which only Windows without BYOL deployment produces, is handled like a
            // current version: any existing release banner is removed rather than left showing.
            if (tag == null) {
                LOGGER.error("Cannot determine DPA Product Tag");
                handleVersionCurrent("DPA cannot determine product tag");
            } else {
                String version = IWC.getVersion();
                LOGGER.debug("dpaProductCode={}, dpaProductCurrentVersion={}", tag, version);
                UpdateResponseInfo info = updateNotificationManager
                        .checkForUpdateInfo(tag.getProductTagCode(), version);
                LOGGER.debug("updateResponseInfo={}", info);
                processUpdateResponseInfo(info);
            }

            LOGGER.info("Checking for new DPA version finished.");
        } catch (RuntimeException e) {
            LOGGER.warn("Unable to check for new version - In-Product Update service invocation failed", e);
        }
    }

    /**
     * Windows with BYOL gives WINDOWS_BYOL and Windows otherwise gives null. Any other OS gives
     * LINUX_BYOL when BYOL and the subscription tag otherwise.
     */
    private DpaProductTag determineDpaProductTag() {
        if (ServerInfoUtils.isWindowsOS()) {
            return isBYOL() ? DpaProductTag.WINDOWS_BYOL : null;
        } else {
            return isBYOL() ? DpaProductTag.LINUX_BYOL : DpaProductTag.LINUX_AMAZON_SUBSCRIPTION;
        }
    }

    private boolean isBYOL() {
        return cloudInitializer.getProductDeploymentType() == ProductDeploymentType.BYOL;
    }

    /**
     * Only a true result from newVersionAvailable shows a banner. Null, failed, CURRENT and
     * unexpected responses all lead to removal, so a version withdrawn from the service clears the
     * banner on the next check.
     */
    private void processUpdateResponseInfo(UpdateResponseInfo info) {
        if (newVersionAvailable(info)) {
            handleNewVersionPublished(info);
        } else {
            handleVersionCurrent("DPA version was revoked");
        }
    }

    /**
     * Returns true only for a non-null response whose status is true and whose update status is
     * UPDATED.
     */
    private boolean newVersionAvailable(UpdateResponseInfo info) {
        if (info == null) {
            LOGGER.warn("In-Product Update service returns unexpected response - product doesn't exist");
            return false;
        } else if (!info.isStatus()) {
            LOGGER.warn("In-Product Update service returns unexpected response - status is false");
            return false;
        }

        ModuleStatusType updateStatusType = info.getUpdateStatusType();
        // A null update status makes this switch throw NullPointerException, which
        // checkForNewRelease catches and logs.
        switch (updateStatusType) {
            case CURRENT:
                LOGGER.info("DPA {} version is evaluated as current", IWC.getVersion());
                return false;
            case UPDATED:
                LOGGER.info("DPA {} version is available for upgrade", info.getVersion());
                return true;
            default:
                LOGGER.error(
                        "In-Product Update service returns unexpected response - unexpected update status: {}",
                        updateStatusType);
                return false;
        }
    }

    /**
     * Removes every ReleasePublishedNotification regardless of version. The log line appears only
     * when at least one was removed, so repeated checks on a current version stay quiet.
     */
    private void handleVersionCurrent(String reason) {
        if (notificationService.removeAllNotificationsForType(ReleasePublishedNotification.class) > 0) {
            LOGGER.info("{} - notification banner is removed", reason);
        }
    }

    /**
     * The banner is suppressed when the user already dismissed this version or a later one.
     * Otherwise a new banner goes to addOrReplaceNotification.
     */
    private void handleNewVersionPublished(UpdateResponseInfo info) {
        if (notificationAlreadyDismissed(info)) {
            LOGGER.info("DPA {} version is available for upgrade but was already dismissed by the user in the past",
                    info.getVersion());
        } else {
            // The method reference routes the banner's dismiss back to this monitor, so a
            // dismissal is persisted through dismissNotification.
            ReleasePublishedNotification notification = new ReleasePublishedNotification(info, this::dismissNotification);
            notificationService.addOrReplaceNotification(notification);
            LOGGER.info("DPA {} version is available for upgrade, new notification banner is displayed: {}",
                    info.getVersion(), info.toString());
        }
    }

    /**
     * A missing or empty stored value means nothing has been dismissed yet. Otherwise the stored
     * version is checked with equalsOrGreater against the offered version: for example, a stored
     * 12.1 suppresses an offered 12.0 or 12.1 but not 12.2.
     */
    private boolean notificationAlreadyDismissed(UpdateResponseInfo info) {
        ParameterValue repositoryParameterValue =
                parameterService.getRepositoryParameterValue(Parameter.NEW_VERSION_NOTIFICATION_DISMISSED);
        if (repositoryParameterValue == null || repositoryParameterValue.isEmpty()) {
            return false;
        }
        Version version = new Version(info.getVersion());
        return new Version(repositoryParameterValue.getString()).equalsOrGreater(version.getVersionNumbers());
    }

    /**
     * Runs when the user dismisses the banner. The version is stored before the banner is removed,
     * so the next check treats it as dismissed, while any newer version will still show.
     */
    private void dismissNotification(ReleasePublishedNotification notification) {
        ParameterValue value = new ParameterValue(notification.getUpdateResponseInfo().getVersion());
        parameterService.updateRepositoryParameterValue(Parameter.NEW_VERSION_NOTIFICATION_DISMISSED, value);
        notificationService.removeNotification(notification);
        LOGGER.info("DPA {} version is dismissed by the user",
                notification.getUpdateResponseInfo().getVersion());
    }

}
