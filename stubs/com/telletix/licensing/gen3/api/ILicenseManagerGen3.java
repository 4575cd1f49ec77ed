/*
 * Stand-in for the maker's licensing client library interface of the same name (no registry serves
 * it): the licence manager of a product: local licence store plus the licence server's client.
 */
package com.telletix.licensing.gen3.api;

import java.util.List;

public interface ILicenseManagerGen3 {

    /**
     * The tag that binds the store to its owner, or null when none was set.
     */
    String getTag() throws LocalStoreException;

    /**
     * Sets the tag unless one is set already; returns the tag in force.
     */
    String setTagIfAbsent(String newTag) throws LocalStoreException;

    List<ILicense> getLicenses(String productKey, ProductVersion productVersion, int templateVersion, long buildDate,
            boolean checkOnline) throws LocalStoreException, InvalidLicenseException, LicenseSyncException;

    List<ILicense> getExpiredLicenses() throws LocalStoreException;

    /**
     * Synchronizes the licences with the licence server; the outcome goes to the registered
     * listeners.
     */
    void syncLicenses();

    CustomerContact getCustomerContact();

    void setCustomerContact(CustomerContact customerSupportDetails) throws LocalStoreException, IllegalArgumentException;

    void setCustomerContact(String productKey, CustomerContact customerSupportDetails)
            throws CustomerContactDetailsException, LocalStoreException, IllegalArgumentException;

    void activateLicense(ActivationRequest activationRequest) throws LocalStoreException, ActivationException;

    /**
     * Stores a licence file (offline activation or a bundled evaluation licence).
     */
    void storeLicenseDetails(String productKey, byte[] licenseKeys, ProductVersion productVersion, int templateVersion,
            long buildDate) throws LocalStoreException, InvalidLicenseException;

    String getExtendedMachineUniqueId(String productKey, ProductVersion productVersion, int templateVersion, long buildDate)
            throws LocalStoreException, LicenseNotFoundException;

    void returnActivatedLicense(String activationKey) throws LocalStoreException, ReturnLicenseException;

    DeactivationReceipt deleteActivatedLicense(String activationKey)
            throws NonDeletableLicenseException, LocalStoreException, IllegalArgumentException;

    void registerProductLicenseListeners(String productKey, LicenseListeners listener);

    boolean unregisterLicenseSyncListener(String productKey);

    int getLicenseStatusCheckFrequencyForProduct(String productKey) throws IllegalArgumentException;

    long getNextLicenseStatusCheckTimeForProduct(String productKey) throws IllegalArgumentException;

    boolean isLicensingServiceAvailable();
}
