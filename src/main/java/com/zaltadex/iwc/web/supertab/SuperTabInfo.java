/*
 * Wraps one monitored database for rendering resource tab headers. Most getters delegate straight
 * to the database. The trends alarm level, tuning alarm level and AG health status are fetched on
 * first request and then cached. The resources alarm level, product and active tab are fixed at
 * construction. A cached field that the database returns as null is fetched again on every call,
 * because null marks "not yet loaded". toString calls every getter, so it triggers those lookups
 * too.
 */
package com.zaltadex.iwc.web.supertab;

import com.zaltadex.idc.iostats.IOStatsUtils;
import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.ag.AgHealthStatus;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.database.MonitoredDatabase;

public class SuperTabInfo {

    /**
     * Must be non-null, since nearly every getter dereferences it.
     */
    private MonitoredDatabase monitoredDatabase;
    private String activeTab;
    private IgniteProduct productMode;

    /**
     * Null means not yet fetched; the matching getter fills it on first call, and the two fields
     * below work the same way.
     */
    private AlarmLevel trendsAlarmLevel = null;
    private AlarmLevel tuningAlarmLevel = null;
    private AgHealthStatus agHealthStatus = null;

    /**
     * Supplied by the caller rather than looked up, unlike the trends and tuning levels.
     */
    private AlarmLevel resourcesAlarmLevel;

    /**
     * Builds all the required information for resource tabs
     *
     * @param monitoredDatabase to be used to determine alarm severity
     * @param resourcesAlarmLevel alarm severity of the database
     * @param productMode active product
     * @param activeTab Active Tab
     */
    public SuperTabInfo
            (MonitoredDatabase monitoredDatabase, AlarmLevel resourcesAlarmLevel, IgniteProduct productMode, String activeTab) {
        super();

        this.monitoredDatabase = monitoredDatabase;
        this.resourcesAlarmLevel = resourcesAlarmLevel;
        this.productMode = productMode;
        this.activeTab = activeTab;
    }

    public boolean isAgClusterDetected() {
        return monitoredDatabase.isAgCluster();
    }

    public boolean isAgDistributed() {
        return monitoredDatabase.isAgDistributed();
    }

    public AlarmLevel getTrendsAlarmLevel() {
        if(trendsAlarmLevel == null) {
            // Unlike the tuning level, the trends level depends on the product mode given at
            // construction.
            trendsAlarmLevel = monitoredDatabase.getAutoAlarmLevel(productMode);
        }
        return trendsAlarmLevel;
    }

    public AgHealthStatus getAgHealthStatus() {
        if(agHealthStatus == null) {
            agHealthStatus = monitoredDatabase.getAgHealthStatus();
        }
        return agHealthStatus;
    }

    public AlarmLevel getTuningAlarmLevel() {
        if(tuningAlarmLevel == null) {
            tuningAlarmLevel = monitoredDatabase.getTuningAlarmLevel();
        }
        return tuningAlarmLevel;
    }

    public AlarmLevel getResourcesAlarmLevel() {
        return resourcesAlarmLevel;
    }

    public Integer getDbId(){
        return monitoredDatabase.getId();
    }

    /**
     * Performance freeware keys
     * @deprecated
     */
    @Deprecated
    public boolean isLicensedForPerformanceFromFreewareKey() {
        return monitoredDatabase.getLicenseStatus().isLicensedForPerformanceFromFreewareKey();
    }

    public boolean isLinkedToVirtualMachine() {
        return monitoredDatabase.isLinkedToVirtualMachine();
    }

    public Long getVmId() {
        return monitoredDatabase.getVirtualMachineId();
    }

    public boolean isIoStatsEnabled() {
        // Support is decided from the database version alone, through IOStatsUtils.
        return IOStatsUtils.supportedDatabase(monitoredDatabase.getDatabaseVersion());
    }

    /**
     * Returns the product's code, not the product itself; productMode must be non-null here and in
     * toString.
     */
    public String getProductMode() {
        return productMode.getCode();
    }

    public String getActiveTab() {
        return activeTab;
    }

    // Feature specific logic driving page display
    public boolean isSqlServer() {
        return (monitoredDatabase.getDatabaseType() == DatabaseType.SQLSERVER);
    }

    public boolean isAzureSqlMI() {
        return (monitoredDatabase.getDatabaseType() == DatabaseType.AZURESQLMI);
    }

    @Override
    public String toString() {
        // Calls the deprecated freeware check and the lazy getters, so printing this object may
        // call into the monitored database.
        return "SuperTabHelper [isAgClusterDetected=" + isAgClusterDetected() + ", isAgDistributed=" + isAgDistributed() + ", getResourcesAlarmLevel=" + getResourcesAlarmLevel() + ", getTrendsAlarmLevel="
                + getTrendsAlarmLevel() + ", getDbId=" + getDbId() + ", isLicensedForPerformanceFromFreewareKey="
                + isLicensedForPerformanceFromFreewareKey() + ", isLinkedToVirtualMachine=" + isLinkedToVirtualMachine() + ", getVmId=" + getVmId() + ", isIoStatsEnabled=" + isIoStatsEnabled()
                + ", productMode=" + getProductMode() + ", activeTab=" + getActiveTab() + ", getAgHealthStatus=" + getAgHealthStatus() + ", getTuningAlarmLevel=" + getTuningAlarmLevel() + ", isSqlServer="
                + isSqlServer() + ", isAzureSqlMI=" + isAzureSqlMI() + "]";
    }

}
