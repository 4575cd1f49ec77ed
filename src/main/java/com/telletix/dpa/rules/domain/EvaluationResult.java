package com.telletix.dpa.rules.domain;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Outcome of evaluating a rule expression: the databases it matches and the semantic errors it
 * contains. An expression with semantic errors matches no database.
 */
public class EvaluationResult {

    @NotNull
    private final Set<Integer> matchingDbIds;
    @NotNull
    private final Set<SemanticError> semanticErrors;

    public EvaluationResult(@NotNull Set<Integer> matchingDbIds, @NotNull Set<SemanticError> semanticErrors) {
        // The copies keep later changes to the caller's sets out of the result. Set.copyOf rejects
        // null elements.
        this.matchingDbIds = Set.copyOf(matchingDbIds);
        this.semanticErrors = Set.copyOf(semanticErrors);
    }

    @NotNull
    public Set<Integer> getMatchingDbIds() {
        // Unmodifiable, since it is a Set.copyOf copy.
        return matchingDbIds;
    }

    @NotNull
    public Set<SemanticError> getSemanticErrors() {
        return semanticErrors;
    }

    @Override
    public String toString() {
        return "EvaluationResult{matchingDbIds=" + matchingDbIds + ", semanticErrors=" + semanticErrors + '}';
    }
}
