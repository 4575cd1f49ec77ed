/*
 * Implements LicenseStatus around a single LicenseState and answers only level and licensing
 * checks from it. Identity and detail getters return null, 0 or false. Site, trial, freeware and
 * expiry checks always return false or 0. The permanent-key and non-free-key checks simply repeat
 * the plain licensed check.
 */
package com.zaltadex.ignite.license.mapping;

import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.license.LicenseLevel;
import com.zaltadex.ignite.license.LicenseState;
import com.zaltadex.ignite.license.LicenseStatus;

final class LicenseStatusImpl implements LicenseStatus {

    /**
     * The UNKNOWN default is always replaced, since the constructor rejects null and assigns the
     * given state.
     */
    private LicenseState state = LicenseState.UNKNOWN;

    LicenseStatusImpl(LicenseState state) {
        if (state == null) {
            throw new IllegalArgumentException("LicenseState argument cannot be null");
        }
        this.state = state;
    }

    @Override
    public LicenseState getLicenseState() {
        return state;
    }

    // --- Pretend to Implement LicenseStatus interface --- //

    @Override
    public String getDatabaseId() {
        return null;
    }

    @Override
    public String getDatabaseName() {
        return null;
    }

    @Override
    public DatabaseType getDatabaseType() {
        return null;
    }

    @Override
    public String getServerName() {
        return null;
    }

    @Override
    public int getServerCPUCount() {
        return 0;
    }

    @Override
    public String getInstanceName() {
        return null;
    }

    @Override
    public String getVirtualName() {
        return null;
    }

    @Override
    public boolean isClustered() {
        return false;
    }

    @Override
    public String getInstanceInformation() {
        return null;
    }

    /**
     * PERFORMANCE is checked against performance licensing. Any other product, null included, uses
     * virtualization licensing. A FULL level is returned only when the state licenses it;
     * otherwise the level is NONE.
     */
    @Override
    public LicenseLevel getLevel(IgniteProduct product) {
        if (product == IgniteProduct.PERFORMANCE) {
            if (state.isLicensedForPerformance()) {
                return LicenseLevel.FULL;
            }
        } else {
            if (state.isLicensedForVirtualization()) {
                return LicenseLevel.FULL;
            }
        }
        return LicenseLevel.NONE;
    }

    @Override
    public LicenseLevel getPerformanceLevel() {
        return getLevel(IgniteProduct.PERFORMANCE);
    }

    @Override
    public LicenseLevel getVirtualizationLevel() {
        return getLevel(IgniteProduct.VIRTUALIZATION);
    }

    @Override
    public String getStatusDescription(IgniteProduct product) {
        return null;
    }

    @Override
    public String getLicenseMessageForErrorPage(IgniteProduct product) {
        return null;
    }

    @Override
    public boolean isLicensedFromSiteKey(IgniteProduct product) {
        return false;
    }

    @Override
    public boolean isLicensedFromTrialKey(IgniteProduct product) {
        return false;
    }

    /**
     * Any licensed product is reported as licensed from a permanent key.
     */
    @Override
    public boolean isLicensedFromPermanentKey(IgniteProduct product) {
        return isLicensed(product);
    }

    @Override
    public boolean isLicensedForPerformanceFromNonFreeKey() {
        return isLicensedForPerformance();
    }

    @Override
    public boolean isLicensedForVirtualizationFromNonFreeKey() {
        return isLicensedForVirtualization();
    }

    @Override
    public boolean isLicensedFromFreewareKey(IgniteProduct product) {
        return false;
    }

    @Override
    public boolean isLicensedForPerformanceFromFreewareKey() {
        return false;
    }

    @Override
    public boolean isLicensedForVirtualizationFromFreewareKey() {
        return false;
    }

    /**
     * Same product split as getLevel: anything that is not PERFORMANCE is treated as
     * virtualization.
     */
    @Override
    public boolean isLicensed(IgniteProduct product) {
        if (product == IgniteProduct.PERFORMANCE) {
            return state.isLicensedForPerformance();
        }
        return state.isLicensedForVirtualization();
    }

    @Override
    public boolean isLicensedForPerformance() {
        return state.isLicensedForPerformance();
    }

    @Override
    public boolean isLicensedForVirtualization() {
        return state.isLicensedForVirtualization();
    }

    /**
     * Follows performance licensing only.
     */
    @Override
    public boolean isLicensedForOracleEBusiness() {
        return isLicensedForPerformance();
    }

    /**
     * Returns false even when the state licenses performance or virtualization.
     */
    @Override
    public boolean isLicensedForAnyProduct() {
        return false;
    }

    @Override
    public boolean isUnlicensedDueToExpiredFreeKey() {
        return false;
    }

    @Override
    public int getLicensedCPUCount(IgniteProduct product) {
        return 0;
    }

    @Override
    public long getSoftwareExpiration() {
        return 0;
    }

    @Override
    public long getDaysUntilSoftwareExpiration() {
        return 0;
    }

}
