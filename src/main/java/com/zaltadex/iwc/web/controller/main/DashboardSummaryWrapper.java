/*
 * Copies a dashboard summary's per-category critical, warning and monitoring counts into maps
 * keyed by AlarmType, and builds the message-bundle keys for the summary box title and popup text
 * for every AlarmType. All of this work happens in the constructor. Afterwards the getters expose
 * the live maps, the setters replace whole maps, and the add methods overwrite single entries.
 * Alarm types the constructor does not fill have no entry, so a lookup for them yields null rather
 * than zero.
 */
package com.zaltadex.iwc.web.controller.main;

import com.zaltadex.ignite.IgniteProduct;

import java.util.HashMap;
import java.util.Map;

public class DashboardSummaryWrapper
{
    /**
     * Keyed by alarm category. The constructor fills these for availability groups, wait time,
     * tuning, CPU, memory, disk, sessions and network, and addCriticalCount can overwrite any
     * entry.
     */
    Map<AlarmType, Integer> criticalCounts = new HashMap<AlarmType, Integer>();
    Map<AlarmType, Integer> warningCounts = new HashMap<AlarmType, Integer>();
    /**
     * Only DB_INSTANCES receives a value here.
     */
    Map<AlarmType, Integer> totalMonitoringCounts = new HashMap<AlarmType, Integer>();
    /**
     * These two maps hold message-bundle keys, not display text; each key is one of the two
     * prefixes below followed by the alarm's string value.
     */
    Map<AlarmType, String> boxNameTitles = new HashMap<AlarmType, String>();
    Map<AlarmType, String> boxNameMessages = new HashMap<AlarmType, String>();
    int totalDbCount;
    String boxNameTitlePrefix = "main.summary.box.name.";
    String boxNameMessagePrefix = "main.summary.box.popup.message.";

    public DashboardSummaryWrapper(DashboardSummary dashboardSummary, boolean isVirtualPlatform)
    {
        this.totalDbCount = dashboardSummary.getTotalDbCount();

        totalMonitoringCounts.put(AlarmType.DB_INSTANCES, dashboardSummary.getTotalMonitoringCount());
        // For availability groups, the not-healthy count is stored as critical and the
        // partially-healthy count as warning.
        criticalCounts.put(AlarmType.AVAILABILITY_GROUPS, dashboardSummary.getAgNotHealthyCount());
        warningCounts.put(AlarmType.AVAILABILITY_GROUPS, dashboardSummary.getAgPartiallyHealthyCount());
        criticalCounts.put(AlarmType.WAIT_TIME, dashboardSummary.getWaitTimeCriticalCount());
        warningCounts.put(AlarmType.WAIT_TIME, dashboardSummary.getWaitTimeWarningCount());

        criticalCounts.put(AlarmType.TUNING, dashboardSummary.getTuningCriticalCount());
        warningCounts.put(AlarmType.TUNING, dashboardSummary.getTuningWarningCount());

        criticalCounts.put(AlarmType.CPU, dashboardSummary.getCpuCriticalCount());
        warningCounts.put(AlarmType.CPU, dashboardSummary.getCpuWarningCount());

        criticalCounts.put(AlarmType.MEMORY, dashboardSummary.getMemCriticalCount());
        warningCounts.put(AlarmType.MEMORY, dashboardSummary.getMemWarningCount());

        criticalCounts.put(AlarmType.DISK, dashboardSummary.getDiskCriticalCount());
        warningCounts.put(AlarmType.DISK, dashboardSummary.getDiskWarningCount());

        criticalCounts.put(AlarmType.SESSIONS, dashboardSummary.getSessCriticalCount());
        warningCounts.put(AlarmType.SESSIONS, dashboardSummary.getSessWarningCount());

        criticalCounts.put(AlarmType.NETWORK, dashboardSummary.getNetCriticalCount());
        warningCounts.put(AlarmType.NETWORK, dashboardSummary.getNetWarningCount());

        // Every AlarmType gets a title key and a message key, including those with no counts.
        for (AlarmType alarm : AlarmType.values()) {
            boxNameTitles.put(alarm, boxNameTitlePrefix + alarm.getStringValue());
            String messageKey = boxNameMessagePrefix + alarm.getStringValue();
            // Only the wait-time popup key varies. On a virtual platform the suffix follows the
            // product mode: .db for PERFORMANCE, .vm for VIRTUALIZATION, and none for any other
            // mode. Off a virtual platform the suffix is .orig, so the key is the message prefix,
            // then the alarm's string value, then .orig.
            if (alarm == AlarmType.WAIT_TIME) {
                if (isVirtualPlatform) {
                    if (dashboardSummary.getProductMode() == IgniteProduct.PERFORMANCE)
                        messageKey += ".db";
                    else if (dashboardSummary.getProductMode() == IgniteProduct.VIRTUALIZATION)
                        messageKey += ".vm";
                }
                else
                    messageKey += ".orig";
            }
            boxNameMessages.put(alarm, messageKey);
        }
    }
    /**
     * Returns the live map, so changes made by a caller show up in this wrapper.
     */
    public Map<AlarmType, Integer> getCriticalCounts()
    {
        return criticalCounts;
    }
    public void setCriticalCounts(Map<AlarmType, Integer> criticalCounts)
    {
        this.criticalCounts = criticalCounts;
    }
    public Map<AlarmType, Integer> getWarningCounts()
    {
        return warningCounts;
    }
    public void setWarningCounts(Map<AlarmType, Integer> warningCounts)
    {
        this.warningCounts = warningCounts;
    }
    public Map<AlarmType, Integer> getTotalMonitoringCounts()
    {
        return totalMonitoringCounts;
    }
    public void setTotalMonitoringCounts(Map<AlarmType, Integer> totalMonitoringCounts)
    {
        this.totalMonitoringCounts = totalMonitoringCounts;
    }
    public int getTotalDbCount()
    {
        return totalDbCount;
    }
    public void setTotalDbCount(int totalDbCount)
    {
        this.totalDbCount = totalDbCount;
    }
    public Map<AlarmType, String> getBoxNameTitles() {
        return boxNameTitles;
    }
    public void setBoxNameTitles(Map<AlarmType, String> boxNameTitles) {
        this.boxNameTitles = boxNameTitles;
    }
    public Map<AlarmType, String> getBoxNameMessages() {
        return boxNameMessages;
    }
    public void setBoxNameMessages(Map<AlarmType, String> boxNameMessages) {
        this.boxNameMessages = boxNameMessages;
    }
    /**
     * Overwrites any count the constructor stored for this alarm.
     */
    public void addCriticalCount(AlarmType alarm, int criticalCount)
    {
        criticalCounts.put(alarm, criticalCount);
    }

    /**
     * Stores the value as the warning count of the given alarm, replacing any earlier warning
     * count.
     */
    public void addWaitTimeTrackingHighCount(AlarmType alarm, int hightCount)
    {
        warningCounts.put(alarm, hightCount);
    }

    /**
     * Replaces only the title key; the popup message key built in the constructor stays as it was.
     */
    public void addBoxName(AlarmType alarm, String boxNameKey) {
        boxNameTitles.put(alarm, boxNameKey);
    }

}
