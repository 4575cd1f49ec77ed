/*
 * Maps each role to a numeric id, a display description and a one-letter code, and looks roles up
 * by code or by id with a linear scan over the constants.
 */
package com.zaltadex.iwc.core.users;

import java.util.Arrays;

/**
 * This enum represents the Ignite roles used to map groups to 
 * users.
 *
 */
public enum IgniteRole {

    ADMINISTRATOR(0, "Administrator", "A"),
    READ_ONLY(1, "Read Only", "R"),
    CUSTOM(2, "Custom", "C"),
    USER_MANAGER(3, "User Manager", "U")
    ;

    private final int id;
    private final String desc;
    private final String code;

    private IgniteRole(int id, String desc, String code) {
        this.id = id;
        this.desc = desc;
        this.code = code;
    }

    /**
     * Matching ignores case, so "a" and "A" both give ADMINISTRATOR; an unknown or null code gives
     * null rather than an exception, because equalsIgnoreCase returns false for null.
     */
    public static IgniteRole fromCode(String code) {
        return Arrays.stream(IgniteRole.values())
                .filter(val -> val.getCode().equalsIgnoreCase(code))
                .findFirst()
                .orElse(null);
    }

    public static IgniteRole fromId(int id) {
        return Arrays.stream(values())
                .filter(val -> val.getId() == id)
                .findFirst()
                .orElse(null);
    }

    public int getId() {
        return this.id;
    }

    public String getDescription() {
        return this.desc;
    }

    public String getCode() {
        return this.code;
    }
}
