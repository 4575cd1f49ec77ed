/*
 * Holds a consumer id with its license state before and after a change, and derives each side's
 * key category from its state. Values are set once in the constructor and have no setters.
 */
package com.zaltadex.ignite.license.mapping;

import com.zaltadex.ignite.license.LicenseConsumerId;
import com.zaltadex.ignite.license.LicenseKeyCategory;
import com.zaltadex.ignite.license.LicenseState;

public class LicenseStateChangeData {

    private LicenseConsumerId licenseConsumerId;

    private LicenseState oldLicenseState;

    private LicenseState newLicenseState;

    public LicenseStateChangeData(LicenseConsumerId licenseConsumerId, LicenseState oldLicenseState,
            LicenseState newLicenseState) {
        this.licenseConsumerId = licenseConsumerId;
        this.oldLicenseState = oldLicenseState;
        this.newLicenseState = newLicenseState;
    }

    public LicenseConsumerId getLicenseConsumerId() {
        return licenseConsumerId;
    }

    public LicenseState getOldLicenseState() {
        return oldLicenseState;
    }

    /**
     * Throws NullPointerException if the old state was passed as null; the same holds for the new
     * state below.
     */
    public LicenseKeyCategory getOldLicenseKeyCategory() {
        return oldLicenseState.getLicenseKeyCategory();
    }

    public LicenseState getNewLicenseState() {
        return newLicenseState;
    }

    public LicenseKeyCategory getNewLicenseKeyCategory() {
        return newLicenseState.getLicenseKeyCategory();
    }

}
