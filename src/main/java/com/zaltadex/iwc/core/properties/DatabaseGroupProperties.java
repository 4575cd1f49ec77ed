package com.zaltadex.iwc.core.properties;

import com.zaltadex.iwc.database.groups.DatabaseGroupType;

/**
 * Database group properties (a CONDBGROUP row).
 *
 */
public class DatabaseGroupProperties {
    /**
     * Id of the group holding the databases assigned to no group.
     */
    public static final String UNGROUPED_DATABASES_ID = "0";
    private static final String UNGROUPED_DATABASES_NAME = "Ungrouped Databases";

    private String id;
    private String name;
    private DatabaseGroupType type;
    private String signature;

    public DatabaseGroupProperties() {
        // The no-argument constructor leaves id, name and type null; only the ungrouped-databases
        // group gets them preset.
        this(false);
    }

    /**
     * @param ungroupedDatabases true for the properties of the group of ungrouped databases
     */
    public DatabaseGroupProperties(boolean ungroupedDatabases) {
        if (ungroupedDatabases) {
            this.id = UNGROUPED_DATABASES_ID;
            this.name = UNGROUPED_DATABASES_NAME;
            this.type = DatabaseGroupType.GRP;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DatabaseGroupType getType() {
        return type;
    }

    /**
     * Sets the type from its stored abbreviation (GRP, RAC, CDB); an unknown or null value means
     * a plain group.
     */
    public void setTypeDescription(String typeDescription) {
        DatabaseGroupType groupType = DatabaseGroupType.fromString(typeDescription);
        // An unknown or null abbreviation falls back to GRP, so the type is never null after this
        // setter.
        this.type = groupType != null ? groupType : DatabaseGroupType.GRP;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    @Override
    public String toString() {
        // The signature is not part of this text.
        return "DatabaseGroupProperties [id=" + id + ", name=" + name + ", type=" + type + "]";
    }
}
