/*
 * Groups the alert details, custom properties and rules that make up one import summary, each held
 * as a list.
 */
package com.zaltadex.iwc.rest.internal.customentities.domain;

import java.util.List;

public class ImportCustomEntitySummaryDTO {

    /**
     * These fields are public as well as having accessors, so callers can bypass the setters. No
     * field is initialised, so each list stays null until it is set.
     */
    public List<AlertDetailDTO> alertDetailDTOList;
    public List<CustomPropertyDTO> customPropertyDTOList;
    public List<RuleDTO> ruleDTOList;

    public List<AlertDetailDTO> getAlertDetailDTOList() {
        return alertDetailDTOList;
    }

    public void setAlertDetailDTOList(List<AlertDetailDTO> alertDetailDTOList) {
        this.alertDetailDTOList = alertDetailDTOList;
    }

    public List<CustomPropertyDTO> getCustomPropertyDTOList() {
        return customPropertyDTOList;
    }

    public void setCustomPropertyDTOList(List<CustomPropertyDTO> customPropertyDTOList) {
        this.customPropertyDTOList = customPropertyDTOList;
    }

    public List<RuleDTO> getRuleDTOList() {
        return ruleDTOList;
    }

    public void setRuleDTOList(List<RuleDTO> ruleDTOList) {
        this.ruleDTOList = ruleDTOList;
    }

}
