package com.zaltadex.iwc.rest.internal.user.domain;

import com.zaltadex.iwc.core.users.IgniteRole;

/**
 * Request body for creating or updating a DPA user. On update, an empty name or password and a
 * null role leave the current value unchanged.
 */
public class UserDTO {
    /**
     * Nothing here checks the values, and every field accepts null.
     */
    private String name;
    private String password;
    private IgniteRole role;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public IgniteRole getRole() {
        return role;
    }

    public void setRole(IgniteRole role) {
        this.role = role;
    }

    /**
     * The password is left out.
     */
    @Override
    public String toString() {
        // Name and role are printed as they are; a null shows as "null".
        return "UserDTO{" +
                "name='" + name + '\'' +
                ", role=" + role +
                '}';
    }
}
