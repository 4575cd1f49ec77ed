/*
 * Severity levels for chart thresholds, each carrying a fixed numeric type code.
 */
package com.zaltadex.iwc.rest.common.domain.charts;

public enum ChartThresholdLevel {
    CRITICAL(2),
    WARNING(1);

    private final int type;

    ChartThresholdLevel(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
