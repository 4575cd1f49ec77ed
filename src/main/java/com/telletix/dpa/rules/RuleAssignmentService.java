package com.telletix.dpa.rules;

import com.telletix.dpa.rules.domain.RuleAssignableEntityType;
import com.telletix.dpa.rules.domain.RuleAssignments;
import com.telletix.dpa.rules.domain.RuleEntityAssignments;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Assigns rules to objects, such as alerts; an object has at most one rule.
 */
public interface RuleAssignmentService {

    /**
     * Alert id to the id of the rule assigned to it.
     */
    @NotNull
    Map<Integer, Integer> getAlertAssignments();

    /**
     * Covers every object type, not only alerts.
     */
    @NotNull
    RuleAssignments getAllAssignments();

    /**
     * The objects the rule is assigned to.
     */
    @NotNull
    RuleEntityAssignments getRuleAssignments(int ruleId);

    /**
     * The id of the rule assigned to the object, or null.
     */
    @Nullable
    Integer getRuleIdForEntity(int entityId, @NotNull RuleAssignableEntityType type);

    /**
     * Assigns the rule to the object in place of any rule assigned before.
     */
    void reassignRule(int ruleId, int entityId, @NotNull RuleAssignableEntityType type);

    /**
     * Needs no rule id, since an object has at most one rule.
     */
    void unassignRule(int entityId, @NotNull RuleAssignableEntityType type);
}
