/*
 * Licensing outcomes: UNKNOWN, NOT_LICENSED, and ten licensed states that pair a database key
 * category with DB-only or DB-plus-VM coverage. Every method derives its answer from the constant
 * alone, so a new state has to be added to each comparison chain and to the switch to be counted.
 */
package com.zaltadex.ignite.license;

public enum LicenseState {
    UNKNOWN,
    NOT_LICENSED,
    LICENSED_DB_CAT_ONE_ONLY,
    LICENSED_DB_DBSH_ONLY,
    LICENSED_DB_DBSHDS_ONLY,
    LICENSED_DB_CAT_TWO_ONLY,
    LICENSED_DB_AZURE_ONLY,
    LICENSED_DB_CAT_ONE_VM,
    LICENSED_DB_CAT_TWO_VM,
    LICENSED_DB_DBSH_VM,
    LICENSED_DB_DBSHDS_VM,
    LICENSED_DB_AZURE_VM;

    /**
     * True for all ten LICENSED_* states; only UNKNOWN and NOT_LICENSED give false.
     */
    public boolean isLicensedForPerformance() {
        return this == LICENSED_DB_CAT_ONE_ONLY
                || this == LICENSED_DB_CAT_TWO_ONLY
                || this == LICENSED_DB_DBSH_ONLY
                || this == LICENSED_DB_AZURE_ONLY
                || this == LICENSED_DB_CAT_ONE_VM
                || this == LICENSED_DB_CAT_TWO_VM
                || this == LICENSED_DB_DBSH_VM
                || this == LICENSED_DB_AZURE_VM
                || this == LICENSED_DB_DBSHDS_VM
                || this == LICENSED_DB_DBSHDS_ONLY;
    }

    /**
     * Only the five _VM states; for example LICENSED_DB_AZURE_ONLY is licensed for performance but
     * not for virtualization.
     */
    public boolean isLicensedForVirtualization() {
        return this == LICENSED_DB_CAT_ONE_VM
                || this == LICENSED_DB_CAT_TWO_VM
                || this == LICENSED_DB_DBSH_VM
                || this == LICENSED_DB_DBSHDS_VM
                || this == LICENSED_DB_AZURE_VM;
    }

    /**
     * Each _ONLY state and its _VM twin map to the same category; UNKNOWN and NOT_LICENSED reach
     * the default and return null, so callers must handle null.
     */
    public LicenseKeyCategory getLicenseKeyCategory() {

        switch (this) {

            case LICENSED_DB_CAT_ONE_ONLY:
                return LicenseKeyCategory.ONE;
            case LICENSED_DB_CAT_TWO_ONLY:
                return LicenseKeyCategory.TWO;
            case LICENSED_DB_DBSH_ONLY:
                return LicenseKeyCategory.DBSH;
            case LICENSED_DB_AZURE_ONLY:
                return LicenseKeyCategory.AZURE;
            case LICENSED_DB_CAT_ONE_VM:
                return LicenseKeyCategory.ONE;
            case LICENSED_DB_CAT_TWO_VM:
                return LicenseKeyCategory.TWO;
            case LICENSED_DB_DBSH_VM:
                return LicenseKeyCategory.DBSH;
            case LICENSED_DB_DBSHDS_VM:
                return LicenseKeyCategory.DBSHDS;
            case LICENSED_DB_DBSHDS_ONLY:
                return LicenseKeyCategory.DBSHDS;
            case LICENSED_DB_AZURE_VM:
                return LicenseKeyCategory.AZURE;
            default:
                return null;
        }
    }

}
