/*
 * Checks how DatabaseType reads its stored strings back, and how LicenseConsumerId keeps the
 * database type through its string id. Both toString() values and lowercase names must round-trip,
 * unknown input must give UNKNOWN, and unknown type codes must throw.
 */
package com.zaltadex.ignite.common.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zaltadex.ignite.license.LicenseConsumerId;

import org.junit.jupiter.api.Test;

class DatabaseTypeTest {

    @Test
    void storedTypeStringsReadBackAsTheirType() {
        // COND.DB_TYPE and repo.databaseType hold toString(); the wizard and CSV import pass names
        for (DatabaseType type : DatabaseType.values()) {
            // Round trip through the display string, and through the lowercase constant name.
            assertEquals(type, DatabaseType.fromString(type.toString()));
            assertEquals(type, DatabaseType.fromString(type.name().toLowerCase()));
        }
        // Surrounding spaces are ignored.
        assertEquals(DatabaseType.SQLSERVER, DatabaseType.fromString(" SQL Server "));
        // Text that names no type gives UNKNOWN instead of an exception, and so does null.
        assertEquals(DatabaseType.UNKNOWN, DatabaseType.fromString("ALL"));
        assertEquals(DatabaseType.UNKNOWN, DatabaseType.fromString(null));
        // Exactly one constant is left out of the valid types.
        assertEquals(DatabaseType.values().length - 1, DatabaseType.getValidTypes().size());
    }

    @Test
    void licenceConsumerIdsKeepTheirTypeCode() {
        // CONLIC_INSTANCE_ALLOCATION stores ids ending in the type code and reads them back
        LicenseConsumerId instance = LicenseConsumerId.createInstanceBasedConsumerId(DatabaseType.AZURESQLMI, 42);
        // Parsing an instance id gives back the same id and type.
        assertEquals(instance.getId(), LicenseConsumerId.fromString(instance.getId()).getId());
        assertEquals(DatabaseType.AZURESQLMI, LicenseConsumerId.fromString(instance.getId()).getDatabaseType());

        // Group-based ids keep the type as well.
        LicenseConsumerId group = LicenseConsumerId.createInstanceGroupBasedConsumerId(DatabaseType.DB2, "prod", "db2inst1");
        assertEquals(DatabaseType.DB2, LicenseConsumerId.fromString(group.getId()).getDatabaseType());

        // Unlike fromString, an unknown type code throws, and so does an id whose type part is
        // "?".
        assertThrows(IllegalArgumentException.class, () -> DatabaseType.fromTypeCode("?"));
        assertThrows(IllegalArgumentException.class, () -> LicenseConsumerId.fromString("42|?"));
    }
}
