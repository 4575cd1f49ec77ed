/*
 * Status values for UAMS client actions. They cover install, installer download, plugin installer
 * start, uninstall and update phases.
 */
package com.zaltadex.iwc.rest.internal.platformconnect.domain;

public enum UAMSClientActionStatus {
    INSTALL_COMPLETED,
    INSTALL_FAILED,
    INSTALL_IN_PROGRESS,
    START_DOWNLOAD_MSI_INSTALLER,
    COMPLETE_DOWNLOAD_MSI_INSTALLER,
    FAIL_DOWNLOAD_MSI_INSTALLER,
    START_UAMS_PLUGIN_INSTALLER,
    UNINSTALL_COMPLETED,
    UNINSTALL_FAILED,
    UNINSTALL_IN_PROGRESS,
    UPDATE_COMPLETED,
    UPDATE_FAILED,
    UPDATE_IN_PROGRESS
}
