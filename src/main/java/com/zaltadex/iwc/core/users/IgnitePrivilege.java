package com.zaltadex.iwc.core.users;

/**
 * This enum represents the Ignite privileges used to limit access to
 * the various features in the Ignite application for a user.  The
 * privileges are predefined for Ignite so they can be used in processing.
 */
public enum IgnitePrivilege {

    /**
     * Ids must stay unique because fromId returns the first match. A constant can only name a
     * privilege declared above it, which is why MANAGE_JAVA_MONITORING (570) is listed before
     * VIEW_JAVA_PERF_DATA (560).
     */
    MANAGE_ALERTS(500, IgnitePrivilegeType.DATABASE, false),
    VIEW_ALERTS(510, IgnitePrivilegeType.DATABASE, true, MANAGE_ALERTS),
    MANAGE_REPORTS(520, IgnitePrivilegeType.DATABASE, false),
    VIEW_DB_PERF_DATA(530, IgnitePrivilegeType.DATABASE, true),
    VIEW_BLOCK_DATA(540, IgnitePrivilegeType.DATABASE, false),
    MANAGE_DB_MONITORING(550, IgnitePrivilegeType.DATABASE, false),
	MANAGE_JAVA_MONITORING(570, IgnitePrivilegeType.JAVA, false),
	VIEW_JAVA_PERF_DATA(560, IgnitePrivilegeType.JAVA, true, MANAGE_JAVA_MONITORING);

    private final int id;
    private final IgnitePrivilegeType privilegeType;   // Ignite database privilege category
    private final boolean readOnly;        // "Read only" supplemental privilege
    /**
     * Stays null for constants created without implied privileges; it is never an empty array.
     */
    private IgnitePrivilege[] inherentPrivileges;  // Implied supplemental privileges

    private IgnitePrivilege(int id, IgnitePrivilegeType privilegeType, boolean readOnly) {
        this.id = id;
        this.privilegeType = privilegeType;
        this.readOnly = readOnly;
    }

    private IgnitePrivilege(int id, IgnitePrivilegeType privilegeType, boolean readOnly, IgnitePrivilege privilege) {
        this(id, privilegeType, readOnly);
        // A null privilege leaves inherentPrivileges null.
        if (privilege != null) {
            this.inherentPrivileges = new IgnitePrivilege[]{privilege};
        }
    }

    private IgnitePrivilege(int id, IgnitePrivilegeType privilegeType, boolean readOnly, IgnitePrivilege[] inherentPrivileges) {
        this(id, privilegeType, readOnly);
        this.inherentPrivileges = inherentPrivileges;
    }

    public int toInt() {
        return this.id;
    }

    public int getId() {
        return this.id;
    }

    public IgnitePrivilegeType getPrivilegeType() {
        return this.privilegeType;
    }

    public boolean isReadOnlyUserPrivilege() {
        return this.readOnly;
    }

    public IgnitePrivilege[] getInherentPrivileges() {
        // Returns the stored array itself, or null when the constant has no implied privileges.
        return this.inherentPrivileges;
    }

    /**
     *  Return matching enum value from specified int.
     */
    public static IgnitePrivilege fromId(int id) {
        // Linear scan over all constants; an unknown id yields null.
        for (IgnitePrivilege enumValue : values()) {
            if (enumValue.getId() == id) {
                return enumValue;
            }
        }
        return null;
    }

}
