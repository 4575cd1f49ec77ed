/*
 * Immutable value for one permission row, filled entirely by the constructor and read through
 * getters; toString renders the row as one readable line.
 */
package com.telletix.dpa.database.sybase.validation.permissions.domain;

/**
 * One row of sp_helprotect: a permission granted or revoked.
 */
public class SybaseUserPermission {

    /**
     * Each field is set once and kept exactly as given, null included.
     */
    private final String grantor;
    private final String grantee;
    private final String type;
    private final String action;
    private final String object;
    private final String column;
    /**
     * Whether the grantee may pass the permission on to others.
     */
    private final boolean grantable;

    public SybaseUserPermission(final String grantor, final String grantee, final String type, final String action,
                                final String object, final String column, final boolean grantable) {
        this.grantor = grantor;
        this.grantee = grantee;
        this.type = type;
        this.action = action;
        this.object = object;
        this.column = column;
        this.grantable = grantable;
    }

    public String getGrantor() {
        return grantor;
    }

    public String getGrantee() {
        return grantee;
    }

    /**
     * "Grant" or "Revoke".
     */
    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public String getObject() {
        return object;
    }

    /**
     * "All" when the permission covers every column.
     */
    public String getColumn() {
        return column;
    }

    public boolean isGrantable() {
        return grantable;
    }

    @Override
    public String toString() {
        // Example: type Grant, action Select, object t1, column All, grantee u1, grantor dbo give
        // "Grant Select on t1(All) to u1 by dbo"; null fields print as "null".
        return type + " " + action + " on " + object + "(" + column + ") to " + grantee + " by " + grantor;
    }
}
