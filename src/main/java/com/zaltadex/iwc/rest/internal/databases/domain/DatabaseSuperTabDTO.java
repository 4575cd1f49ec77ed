/*
 * Carries the tab levels and boolean flags for one database's super tab, and Jackson serializes it
 * as JSON through its getters. Each boolean getter carries @JsonProperty, so the JSON key keeps
 * the "is" prefix (for example "isAgClustered"). Without it, Jackson's bean naming would drop the
 * prefix and emit "agClustered". The four level getters upper-case on read, so the setters can
 * store any casing and the field keeps the raw text.
 */
package com.zaltadex.iwc.rest.internal.databases.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The type Database super tab dto.
 */
public class DatabaseSuperTabDTO {

    /**
     * Each tab level is stored exactly as set, and only its getter normalizes the case.
     */
    private String trendsTabLevel;
    private String tuningTabLevel;
    private String agHealthTabLevel;
    private String resourcesTabLevel;
    private String vmId;

    private boolean isAgClustered;
    private boolean isAgDistributed;
    private boolean isLicensedForPerformanceFromFreewareKey;
    private boolean isLinkedToVirtualMachine;
    private boolean isIOEnabled;

    public String getVmId() {
        return vmId;
    }

    public void setVmId(String vmId) {
        this.vmId = vmId;
    }

    /**
     * The explicit name keeps the "is" prefix in the JSON key. The same applies to every boolean
     * getter below.
     */
    @JsonProperty("isLicensedForPerformanceFromFreewareKey")
    public boolean isLicensedForPerformanceFromFreewareKey() {
        return isLicensedForPerformanceFromFreewareKey;
    }

    public void setLicensedForPerformanceFromFreewareKey(boolean licensedForPerformanceFromFreewareKey) {
        isLicensedForPerformanceFromFreewareKey = licensedForPerformanceFromFreewareKey;
    }

    @JsonProperty("isLinkedToVirtualMachine")
    public boolean isLinkedToVirtualMachine() {
        return isLinkedToVirtualMachine;
    }

    public void setLinkedToVirtualMachine(boolean linkedToVirtualMachine) {
        isLinkedToVirtualMachine = linkedToVirtualMachine;
    }

    @JsonProperty("isIOEnabled")
    public boolean isIOEnabled() {
        return isIOEnabled;
    }

    public void setIOEnabled(boolean IOEnabled) {
        isIOEnabled = IOEnabled;
    }

    public String getTrendsTabLevel() {
        // A null level stays null rather than failing. Otherwise the stored text is upper-cased
        // with the default locale, so "full" is returned as "FULL". The other three level getters
        // follow the same rule.
        return trendsTabLevel != null ? trendsTabLevel.toUpperCase() : null;
    }

    public void setTrendsTabLevel(String trendsTabLevel) {
        this.trendsTabLevel = trendsTabLevel;
    }

    public String getTuningTabLevel() {
        return tuningTabLevel != null ? tuningTabLevel.toUpperCase() : null;
    }

    public void setTuningTabLevel(String tuningTabLevel) {
        this.tuningTabLevel = tuningTabLevel;
    }

    public String getAgHealthTabLevel() {
        return agHealthTabLevel != null ? agHealthTabLevel.toUpperCase() : null;
    }

    public void setAgHealthTabLevel(String agHealthTabLevel) {
        this.agHealthTabLevel = agHealthTabLevel;
    }

    public String getResourcesTabLevel() {
        return resourcesTabLevel != null ? resourcesTabLevel.toUpperCase() : null;
    }

    public void setResourcesTabLevel(String resourcesTabLevel) {
        this.resourcesTabLevel = resourcesTabLevel;
    }

    @JsonProperty("isAgClustered")
    public boolean isAgClustered() {
        return isAgClustered;
    }

    public void setAgClustered(boolean agClustered) {
        isAgClustered = agClustered;
    }

    @JsonProperty("isAgDistributed")
    public boolean isAgDistributed() {
        return isAgDistributed;
    }

    public void setAgDistributed(boolean agDistributed) {
        isAgDistributed = agDistributed;
    }
}
