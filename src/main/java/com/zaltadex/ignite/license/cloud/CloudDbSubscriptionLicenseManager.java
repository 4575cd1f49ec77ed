/*
 * Serves a fixed license set for unlimited database subscription licensing, with no licensing
 * service behind it. Its state is the licenses map plus the enabledState flag, and both change
 * together: setEnabledState installs one UNLIMITED_DB license, and setDisabledState empties the
 * map. The lookup methods read that map. Activation, storing, returning, syncing, listeners,
 * contacts and URLs yield null, empty results or no action, and init only sets a flag that
 * isInitialized reports.
 */
package com.zaltadex.ignite.license.cloud;

import com.zaltadex.ignite.license.DeletedLicenseDpa;
import com.zaltadex.ignite.license.LicenseChangeEventListener;
import com.zaltadex.ignite.license.LicenseDpa;
import com.zaltadex.ignite.license.LicenseInfo;
import com.zaltadex.ignite.license.LicenseKeyCategory;
import com.zaltadex.ignite.license.LicenseManagerDpa;
import com.zaltadex.ignite.license.LicenseProduct;
import com.zaltadex.ignite.license.LicenseType;
import com.zaltadex.ignite.license.LicenseUnit;
import com.zaltadex.ignite.license.exceptions.LicenseBindException;
import com.zaltadex.ignite.license.exceptions.LicenseException;
import com.zaltadex.iwc.utils.IWC;
import com.telletix.licensing.gen3.api.CustomerContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Class to manage the licensing for RDBMS monitoring.
 */
public class CloudDbSubscriptionLicenseManager implements LicenseManagerDpa {
    /**
     * True only between setEnabledState and the next setDisabledState, matching whether the map
     * holds a license.
     */
    private boolean enabledState = false;
    /**
     * No other method checks this flag, so lookups work before init is called.
     */
    private boolean initialized = false;

    /**
     * EnumMap iterates in enum declaration order; with the code shown it holds at most the
     * UNLIMITED_DB entry.
     */
    private final Map<LicenseProduct, LicenseInfo> licenses = new EnumMap<>(LicenseProduct.class);

    @Override
    public void init() {
        initialized = true;
    }

    /**
     * One LicenseInfo holding one LicenseDpa; only the display name, IWC.getVersion() and the
     * current time are taken at call time, and the other arguments are constants.
     */
    private void buildLicenseInfo(LicenseProduct product, String uuid) {
        LicenseInfo licenseInfo = new LicenseInfo(product);
        // 253402300799999L is the last millisecond of the year 9999 (UTC)
        licenseInfo.addLicenseDpa(LicenseDpa.create(
                9999,
                LicenseUnit.INSTANCES,
                product,
                LicenseType.COMMERCIAL,
                Integer.MAX_VALUE,
                253402300799999L,
                Integer.MAX_VALUE,
                253402300799999L,
                uuid,
                product.getDisplayName(),
                IWC.getVersion(),
                "url-to-renew",
                "url-to-upgrade",
                System.currentTimeMillis(),
                false,
                false,
                false,
                false
        ));
        // put replaces any earlier entry, so calling setEnabledState twice still leaves a single
        // UNLIMITED_DB license.
        licenses.put(product, licenseInfo);
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void validateLicenseState(String licenseState) throws LicenseException, LicenseBindException {

    }

    @Override
    public LicenseInfo getLicenseInfo(LicenseProduct licenseProduct) throws LicenseException {
        // Null for any product not in the map, for example VMWARE at all times, or UNLIMITED_DB
        // after setDisabledState.
        return licenses.get(licenseProduct);
    }

    @Override
    public Map<LicenseProduct, LicenseInfo> getAllLicenseInfo() throws LicenseException {
        // Returns the field itself, so callers see later enable and disable changes, and any
        // change they make alters this manager's state.
        return licenses;
    }

    @Override
    public CustomerContact getCustomerContact() {
        return null;
    }

    @Override
    public void setCustomerContact(CustomerContact customerContact) throws LicenseException {

    }

    @Override
    public Map<LicenseProduct, Exception> installDefaultLicensesIfNeeded() {
        // Empty map: no defaults are installed and so no failures are reported.
        return Collections.emptyMap();
    }

    @Override
    public LicenseDpa storeLicenseFromBytes(LicenseProduct licenseProduct, byte[] data) throws LicenseException {
        return null;
    }

    @Override
    public LicenseDpa storeLicenseFromBytes(byte[] data) throws LicenseException {
        return null;
    }

    @Override
    public LicenseDpa activateLicense(LicenseProduct productType, String licenseId, int cores, CustomerContact customerContact) throws LicenseException {
        return null;
    }

    @Override
    public DeletedLicenseDpa returnLicense(String licenseId, boolean con) throws LicenseException {
        return null;
    }

    @Override
    public List<LicenseDpa> syncLicenses() throws LicenseException {
        return Collections.emptyList();
    }

    @Override
    public void addLicenseEventListener(LicenseChangeEventListener licenseChangeEventListener) {

    }

    @Override
    public void removeLicenseEventListener(LicenseChangeEventListener licenseChangeEventListener) {

    }

    @Override
    public String getExtendedMachineUniqueId(LicenseProduct licenseProduct) throws LicenseException {
        return null;
    }

    @Override
    public String getURLToCustomerPortal() {
        return null;
    }

    @Override
    public String getURLToBuyLicense() {
        return null;
    }

    @Override
    public boolean isUnlimitedDbLicensing() {
        // True whether or not the license is currently enabled.
        return true;
    }

    @Override
    public List<LicenseProduct> getActiveProductTypes() {
        // A new list on each call: empty when disabled, [UNLIMITED_DB] when enabled.
        return new ArrayList<>(licenses.keySet());
    }

    @Override
    public boolean isLicensingServiceAvailable() {
        return false;
    }

    @Override
    public LicenseProduct getDatabaseLicenseProduct(LicenseKeyCategory category) {
        // Only ONE is accepted; TWO, AZURE or null throw IllegalArgumentException, with null shown
        // as "[null]" in the message.
        if (category == LicenseKeyCategory.ONE)
            return LicenseProduct.UNLIMITED_DB;

        throw new IllegalArgumentException("Invalid LicenseKeyCategory [" + category + "]");
    }

    @Override
    public LicenseProduct getVmLicenseProduct() {
        // Null here makes isVirtualizationSupported false.
        return null;
    }

    @Override
    public void checkLicenseExpirations() {

    }

    public void setEnabledState() {
        buildLicenseInfo(LicenseProduct.UNLIMITED_DB, "4444-4444-4444-4444-4444-4444-4444-4444");
        enabledState = true;
    }

    public void setDisabledState() {
        // After clearing, getLicenseInfo returns null and getActiveProductTypes is empty.
        licenses.clear();
        enabledState = false;
    }

    public boolean isEnabledState() {
        return enabledState;
    }

    @Override
    public boolean manageLicensesAndAllocation() {
        return false;
    }

    @Override
    public boolean isVirtualizationSupported() {
        // Derived from getVmLicenseProduct rather than stored, so it is false while that method
        // returns null.
        return getVmLicenseProduct() != null;
    }

    @Override
    public Optional<String> getCustomerId() {
        return Optional.empty();
    }
}
