/*
 * Static lookups: from a database type to its license unit, and from a key category plus a
 * virtualization flag to a license state. Unlisted values throw IllegalArgumentException.
 */
package com.zaltadex.ignite.license.mapping;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.license.LicenseKeyCategory;
import com.zaltadex.ignite.license.LicenseState;
import com.zaltadex.ignite.license.LicenseUnit;

public class LicenseMappingUtils {

    private LicenseMappingUtils() {
        // Do not allow instances of utility class to be created
    }

    /**
     * DB2 is counted by instance group and the other listed types by instance. A null type makes
     * the enum switch throw NullPointerException before the default case is reached.
     */
    public static LicenseUnit getLicenseUnitForDatabaseType(DatabaseType dbType) {
        LicenseUnit unit = null;
        switch (dbType) {
        case DB2:
            unit = LicenseUnit.INSTANCE_GROUP;
            break;
        case ORACLE:
        case SQLSERVER:
        case AZURESQLDB:
        case AZURESQLMI:
        case SYBASE:
        case MYSQL:
        case MARIADB:
        case POSTGRESQL:
            unit = LicenseUnit.INSTANCES;
            break;
        default:
            throw new IllegalArgumentException("Invalid DatabaseType [" + dbType + "]");
        }
        return unit;
    }

    /**
     * Each category maps to a pair of states chosen by hasVirtualization. For example, TWO with
     * true gives LICENSED_DB_CAT_TWO_VM and with false gives LICENSED_DB_CAT_TWO_ONLY.
     */
    public static LicenseState getLicenseStateForLicenseKeyCategory(LicenseKeyCategory category, boolean hasVirtualization) {
        LicenseState state = null;
        switch (category) {
        case ONE:
            state = (hasVirtualization) ? LicenseState.LICENSED_DB_CAT_ONE_VM : LicenseState.LICENSED_DB_CAT_ONE_ONLY;
            break;
        case TWO:
            state = (hasVirtualization) ? LicenseState.LICENSED_DB_CAT_TWO_VM : LicenseState.LICENSED_DB_CAT_TWO_ONLY;
            break;
        case DBSH:
            state = (hasVirtualization) ? LicenseState.LICENSED_DB_DBSH_VM : LicenseState.LICENSED_DB_DBSH_ONLY;
            break;
        case DBSHDS:
            state = (hasVirtualization) ? LicenseState.LICENSED_DB_DBSHDS_VM : LicenseState.LICENSED_DB_DBSHDS_ONLY;
            break;
        case AZURE:
            state = (hasVirtualization) ? LicenseState.LICENSED_DB_AZURE_VM : LicenseState.LICENSED_DB_AZURE_ONLY;
            break;
        default:
            throw new IllegalArgumentException("Invalid License Key Category [" + category + "]");
        }
        return state;
    }

}
