/*
 * Binds the statuses element, with its list of status entries and a default attribute that
 * AlertTemplate.getDefaultStatus parses, falling back to UNKNOWN when the attribute is missing.
 */
package com.zaltadex.iwc.alerts.alertTemplate;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "statuses")
public class AlertTemplateStatuses {

    @XmlAttribute(name = "default")
    private String defaultStatus;

    @XmlElement(name = "status")
    private List<AlertTemplateStatus> statuses;

    public String getDefaultStatus() {
        return this.defaultStatus;
    }

    public List<AlertTemplateStatus> getStatuses() {
        return this.statuses;
    }
}
