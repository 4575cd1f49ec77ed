/*
 * Stand-in for the maker's licensing client library interface of the same name (no registry serves
 * it): told when a licence synchronization failed.
 */
package com.telletix.licensing.gen3.api;

public interface ILicenseSyncFailedListener {

    void handleLicenseSyncFailed(Throwable cause);
}
