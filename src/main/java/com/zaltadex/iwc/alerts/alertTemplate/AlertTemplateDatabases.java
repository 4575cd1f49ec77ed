/*
 * Binds the databases element, with its required multiple attribute and its repeated database
 * entries, which AlertTemplate returns directly from getAlertTemplateDatabases and
 * isMultipleDatabasesAllowed.
 */
package com.zaltadex.iwc.alerts.alertTemplate;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "databases")
public class AlertTemplateDatabases {

    /**
     * This is a primitive, so it reads as false when the attribute is missing.
     */
    @XmlAttribute(name = "multiple", required = true)
    private boolean isMultipleDatabasesAllowed;

    @XmlElement(name = "database", required = true)
    private List<AlertTemplateDatabase> databases;

    public boolean isMultipleDatabasesAllowed() {
        return this.isMultipleDatabasesAllowed;
    }

    public List<AlertTemplateDatabase> getDatabases() {
        return this.databases;
    }
}
