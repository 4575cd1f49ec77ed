package com.zaltadex.iwc.alerts.definitions.backup;

import java.util.Arrays;
import java.util.Optional;

/**
 * Represents time units that we support in backup alerts.
 */
public enum BackupTimeUnit {
    SECONDS("second"),
    MINUTES("minute"),
    HOURS("hour"),
    DAYS("day");

    private final String unit;

    BackupTimeUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Gets a time unit by name in a case-insensitive manner.
     *
     * @param unit the unit name
     * @return the time unit
     */
    public static Optional<BackupTimeUnit> fromString(String unit) {
        // The match ignores case against the singular name, so "Hour" matches HOURS but "hours"
        // matches nothing and gives an empty result.
        return Arrays.stream(BackupTimeUnit.values())
                .filter(backupTimeUnit -> backupTimeUnit.unit.equalsIgnoreCase(unit))
                .findFirst();
    }

    @Override
    public String toString() {
        // This text goes straight into DateDiff as its datepart, so each value must be a valid SQL
        // Server datepart.
        return this.unit;
    }
}
