/*
 * Lists the ways of ranking top files, each with a numeric id and the IODataType it ranks by.
 * fromId scans all values and throws IllegalArgumentException for an id none of them has, such as
 * 3.
 */
package com.zaltadex.iwc.iostats.domain;

public enum TopFileCalculation {

    BUSIEST(1, IODataType.THROUGHPUT),
    SCORE(2, IODataType.SCORE);

    private final int id;
    private final IODataType dataTypeUsed;

    TopFileCalculation(int id, IODataType dataTypeUsed) {
        this.id = id;
        this.dataTypeUsed = dataTypeUsed;
    }

    public int getId() {
        return this.id;
    }

    public IODataType getDataTypeUsed() {
        return this.dataTypeUsed;
    }

    public static TopFileCalculation fromId(int id) {
        for (TopFileCalculation topFileCalculation : TopFileCalculation.values()) {
            if (topFileCalculation.id == id) {
                return topFileCalculation;
            }
        }

        throw new IllegalArgumentException("Invalid TopFileCalculation ID [" + id + "]");
    }
}
