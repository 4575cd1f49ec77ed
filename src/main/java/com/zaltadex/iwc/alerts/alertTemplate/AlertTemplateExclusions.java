/*
 * Holds one exclusion name; getExclusionName parses it for the switch in
 * AlertTemplate.isDatabaseValidForTemplate, while getRealName returns the unparsed text.
 */
package com.zaltadex.iwc.alerts.alertTemplate;

import com.zaltadex.iwc.alerts.AlertExclusionType;

import javax.xml.bind.annotation.XmlElement;

public class AlertTemplateExclusions {

    @XmlElement
    private String exclusionName;

    public AlertExclusionType getExclusionName() {
        return AlertExclusionType.fromString(exclusionName);
    }

    public String getRealName() {
        return this.exclusionName;
    }
}
