/*
 * Subscription kinds; each LicenseProduct holds one or more of these.
 */
package com.zaltadex.ignite.license;

public enum LicenseProductType {
    NORMAL,
    UNLIMITED_DB_SUBSCRIPTION,
    UNLIMITED_VM_SUBSCRIPTION,
    UNLIMITED_DB_VM_SUBSCRIPTION
}
