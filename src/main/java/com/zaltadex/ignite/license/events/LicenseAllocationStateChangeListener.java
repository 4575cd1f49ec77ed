/*
 * Callback contract for transitions into and out of over-allocated and over- or under-licensed
 * states.
 */
package com.zaltadex.ignite.license.events;

public interface LicenseAllocationStateChangeListener {
    void onOverAllocatedStateAtSystemStartup();
    void onOverAllocatedStateEntered();
    void onOverAllocatedStateExited();
    void onOverLicensedDueToEditionChange();
    void onUnderLicensedDueToEditionChange();
    void onOverLicensedStateExited();
}
