/*
 * Binds the multiple element: its enabled attribute says whether multiple values are returned, and
 * its text content is their label; enabled reads as false when the attribute is absent.
 */
package com.zaltadex.iwc.alerts.alertTemplate;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "multiple")
public class AlertTemplateReturnValueMultiple {

    @XmlAttribute
    private boolean enabled;

    @XmlValue
    private String label;

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getLabel() {
        return this.label;
    }
}
