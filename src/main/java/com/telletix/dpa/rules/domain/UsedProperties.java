package com.telletix.dpa.rules.domain;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The database properties and custom properties a rule expression refers to.
 */
public class UsedProperties {

    @NotNull
    private final Set<String> dbProps;
    @NotNull
    private final Set<String> customProps;

    public UsedProperties(@NotNull Set<String> dbProps, @NotNull Set<String> customProps) {
        // Copied and unmodifiable; null elements are rejected.
        this.dbProps = Set.copyOf(dbProps);
        this.customProps = Set.copyOf(customProps);
    }

    /**
     * Names of the database properties, in upper case.
     */
    @NotNull
    public Set<String> getDbProps() {
        return dbProps;
    }

    /**
     * Names of the custom properties, as written in the expression.
     */
    @NotNull
    public Set<String> getCustomProps() {
        return customProps;
    }

    @Override
    public String toString() {
        return "UsedProperties{dbProps=" + dbProps + ", customProps=" + customProps + '}';
    }
}
