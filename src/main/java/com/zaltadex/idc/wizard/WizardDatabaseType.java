/*
 * A serializable bean that holds the text properties of one database type as plain strings. Each
 * property is read and written through its own getter and setter.
 */
package com.zaltadex.idc.wizard;

import java.io.Serializable;

public class WizardDatabaseType implements Serializable {

    /**
     * The serialVersionUID is fixed at 1, so serialized instances still match across rebuilds as
     * long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String displayName;
    private String displayNameAlternate;
    private String databaseName;
    private String databaseAttributes;
    private String databaseUniqueId;
    /**
     * The default port is kept as a String, so no parsing or range check happens here, and any
     * text is accepted.
     */
    private String defaultPort;
    private String defaultUserPattern;
    private String displayNameAlternateTwo;

    public String getDefaultPort() {
        return defaultPort;
    }

    public void setDefaultPort(String defaultPort) {
        this.defaultPort = defaultPort;
    }

    public String getDefaultUserPattern() {
        return defaultUserPattern;
    }

    public void setDefaultUserPattern(String defaultUserPattern) {
        this.defaultUserPattern = defaultUserPattern;
    }

    /**
     * The no-argument constructor leaves all eight fields null until their setters are called.
     */
    public WizardDatabaseType() {
        super();
    }

    /**
     * This constructor sets only the display name and the database name. The other six fields stay
     * null until their setters are called, so callers must not assume that the port or user
     * pattern is filled.
     */
    public WizardDatabaseType(String displayName, String databaseName) {
        super();
        this.displayName = displayName;
        this.databaseName = databaseName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayNameAlternate() {
        return displayNameAlternate;
    }

    public void setDisplayNameAlternate(String displayNameAlternate) {
        this.displayNameAlternate = displayNameAlternate;
    }

    public String getDisplayNameAlternateTwo() {
        return displayNameAlternateTwo;
    }

    public void setDisplayNameAlternateTwo(String displayNameAlternateTwo) {
        this.displayNameAlternateTwo = displayNameAlternateTwo;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getDatabaseAttributes() {
        return this.databaseAttributes;
    }

    public void setDatabaseAttributes(String databaseAttributes) {
        this.databaseAttributes = databaseAttributes;
    }

    public String getDatabaseUniqueId() {
        return databaseUniqueId;
    }

    public void setDatabaseUniqueId(String databaseUniqueId) {
        this.databaseUniqueId = databaseUniqueId;
    }

}
