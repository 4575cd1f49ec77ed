/*
 * Summarises one product's license properties for display. The constructor derives the expired,
 * evaluation and existence flags from the licenses once, and the getters pass counts and names
 * through to the properties.
 */
package com.zaltadex.iwc.web.controller.license;

import com.zaltadex.ignite.license.LicenseDpa;
import com.zaltadex.ignite.license.LicenseProduct;
import com.zaltadex.ignite.license.management.LicenseProperties;

public class LicenseCount{
    /**
     * Starts true and is cleared by any unexpired license, so it stays true only when every
     * license is expired, or when licenses are reported to exist but the list is empty.
     */
    private boolean isExpired = true;
    private boolean isEvaluation = false;
    private boolean licensesExist = true;

    private LicenseProperties licenseProperties;

    public LicenseCount(LicenseProperties inLicenseProperties)
    {
        licenseProperties = inLicenseProperties;
        if (inLicenseProperties.getLicenseExists())
        {
            for (LicenseDpa dpa: inLicenseProperties.getLicenses())
            {
                // A single evaluation license marks the whole product as evaluation.
                if (dpa.isEvaluation())
                {
                    isEvaluation = true;
                }
                if (!dpa.isLicenseExpired())
                {
                    isExpired = false;
                }
            }
        }
        else
        {
            // With no licenses at all, the product counts as neither expired nor existing.
            isExpired = false;
            licensesExist = false;
        }
    }

    public LicenseProduct getLicenseProduct()
    {
        return licenseProperties.getLicenseProduct();
    }

    public String getLicenseProductName()
    {
        return licenseProperties.getLicenseProduct().getDisplayName();
    }

    public String getDescription() {
        return licenseProperties.getDescription();
    }

    public int getUsedCounts() {
        return licenseProperties.getUnitsConsumed();
    }

    public int getAvailableCounts() {
        return licenseProperties.getEffectiveUnits();
    }

    public boolean isEvaluation() {
        return isEvaluation;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public boolean getLicensesExist() {
        return licensesExist;
    }

}
