package com.zaltadex.ignite.license.util;

import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.license.LicenseUnit;

public class LicenseUtils {

    /**
     * We want strings to have proper English grammar (2 databases, 1 database, 2 CPUs, 1 CPU).
     */
    public static String getDisplayForAmount(final LicenseUnit licenseUnit, final int amount) {
        String unitName = licenseUnit.getDisplay();
        // Only drops a trailing "s" for exactly one. Zero and negative amounts keep the plural,
        // e.g. "0 databases".
        if ((amount == 1) && (unitName.endsWith("s"))) {
            return unitName.substring(0, unitName.length() - 1);
        }
        return unitName;
    }

    /**
     * This method returns true if Ignite is upgrading from a previous version,
     * i.e. the repository requires a migration and has no license yet.
     */
    public static boolean isUpgrading() {
        // A repository migration without a License table means we are upgrading from a version
        // without the licensing plugin
        IDCState currState = IDCStateProviderService.getState();
        // Only this one state counts as upgrading. Any other state, including a null state,
        // returns false.
        if(IDCState.REPO_MIGRATION_REQUIRED_NO_LICENSE == currState) {
            return true;
        }

        // cannot determine if upgrading from older version
        return false;
    }
}
