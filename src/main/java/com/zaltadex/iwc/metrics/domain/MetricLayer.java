/*
 * Lists the infrastructure layers a metric can belong to, each paired with a readable label
 * returned by getDescription.
 */
package com.zaltadex.iwc.metrics.domain;

public enum MetricLayer {
    
    DATABASE("Database"),
    VIRTUAL_MACHINE_OS("Virtual Machine/OS"),
    HOST("Host"),
    STORAGE("Storage");

    private final String description;

    MetricLayer(String description) {
        this.description = description;
    }
    
    public String getDescription() {
        return this.description;
    }

}
