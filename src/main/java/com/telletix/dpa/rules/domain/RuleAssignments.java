package com.telletix.dpa.rules.domain;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The assignments of all rules.
 */
public class RuleAssignments {

    /**
     * Rule id to its assignments. A rule appears only after its first add.
     */
    private final Map<Integer, RuleEntityAssignments> assignmentsByRule = new HashMap<>();

    public void add(int ruleId, @NotNull RuleAssignableEntityType type, int entityId) {
        // The bucket is created on first use, so a rule with no assignments has no entry.
        assignmentsByRule.computeIfAbsent(ruleId, k -> new RuleEntityAssignments()).add(type, entityId);
    }

    /**
     * The assignments of the rule; null when the rule is assigned to nothing.
     */
    @Nullable
    public RuleEntityAssignments getRuleAssignments(int ruleId) {
        return assignmentsByRule.get(ruleId);
    }

    @Override
    public String toString() {
        return "RuleAssignments" + assignmentsByRule;
    }
}
