package com.telletix.dpa.rules.dao;

import com.telletix.dpa.rules.domain.Rule;
import com.telletix.dpa.rules.domain.RuleAssignableEntityType;
import com.telletix.dpa.rules.domain.RuleAssignments;
import com.telletix.dpa.rules.domain.RuleData;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps rule definitions and their assignments to other objects in the repository.
 */
public interface RuleDao {

    /**
     * Every stored rule.
     */
    @NotNull
    List<Rule> getRules();

    /**
     * Null when no rule has the id.
     */
    @Nullable
    Rule getRule(int ruleId);

    /**
     * The id of the rule with the name, or null when there is none.
     */
    @Nullable
    Integer getRuleId(@NotNull String name);

    /**
     * Stores a new rule and returns it with its new id.
     */
    @NotNull
    Rule createRule(@NotNull RuleData ruleData);

    void updateRule(int ruleId, @NotNull RuleData ruleData);

    /**
     * Deletes the rules and their assignments.
     */
    void deleteRules(@NotNull List<Integer> ruleIds);

    /**
     * Deletes every rule and assignment.
     */
    void deleteAllRules();

    /**
     * Every assignment, grouped by rule.
     */
    @NotNull
    RuleAssignments getAssignments();

    /**
     * Entity id to rule id, for the entities of the type.
     */
    @NotNull
    Map<Integer, Integer> getAssignments(@NotNull RuleAssignableEntityType type);

    /**
     * Null when no rule of the type is assigned to the entity.
     */
    @Nullable
    Integer getRuleIdForEntity(int entityId, @NotNull RuleAssignableEntityType type);

    /**
     * Assigns the rule to the entity in place of the rule assigned before.
     */
    void assignRule(int ruleId, int entityId, @NotNull RuleAssignableEntityType type);

    /**
     * Removes the rule the entity of the type has, if any.
     */
    void unassignRule(int entityId, @NotNull RuleAssignableEntityType type);
}
