/*
 * Stand-in for the maker's update-check client class of the same name (no registry serves it): the
 * answer of the update-check service.
 */
package com.telletix.product.updatecheck.util;

import com.telletix.product.updatecheck.client.ModuleStatusType;

public class UpdateResponseInfo {

    private final boolean status;
    private final ModuleStatusType updateStatusType;
    private final String version;
    private final String message;
    private final String releaseNotes;
    private final String link;

    public UpdateResponseInfo(boolean status, ModuleStatusType updateStatusType, String version, String message,
            String releaseNotes, String link) {
        this.status = status;
        this.updateStatusType = updateStatusType;
        this.version = version;
        this.message = message;
        this.releaseNotes = releaseNotes;
        this.link = link;
    }

    /**
     * Whether the service answered the check.
     */
    public boolean isStatus() {
        return status;
    }

    public ModuleStatusType getUpdateStatusType() {
        return updateStatusType;
    }

    public String getVersion() {
        return version;
    }

    public String getMessage() {
        return message;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public String getLink() {
        return link;
    }

    @Override
    public String toString() {
        return "UpdateResponseInfo[status=" + status + ", updateStatusType=" + updateStatusType + ", version=" + version
                + ", message=" + message + ", link=" + link + "]";
    }
}
