/*
 * Release banner built from an update-check response. The message is the response text followed by
 * optional HTML links to the release notes and the download, each opening in a new tab. Dismissal
 * goes to the handler given at construction, which ReleasePublishedMonitor supplies as its own
 * dismissNotification. Equality and hash code extend the base class's with the response version,
 * so two banners for the same version compare equal.
 */
package com.zaltadex.iwc.notifications.marketing;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.notifications.Notification;
import com.zaltadex.iwc.notifications.NotificationSeverity;
import com.telletix.product.updatecheck.util.UpdateResponseInfo;

import java.util.function.Consumer;

class ReleasePublishedNotification extends Notification {

    private static final int NOTIFICATION_PRIORITY = 50;

    private UpdateResponseInfo updateResponseInfo;
    /**
     * Called once per dismiss; this class keeps no state of its own about being dismissed.
     */
    private Consumer<ReleasePublishedNotification> dismissHandler;

    ReleasePublishedNotification(final UpdateResponseInfo updateResponseInfo,
                                 final Consumer<ReleasePublishedNotification> dismissHandler) {
        super(NotificationSeverity.LOW, NOTIFICATION_PRIORITY);
        this.updateResponseInfo = updateResponseInfo;
        this.dismissHandler = dismissHandler;
    }

    @Override
    public String getMessage() {
        // Each link is added only for a non-empty URL and is preceded by " | ". For example,
        // message M with only a release-notes URL gives M followed by " | " and a single Release
        // notes anchor.
        StringBuilder builder = new StringBuilder();
        builder.append(updateResponseInfo.getMessage());
        if (StringUtils.isNotEmpty(updateResponseInfo.getReleaseNotes())) {
            builder.append(" | ")
                    .append("<a target=\"_blank\" rel=\"noopener\" href=\"")
                    .append(updateResponseInfo.getReleaseNotes())
                    .append("\">Release notes</a>");
        }
        if (StringUtils.isNotEmpty(updateResponseInfo.getLink())) {
            builder.append(" | ")
                    .append("<a target=\"_blank\" rel=\"noopener\" href=\"")
                    .append(updateResponseInfo.getLink())
                    .append("\">Download</a>");
        }
        return builder.toString();
    }

    UpdateResponseInfo getUpdateResponseInfo() {
        return updateResponseInfo;
    }

    @Override
    public void dismiss() {
        dismissHandler.accept(this);
    }

    @Override
    public boolean equals(final Object o) {
        if (!super.equals(o)) {
            return false;
        }
        // The cast is reached only when super.equals(o) returned true. StringUtils.equals compares
        // the two versions, and it also takes null versions.
        ReleasePublishedNotification notification = (ReleasePublishedNotification) o;
        return StringUtils.equals(updateResponseInfo.getVersion(), notification.updateResponseInfo.getVersion());
    }

    @Override
    public int hashCode() {
        // Combines the base hash with the version's hash, using 0 for a null version, so objects
        // equal under equals share a hash.
        return 31 * super.hashCode() + (updateResponseInfo.getVersion() != null
                ? updateResponseInfo.getVersion().hashCode() : 0);
    }

}
