/*
 * Stand-in for the maker's licensing client library interface of the same name (no registry serves
 * it): told when the licence server has a newer licence.
 */
package com.telletix.licensing.gen3.api;

public interface ILicenseSyncAvailableListener {

    /**
     * Returns whether the newer licence was taken.
     */
    boolean handleNewLicenseIsAvailable(ILicense currentLicense, ILicense licenseOnServer);
}
