package com.telletix.dpa.rules;

import org.jetbrains.annotations.NotNull;

/**
 * Gives the evaluation contexts of the databases a rule is evaluated for.
 */
public interface RuleEvaluationContextFactory {

    /**
     * Whether the custom property exists; a rule naming one that does not has a semantic error.
     */
    boolean hasCustomProperty(@NotNull String propertyName);

    /**
     * RuleEvaluationService calls this once for each database id it evaluates.
     */
    @NotNull
    RuleEvaluationContext createContext(int databaseId);
}
