/*
 * Holds a performance counter name, fixed at construction, and a mutable flag, false by default,
 * that says whether to collect device-level data.
 */
package com.zaltadex.idc.vsphere.metrics.domain;

public class VSpherePerformanceCounterProperties {
    private String performanceCounter;
    private boolean collectDeviceLevelData;

    public VSpherePerformanceCounterProperties(String metric) {
        this.performanceCounter = metric;
    }

    public String getPerformanceCounter() {
        return performanceCounter;
    }

    public boolean getCollectDeviceLevelData() {
        return collectDeviceLevelData;
    }

    public void setCollectDeviceLevelData(boolean collectDeviceLevelData) {
        this.collectDeviceLevelData = collectDeviceLevelData;
    }

    /**
     * Hashes on the counter name alone, so the flag does not affect the hash, and a null name
     * makes this throw a NullPointerException.
     */
    @Override
    public int hashCode() {
        return performanceCounter.hashCode();
    }
}
