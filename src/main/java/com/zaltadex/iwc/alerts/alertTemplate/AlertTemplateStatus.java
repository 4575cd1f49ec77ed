/*
 * Binds one status element: level text that AlertStatus.fromString parses on every getAlertStatus
 * call, and a free-text description shown alongside it.
 */
package com.zaltadex.iwc.alerts.alertTemplate;

import com.zaltadex.iwc.alerts.AlertStatus;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "status")
public class AlertTemplateStatus {

    @XmlElement(name = "level")
    private String level;

    @XmlElement(name = "description")
    private String description;

    public AlertStatus getAlertStatus() {
        return AlertStatus.fromString(this.level);
    }

    public String getDescription() {
        return this.description;
    }
}
