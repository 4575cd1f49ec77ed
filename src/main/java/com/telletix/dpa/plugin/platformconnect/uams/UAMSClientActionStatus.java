package com.telletix.dpa.plugin.platformconnect.uams;

/**
 * Steps and outcomes of installing, updating and uninstalling the UAMS client.
 */
public enum UAMSClientActionStatus {
    START_DOWNLOAD_MSI_INSTALLER,
    COMPLETE_DOWNLOAD_MSI_INSTALLER,
    FAIL_DOWNLOAD_MSI_INSTALLER,
    START_UAMS_PLUGIN_INSTALLER,
    /**
     * UAMSServiceImpl stores this while an install runs and reports it as null.
     */
    INSTALL_IN_PROGRESS,
    INSTALL_COMPLETED,
    INSTALL_FAILED,
    UPDATE_IN_PROGRESS,
    UPDATE_COMPLETED,
    UPDATE_FAILED,
    UNINSTALL_IN_PROGRESS,
    UNINSTALL_COMPLETED,
    UNINSTALL_FAILED
}
