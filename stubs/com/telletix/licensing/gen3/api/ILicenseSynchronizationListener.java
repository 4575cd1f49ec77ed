/*
 * Stand-in for the maker's licensing client library interface of the same name (no registry serves
 * it): the older single listener of licence synchronization.
 */
package com.telletix.licensing.gen3.api;

public interface ILicenseSynchronizationListener extends ILicenseSyncAvailableListener, ILicenseSyncCompletedListener {
}
