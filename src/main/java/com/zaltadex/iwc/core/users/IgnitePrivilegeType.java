package com.zaltadex.iwc.core.users;

/**
 * This enum represents the Ignite privilege types used to
 * categorize various features in the Ignite application for 
 * which there is specific access control.
 */
public enum IgnitePrivilegeType {

    DATABASE(0, "Database"),
    JAVA(1, "Java"),;

    private final int id;
    private final String description;

    private IgnitePrivilegeType(int id, String description) {
        this.id = id;
        this.description = description;
	}

    public int getId() {
        return this.id;
    }

    public String getDescription() {
        return this.description;
    }

    public static IgnitePrivilegeType fromId(int id) {
        // Unlike IgnitePrivilege.fromId, an unknown id throws instead of returning null. This
        // mapping is hard-coded and must be extended with every new constant.
        if (id == 0) {
            return DATABASE;
        } else if (id == 1) {
            return JAVA;
        } else {
            throw new IllegalArgumentException("Invalid IgnitePrivilegeType ID [" + id + "]");
        }
    }
    
}
