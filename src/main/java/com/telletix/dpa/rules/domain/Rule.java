/*
 * Immutable value of a stored rule as read from or written to the repository; each field is set
 * once in the constructor and returned as given.
 */
package com.telletix.dpa.rules.domain;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stored rule: an expression over database and custom properties that selects databases, for
 * example the databases an alert runs against.
 */
public class Rule {

    @NotNull
    private final Integer id;
    @NotNull
    private final String name;
    @Nullable
    private final String description;
    @NotNull
    private final String ruleExpression;

    /**
     * No argument is checked here; the annotations record that only the description may be null.
     */
    public Rule(@NotNull Integer id, @NotNull String name, @Nullable String description, @NotNull String ruleExpression) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.ruleExpression = ruleExpression;
    }

    @NotNull
    public Integer getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @NotNull
    public String getRuleExpression() {
        return ruleExpression;
    }

    @Override
    public String toString() {
        // Prints every field, description included; the service logs this string when a rule is
        // created.
        return "Rule{id=" + id + ", name='" + name + "', description='" + description + "', ruleExpression='" + ruleExpression + "'}";
    }
}
