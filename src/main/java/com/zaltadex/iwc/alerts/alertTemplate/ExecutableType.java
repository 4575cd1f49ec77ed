/*
 * Enum of executable kinds, each keyed by a lower-case string that getEnumByKey matches against
 * the executable type text of a template.
 */
package com.zaltadex.iwc.alerts.alertTemplate;

public enum ExecutableType {
    JAVA("java"), SQL("sql"), PROC("proc"), NONEXEC("nonexec");

    private final String key;

    ExecutableType(final String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * The match ignores case, so SQL, Sql and sql all give SQL; a null or unknown key throws
     * IllegalArgumentException instead of returning null.
     */
    public static ExecutableType getEnumByKey(final String key) {
        if (ExecutableType.JAVA.key.equalsIgnoreCase(key)) {
            return ExecutableType.JAVA;
        }
        if (ExecutableType.SQL.key.equalsIgnoreCase(key)) {
            return ExecutableType.SQL;
        }
        if (ExecutableType.PROC.key.equalsIgnoreCase(key)) {
            return ExecutableType.PROC;
        }
        if (ExecutableType.NONEXEC.key.equalsIgnoreCase(key)) {
            return ExecutableType.NONEXEC;
        }
        throw new IllegalArgumentException("The key '" + key + "' for the executable type is unknown.");
    }
}
