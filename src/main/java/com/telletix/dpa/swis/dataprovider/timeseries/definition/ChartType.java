package com.telletix.dpa.swis.dataprovider.timeseries.definition;

/**
 * How a client should chart a time series.
 */
public enum ChartType {
    GAUGE("Gauge"),
    UNDEFINED("Undefined");

    /**
     * This name is what clients see, e.g. "Gauge" where name() gives "GAUGE".
     */
    private final String name;

    ChartType(String name) {
        this.name = name;
    }

    /**
     * The name reported to information-service clients.
     */
    public String getName() {
        return name;
    }
}
