/*
 * Declares the license operations that callers use. These cover reading license information per
 * product, syncing, activating and returning licenses, installing defaults or storing raw license
 * bytes, and boolean checks on which kinds of license are present. It also covers customer and
 * portal details and offline deactivation history. Most operations declare LicenseException for
 * failures, while the boolean queries declare no checked exception, so each implementation must
 * settle errors itself and pick a fallback value.
 */
package com.zaltadex.ignite.license.service;

import com.zaltadex.ignite.license.DeletedLicenseDpa;
import com.zaltadex.ignite.license.DpaFreePreUpgradeState;
import com.zaltadex.ignite.license.LicenseChangeEventListener;
import com.zaltadex.ignite.license.LicenseDpa;
import com.zaltadex.ignite.license.LicenseInfo;
import com.zaltadex.ignite.license.LicenseManagerDpa;
import com.zaltadex.ignite.license.LicenseProduct;
import com.zaltadex.ignite.license.OfflineLicenseDeactivationHistoryEntry;
import com.zaltadex.ignite.license.exceptions.LicenseBindException;
import com.zaltadex.ignite.license.exceptions.LicenseException;
import com.telletix.licensing.gen3.api.CustomerContact;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface LicenseInformationService
{
    public LicenseManagerDpa getLicenseManager();

    /**
     * Can fail in two ways: a LicenseException or a LicenseBindException, which callers may need
     * to handle separately.
     */
    public void validateLicenseState(String host) throws LicenseException, LicenseBindException;

    public List<LicenseInfo> getLicenses() throws LicenseException;

    public Map<LicenseProduct, LicenseInfo> getAllLicenseInfo() throws LicenseException;

    public LicenseInfo getLicense(LicenseProduct licenseProduct) throws LicenseException;

    public List<LicenseDpa> syncLicenses() throws LicenseException;

    public int getUnitsAllocated(LicenseProduct product);

    public String getURLToCustomerPortal();

    public String getURLToBuyLicense();

    public CustomerContact getCustomerContact();

    public String getExtendedMachineUniqueId(LicenseProduct product) throws LicenseException;

    public LicenseDpa activateLicense(LicenseProduct licenseProduct, String activationKey, int units, CustomerContact customerContact)
            throws LicenseException;

    public DeletedLicenseDpa returnLicense(String activationKey, boolean checkConnection)
            throws LicenseException;

    /**
     * Returns a map keyed by product with an Exception value, while also declaring
     * LicenseException and IOException for failures that are thrown.
     */
    public Map<LicenseProduct, Exception> installDefaultLicenses() throws LicenseException, IOException;

    public LicenseDpa storeLicenseFromBytes(LicenseProduct licenseProduct, byte[] licenseBytes) throws LicenseException;

    /**
     * This overload takes no product, so the product must come from the bytes or from the
     * implementation.
     */
    public LicenseDpa storeLicenseFromBytes(byte[] licenseBytes) throws LicenseException;

    public boolean isLicenseKeyApplied();

    public boolean isLicenseMaintenanceExpiredForBuildDate();

    public boolean hasAnyLicense();

    public boolean hasCommercialLicense();

    public boolean hasNonVmCommercialLicense();

    public boolean hasNonEvaluationLicense();

    public void addLicenseEventListener(LicenseChangeEventListener listener);

    public List<LicenseProduct> getActiveProductTypes();

    public DpaFreePreUpgradeState getDpaFreePreUpgradeState();

    public boolean isLicensingServiceAvailable();

    /**
     * The maxCount argument bounds how many entries the caller asks for.
     */
    public List<OfflineLicenseDeactivationHistoryEntry> getOfflineLicenseDeactivationHistory(int maxCount);

    public boolean manageLicensesAndAllocation();

    public boolean isVirtualizationSupported();

    /**
     * Returns an Optional, so an unknown customer ID is an empty value rather than null.
     */
    Optional<String> getCustomerId();

    public boolean hasAnyTempEvaluationOrExpiringValidLicense();

}
