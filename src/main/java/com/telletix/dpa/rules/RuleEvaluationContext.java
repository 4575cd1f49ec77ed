package com.telletix.dpa.rules;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The property values of one database that a rule expression is evaluated against.
 */
public interface RuleEvaluationContext {

    /**
     * The value of the database property, as a set of at most one value.
     */
    @NotNull
    Set<String> getDatabasePropertyValues(@NotNull String propertyName);

    /**
     * The values of the custom property assigned to the database.
     */
    @NotNull
    Set<String> getCustomPropertyValues(@NotNull String propertyName);
}
