/*
 * Binds one systemParameter name and value pair; AlertTemplate turns the list of these into a
 * name-to-value map, where a repeated name keeps the last value.
 */
package com.zaltadex.iwc.alerts.alertTemplate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "systemParameter")
public class AlertTemplateSystemParameter {

    @XmlElement(required = true)
    private String name;

    @XmlElement(required = true)
    private String value;

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }
}
