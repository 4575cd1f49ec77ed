/*
 * Pairs one license product with an optional LicenseInfo and a count of units consumed. When no
 * LicenseInfo was supplied, the getters fall back to an empty list, false or zero, so callers can
 * read any product without null checks.
 */
package com.zaltadex.ignite.license.management;

import com.zaltadex.ignite.license.LicenseDpa;
import com.zaltadex.ignite.license.LicenseInfo;
import com.zaltadex.ignite.license.LicenseProduct;

import java.util.Collection;
import java.util.Collections;

public class LicenseProperties {

    private LicenseProduct licenseProduct;

    private LicenseInfo licenseInfo;

    private int unitsConsumed;

    public LicenseProperties(LicenseProduct licenseProduct, LicenseInfo licenseInfo, int unitsConsumed) {
        // Only the product is required; licenseInfo may be null and unitsConsumed is stored as
        // given.
        if (licenseProduct == null) {
            throw new IllegalArgumentException("LicenseProduct argument cannot be null");
        }

        this.licenseProduct = licenseProduct;
        this.licenseInfo = licenseInfo;
        this.unitsConsumed = unitsConsumed;
    }

    public Collection<LicenseDpa> getLicenses() {
        return (this.licenseInfo == null) ? Collections.emptyList() : this.licenseInfo.getLicenseDpas();
    }

    public boolean getLicenseExists() {
        // True only when info exists and lists at least one LicenseDpa.
        return (this.licenseInfo == null) ? false : !this.licenseInfo.getLicenseDpas().isEmpty();
    }

    public LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    public int getUnitsConsumed() {
        return unitsConsumed;
    }

    public LicenseProduct getLicenseProduct() {
        return licenseProduct;
    }

    public int getEffectiveUnits() {
        return licenseInfo == null ? 0 : licenseInfo.getEffectiveLicensedUnits();
    }

    public int getLicensedUnits() {
        return licenseInfo == null ? 0 : licenseInfo.getLicensedUnits();
    }

    /**
     * Returns the same fixed text for every product.
     */
    public String getDescription() {
        return "Instances licensed";
    }
}
