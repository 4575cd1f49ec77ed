/*
 * Root alertTemplates element, collecting each alertTemplate child into a list of AlertTemplate
 * objects.
 */
package com.zaltadex.iwc.alerts.alertTemplate;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "alertTemplates")
public class AlertTemplates {

    @XmlElement(name = "alertTemplate", required = true)
    private List<AlertTemplate> alertTemplateList;

    public List<AlertTemplate> getAlertTemplateList() {
        return this.alertTemplateList;
    }
}
