/*
 * Serializable alert group that holds an id, a name, a database type and a description. A selected
 * flag is the only field that can change after construction. The name and the database type also
 * have display forms for HTML pages.
 */
package com.zaltadex.iwc.alerts;

import com.zaltadex.ignite.common.database.DatabaseType;

import java.io.Serializable;

import org.springframework.web.util.HtmlUtils;

/**
 * State of alert group
 *
 */
public class AlertGroup implements Serializable {

    private static final long serialVersionUID = -8198613324902097117L;
    private String id;
    private String name;
    private DatabaseType dbType;
    private String description;
    private boolean selected = false;
    
    public static final String ANY_DATABASE_TYPE = "Any";

    private AlertGroup() {
    }

    /**
     * Leaves the id null.
     */
    public AlertGroup(String name, DatabaseType dbType, String description) {
        this(null, name, dbType, description);
    }

    public AlertGroup(String groupId, String name, DatabaseType dbType, String description) {
        this.id = groupId;
        this.name = name;
        this.dbType = dbType;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Escapes with Spring's HtmlUtils. A null name stays null.
     */
    public String getHtmlName() {
        String escapedName = name;
        if (escapedName != null) {
            escapedName = HtmlUtils.htmlEscape(escapedName);
        }
        return escapedName;
    }

    public DatabaseType getDbType() {
        return dbType;
    }

    /**
     * A null or UNKNOWN type is shown as "Any" rather than as a type name.
     */
    public String getDisplayDbType() {
        if (dbType != null && dbType != DatabaseType.UNKNOWN) {
            return dbType.getString();
        }
        return ANY_DATABASE_TYPE;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
