/*
 * Lists the kinds of single-file IO detail chart, each with a numeric id that fromId maps back to
 * the constant. Every kind reports IO performance values. The two flags mark which kinds need
 * typical-hour baselines (only TYPICAL_HOUR) and which need top-file calculations (TYPICAL_HOUR
 * and the three file-comparison kinds).
 */
package com.zaltadex.iwc.iostats.charts;

import com.zaltadex.iwc.data.DataValueType;

public enum IOFileDetailChartType {

    LATENCY_SCORE(1),
    TYPICAL_HOUR(2),
    FILE_COMPARISON_AGGREGATE(3),
    FILE_COMPARISON_DRIVE(4),
    FILE_COMPARISON_INSTANCE(5),
    THROUGHPUT_ANALYSIS(6);

    private final int id;

    private IOFileDetailChartType(int id) {
        this.id = id;
    }

    public DataValueType getDataValueType() {
        return DataValueType.IO_PERFORMANCE;
    }

    public int getId() {
        return id;
    }

    public boolean getRequiresTypicalHourCalculations() {
        return this == TYPICAL_HOUR;
    }

    public boolean getRequiresTopFileCalculation() {
        return this == TYPICAL_HOUR
                || this == FILE_COMPARISON_AGGREGATE
                || this == FILE_COMPARISON_DRIVE
                || this == FILE_COMPARISON_INSTANCE;
    }

    /**
     * Scans all values in turn. An unknown id such as 0 or 7 throws IllegalArgumentException
     * rather than returning null.
     */
    public static IOFileDetailChartType fromId(final int id) {
        for (IOFileDetailChartType type : values()) {
            if (type.id == id) return type;
        }
        throw new IllegalArgumentException("Invalid IOFileDetailChartType ID [" + id + "]");
    }

}
