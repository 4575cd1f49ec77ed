/*
 * One database entry of a template, holding the raw databaseName text, optional minimum and
 * maximum versions, and exclusions; AlertTemplate indexes entries by getType and treats an ALL
 * entry as a wildcard.
 */
package com.zaltadex.iwc.alerts.alertTemplate;

import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "database")
public class AlertTemplateDatabase {

    @XmlElement(name = "databaseName", required = true)
    private String type;

    @XmlElement
    private AlertTemplateDatabaseVersion minimumVersion;

    @XmlElement
    private AlertTemplateDatabaseVersion maximumVersion;

    @XmlElement(name = "exclusions")
    private List<AlertTemplateExclusions> exclusions;

    public AlertTemplateDatabaseVersion getMinimumVersion() {
        return minimumVersion;
    }

    public AlertTemplateDatabaseVersion getMaximumVersion() {
        return maximumVersion;
    }

    public List<AlertTemplateExclusions> getExclusions() {
        // Never null: when the exclusions element is missing, a new empty list is returned.
        if (exclusions == null) {
            return new ArrayList<>();
        }
        return exclusions;
    }

    public DatabaseType getType() {
        return DatabaseType.fromString(this.type);
    }

    public boolean isAllDatabaseTypes() {
        // Both checks are needed: the text must be ALL in any case and must parse to UNKNOWN;
        // other unrecognised names also give UNKNOWN but are not wildcards.
        return (getType() == DatabaseType.UNKNOWN) && ("ALL".equalsIgnoreCase(this.type));
    }
}
