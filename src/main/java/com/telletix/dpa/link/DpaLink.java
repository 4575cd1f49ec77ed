/*
 * Lists server-relative link targets, each a String.format template whose %d and %s slots take the
 * link parameters in order.
 */
package com.telletix.dpa.link;

import org.jetbrains.annotations.NotNull;

public enum DpaLink {
    /**
     * An empty template makes the link the bare server web URL.
     */
    DPA_SERVER(""),
    ALERT_DETAIL("/ng/alerts/details?dbId=%d&alertId=%d"),
    ALERT_AT_INSTANCE("/ng/alerts?dbId=%d"),
    TRENDS("/database.iwc?db_id=%d&dType=8&dId=%d"),
    ANOMALY_CHART("/database.iwc?db_id=%d&dType=%d&dId=%d"),
    AVAILABILITY_GROUP_STATUS("/ng/agStatus?db_id=%d"),
    RESOURCE_METRICS("/metrics?db_id=%d&tab=%s&pm=P"),
    ;

    @NotNull
    private final String linkTemplate;

    DpaLink(@NotNull final String linkTemplate) {
        this.linkTemplate = linkTemplate;
    }

    @NotNull
    public String getLinkTemplate() {
        return linkTemplate;
    }
}
