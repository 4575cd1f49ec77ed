/*
 * Mutable bean holding three lists of names, one per kind of exportable entity, filled through
 * setters and read through getters.
 */
package com.zaltadex.iwc.rest.internal.customentities.domain;

import java.util.List;

/**
 * Names of the alerts, rules and custom properties that can be exported.
 */
public class CustomEntityExportSummaryDTO {

    /**
     * Each setter stores the caller's list itself rather than a copy, so later changes to that
     * list show through the getter; all three lists stay null until set.
     */
    private List<String> alertList;
    private List<String> ruleList;
    private List<String> customPropertiesList;

    public List<String> getAlertList() {
        return alertList;
    }

    public void setAlertList(List<String> alertList) {
        this.alertList = alertList;
    }

    public List<String> getRuleList() {
        return ruleList;
    }

    public void setRuleList(List<String> ruleList) {
        this.ruleList = ruleList;
    }

    public List<String> getCustomPropertiesList() {
        return customPropertiesList;
    }

    public void setCustomPropertiesList(List<String> customPropertiesList) {
        this.customPropertiesList = customPropertiesList;
    }
}
