/*
 * Picks the secondary dimensions shown when the caller names none, based on the monitored
 * database's type. For Oracle the choice also depends on the major version and the E-Business
 * flag, and for DB2 on the single-database flag. The list order is the order in which dimensions
 * are added. Types without a case raise IllegalArgumentException, which the controller lets
 * propagate.
 */
package com.zaltadex.iwc.rest.internal.dimensions;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.ArrayList;
import java.util.List;

import static com.zaltadex.iwc.data.NormalizedDataDimension.ACTION;
import static com.zaltadex.iwc.data.NormalizedDataDimension.DATABASE;
import static com.zaltadex.iwc.data.NormalizedDataDimension.DB_USER;
import static com.zaltadex.iwc.data.NormalizedDataDimension.FILE;
import static com.zaltadex.iwc.data.NormalizedDataDimension.MACHINE;
import static com.zaltadex.iwc.data.NormalizedDataDimension.MODULE;
import static com.zaltadex.iwc.data.NormalizedDataDimension.OBJECT;
import static com.zaltadex.iwc.data.NormalizedDataDimension.OS_USER;
import static com.zaltadex.iwc.data.NormalizedDataDimension.PARTITION;
import static com.zaltadex.iwc.data.NormalizedDataDimension.PROCEDURE;
import static com.zaltadex.iwc.data.NormalizedDataDimension.PROGRAM;

public final class DimensionsUtils {
    private DimensionsUtils() {
    }

    /**
     * Each call returns a new list, so callers may modify it without affecting later calls.
     */
    public static List<NormalizedDataDimension> getDefaultSecondaryDimensions(MonitoredDatabase database) {
        DatabaseType databaseType = database.getDatabaseType();
        List<NormalizedDataDimension> defaultDimensions = new ArrayList<>();
        switch (databaseType) {
            case ORACLE:
                // The version is read only for Oracle and may be null. In that case OBJECT is left
                // out.
                DatabaseVersion databaseVersion = database.getDatabaseVersion();
                defaultDimensions.add(DB_USER);
                defaultDimensions.add(FILE);

                defaultDimensions.add(MACHINE);
                defaultDimensions.add(OS_USER);
                // Example: major version 8 skips OBJECT, while version 9 or later places it
                // between OS_USER and PROGRAM.
                if (databaseVersion != null && databaseVersion.getMajorVersionNumber() >= 9) {
                    defaultDimensions.add(OBJECT);
                }
                defaultDimensions.add(PROGRAM);
                // With E-Business enabled, MODULE and ACTION are appended after PROGRAM as the
                // last two entries.
                if (database.isOracleEBusinessEnabled()) {
                    defaultDimensions.add(MODULE);
                    defaultDimensions.add(ACTION);
                }
                break;
            // SQLSERVER and AZURESQLMI fall through to the same list. AZURESQLDB below is the same
            // list without DATABASE.
            case SQLSERVER:
            case AZURESQLMI:
                defaultDimensions.add(DATABASE);
                defaultDimensions.add(DB_USER);
                defaultDimensions.add(FILE);
                defaultDimensions.add(MACHINE);
                defaultDimensions.add(PROGRAM);
                break;
            case AZURESQLDB:
                defaultDimensions.add(DB_USER);
                defaultDimensions.add(FILE);
                defaultDimensions.add(MACHINE);
                defaultDimensions.add(PROGRAM);
                break;
            case DB2:
                // When only a single DB2 database is monitored, DATABASE is omitted and the list
                // starts with DB_USER.
                if (!database.isDb2MonitorSingleDatabase()) {
                    defaultDimensions.add(DATABASE);
                }
                defaultDimensions.add(DB_USER);
                defaultDimensions.add(PARTITION);
                defaultDimensions.add(PROGRAM);
                break;
            case SYBASE:
                defaultDimensions.add(DATABASE);
                defaultDimensions.add(DB_USER);
                defaultDimensions.add(MACHINE);
                defaultDimensions.add(PROCEDURE);
                defaultDimensions.add(PROGRAM);
                break;
            case MYSQL:
            case MARIADB:
                defaultDimensions.add(DATABASE);
                defaultDimensions.add(DB_USER);
                defaultDimensions.add(FILE);
                defaultDimensions.add(MACHINE);
                defaultDimensions.add(OBJECT);
                defaultDimensions.add(PROGRAM);
                break;
            case POSTGRESQL:
                defaultDimensions.add(DATABASE);
                defaultDimensions.add(DB_USER);
                defaultDimensions.add(MACHINE);
                defaultDimensions.add(PROGRAM);
                break;
            // Any type added to DatabaseType without a case here makes the default
            // secondary-dimensions request fail until a case is added.
            default:
                throw new IllegalArgumentException("Database type " + databaseType.getDisplayName() + " doesn't have default secondary dimensions defined.");
        }

        return defaultDimensions;
    }
}
