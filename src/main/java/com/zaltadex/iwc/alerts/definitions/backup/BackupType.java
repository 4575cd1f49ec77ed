package com.zaltadex.iwc.alerts.definitions.backup;

import java.util.Arrays;
import java.util.Optional;

/**
 * Represents SQL Server backup types, as stored in msdb.dbo.backupset.
 */
public enum BackupType {
    FULL('D', "Full"),
    DIFF('I', "Differential"),
    LOG('L', "Log"),
    FILE('F', "File or filegroup"),
    DIFF_FILE('G', "Differential file"),
    PARTIAL('P', "Partial"),
    DIFF_PARTIAL('Q', "Differential partial"),
    UNKNOWN('U', "Unknown");

    private final char code;
    private final String description;

    BackupType(char code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Gets a backup type enum corresponding to a given SQL char
     *
     * @param sqlCode the SQL char code
     * @return the type or an empty optional if the code is not recognized
     */
    public static Optional<BackupType> fromCode(char sqlCode) {
        // Codes are compared exactly, so a lowercase 'd' is not recognized.
        return Arrays.stream(BackupType.values())
                .filter(type -> type.code == sqlCode)
                .findFirst();
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // The one-letter code is what gets bound as a SQL parameter, so this must stay the SQL
        // Server code, not the description.
        return String.valueOf(this.code);
    }
}
