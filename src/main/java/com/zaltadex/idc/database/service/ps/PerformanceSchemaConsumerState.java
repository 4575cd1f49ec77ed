package com.zaltadex.idc.database.service.ps;

public enum PerformanceSchemaConsumerState {

    /**
     * The Performance Schema consumer is enabled.
     */
    ENABLED,

    /**
     * The Performance Schema consumer is disabled.
     */
    DISABLED,

    /**
     * The Performance Schema consumer state is undetermined.
     */
    UNDETERMINED;

    /**
     * Matching ignores case; null or any value other than YES or NO gives UNDETERMINED rather than
     * an exception.
     */
    public static PerformanceSchemaConsumerState fromValue(String value) {
        if ("YES".equalsIgnoreCase(value)) {
            return ENABLED;
        } else if ("NO".equalsIgnoreCase(value)) {
            return DISABLED;
        } else {
            return UNDETERMINED;
        }
    }
}
