/*
 * Lists the two UAMS client actions, install and uninstall.
 */
package com.zaltadex.iwc.rest.internal.platformconnect.domain;

public enum UAMSClientAction {
    INSTALL, UNINSTALL
}
