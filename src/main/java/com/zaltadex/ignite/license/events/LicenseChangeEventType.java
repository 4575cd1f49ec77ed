/*
 * Kinds of license change: activation, deactivation, update, expiry and expiry warnings, and
 * grace-date end.
 */
package com.zaltadex.ignite.license.events;

public enum LicenseChangeEventType {
    LICENSE_ACTIVATED, LICENSE_DEACTIVATED, LICENSE_UPDATE, LICENSE_EXPIRED, LICENSE_EXPIRING, MAINTENANCE_EXPIRED,
    MAINTENANCE_EXPIRING, LICENSE_GRACE_DATE_END;
}
