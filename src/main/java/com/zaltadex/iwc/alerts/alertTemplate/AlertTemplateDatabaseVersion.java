package com.zaltadex.iwc.alerts.alertTemplate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A database version bound (minimumVersion or maximumVersion) of a template database entry.
 * Absent elements read as 0.
 */
@XmlRootElement(name = "version")
public class AlertTemplateDatabaseVersion {

    /**
     * JAXB fills these fields directly, without setters, through the default constructor; an
     * absent element leaves 0.
     */
    @XmlElement
    private int major;

    @XmlElement
    private int minor;

    @XmlElement
    private int revision;

    public int getMajor() {
        return this.major;
    }

    public int getMinor() {
        return this.minor;
    }

    public int getRevision() {
        return this.revision;
    }
}
