/*
 * Mutable record of one meter reading at a point in time: current and historic wait time, warning
 * and critical thresholds and a status string. Each setter returns this, so a record can be filled
 * in a single chained expression. Fields are boxed Doubles and a String with no defaults, so any
 * value never set stays null and its getter returns null.
 */
package com.zaltadex.iwc.waittime.meter;

import java.time.ZonedDateTime;

public class WaitTimeMeterHistory {

    private ZonedDateTime datehour;
    private Double currentWaitTime;
    private Double historicWaitTime;
    private Double warningThreshold;
    private Double criticalThreshold;
    private String status;

    public ZonedDateTime getDatehour() {
        return datehour;
    }

    public WaitTimeMeterHistory setDatehour(ZonedDateTime datehour) {
        this.datehour = datehour;
        return this;
    }

    public Double getCurrentWaitTime() {
        return currentWaitTime;
    }

    public WaitTimeMeterHistory setCurrentWaitTime(Double currentWaitTime) {
        this.currentWaitTime = currentWaitTime;
        return this;
    }

    public Double getHistoricWaitTime() {
        return historicWaitTime;
    }

    /**
     * Writes the field read by getHistoricWaitTime, even though the setter and getter names
     * differ.
     */
    public WaitTimeMeterHistory setHistoricalWaitTime(Double historicWaitTime) {
        this.historicWaitTime = historicWaitTime;
        return this;
    }

    public Double getWarningThreshold() {
        return warningThreshold;
    }

    public WaitTimeMeterHistory setWarningThreshold(Double warningThreshold) {
        this.warningThreshold = warningThreshold;
        return this;
    }

    public Double getCriticalThreshold() {
        return criticalThreshold;
    }

    public WaitTimeMeterHistory setCriticalThreshold(Double criticalThreshold) {
        this.criticalThreshold = criticalThreshold;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public WaitTimeMeterHistory setStatus(String status) {
        this.status = status;
        return this;
    }

    @Override
    public String toString() {
        // Only status is wrapped in quotes in the output; null fields print as the text null.
        return "WaitTimeMeterHistory{" +
                "datehour=" + datehour +
                ", currentWaitTime=" + currentWaitTime +
                ", historicWaitTime=" + historicWaitTime +
                ", warningThreshold=" + warningThreshold +
                ", criticalThreshold=" + criticalThreshold +
                ", status='" + status + '\'' +
                '}';
    }
}
