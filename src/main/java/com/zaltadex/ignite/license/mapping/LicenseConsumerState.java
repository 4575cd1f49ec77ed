/*
 * Records, for one consumer, the database product it needs and the database and VM products it
 * uses, and answers licensing questions from them. The needed product must not be null. A null
 * used product means that part is unlicensed. The product checks compare by reference, not with
 * equals.
 */
package com.zaltadex.ignite.license.mapping;

import com.zaltadex.ignite.license.LicenseCategory;
import com.zaltadex.ignite.license.LicenseProduct;

public class LicenseConsumerState {

    private LicenseProduct dbProductNeeded;

    private LicenseProduct dbProductUsed;

    private LicenseProduct vmProductUsed;

    public LicenseConsumerState(LicenseProduct licenseProductNeeded, LicenseProduct licenseProductUsed,
            LicenseProduct vmLicenseProductUsed) {
        if (licenseProductNeeded == null) {
            throw new IllegalArgumentException("dbProductNeeded should never be null.");
        }

        dbProductNeeded = licenseProductNeeded;
        dbProductUsed = licenseProductUsed;
        vmProductUsed = vmLicenseProductUsed;
    }

    /**
     * False when no database product is used; otherwise, whether the used product's key category
     * is a class above the needed one.
     */
    public boolean isOverLicensed() {
        if (dbProductUsed != null) {
            return dbProductUsed.getLicenseKeyCategory().isClassAbove(dbProductNeeded.getLicenseKeyCategory());
        }
        return false;
    }

    public LicenseProduct getDatabaseLicenseProductNeeded() {
        return dbProductNeeded;
    }

    public LicenseProduct getDatabaseLicenseProductUsed() {
        return dbProductUsed;
    }

    public LicenseProduct getVmLicenseProductUsed() {
        return vmProductUsed;
    }

    /**
     * Passing null returns true when no database product is used.
     */
    public boolean isLicensedForDatabaseBy(LicenseProduct product) {
        return product == dbProductUsed;
    }

    /**
     * True if the product matches either used slot, so null matches whenever either slot is empty.
     */
    public boolean isLicensedBy(LicenseProduct product) {
        return (product == dbProductUsed) || (product == vmProductUsed);
    }

    public boolean isLicensedForVmBy(LicenseProduct product) {
        return product == vmProductUsed;
    }

    public boolean isLicensedForDatabase() {
        return (dbProductUsed != null);
    }

    /**
     * Using DBSH as the database product also counts as VM licensing, even when no VM product is
     * set.
     */
    public boolean isLicensedForVm() {
        return (vmProductUsed != null) ||
               (dbProductUsed == LicenseProduct.DBSH);
    }

    /**
     * Any category other than DPA_DB, including null, is answered by the VM check.
     */
    public boolean isLicensedForCategory(LicenseCategory category) {
        if (category == LicenseCategory.DPA_DB) {
            return isLicensedForDatabase();
        }
        return isLicensedForVm();
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(getClass().getSimpleName()).append(" [")
            .append("licenseProductNeeded=").append(dbProductNeeded)
            .append(", licenseProductUsed=").append(dbProductUsed)
            .append(", vmProductUsed=").append(vmProductUsed)
            .append(", isLicensedForDatabase=").append(isLicensedForDatabase())
            .append(", isLicensedForVm=").append(isLicensedForVm())
            .append(", isOverLicensed=").append(isOverLicensed())
            .append("]");

        return buf.toString();
    }

}
