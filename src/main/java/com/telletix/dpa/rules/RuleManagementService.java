package com.telletix.dpa.rules;

import com.telletix.dpa.rules.domain.Rule;
import com.telletix.dpa.rules.domain.RuleData;
import com.telletix.dpa.rules.domain.RuleDefinitionValidationException;
import com.telletix.dpa.rules.domain.RuleValidationException;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates, changes, reads and deletes rules. A rule is stored only with a unique, non-empty name,
 * an expression that parses and refers to existing properties, and fields within their length
 * limits.
 */
public interface RuleManagementService {

    @NotNull
    List<Rule> getRules();

    /**
     * @throws RuleDefinitionValidationException when no rule has the id
     */
    @NotNull
    Rule getRule(int ruleId) throws RuleDefinitionValidationException;

    /**
     * The id of the rule with the name, or null when there is none.
     */
    @Nullable
    Integer getRuleId(@NotNull String name);

    /**
     * Checks the unique-name requirement: true when no rule has the name yet.
     */
    boolean checkRuleExist(@NotNull String name);

    /**
     * @param ruleData      the new rule
     * @param propertyNames names of the custom properties that exist
     * @return the stored rule
     */
    @NotNull
    Rule createRule(@Nullable RuleData ruleData, @NotNull Set<String> propertyNames) throws RuleValidationException;

    /**
     * Validates like createRule, checking the expression against propertyNames, the custom
     * properties that exist.
     */
    void updateRule(int ruleId, @Nullable RuleData ruleData, @NotNull Set<String> propertyNames) throws RuleValidationException;

    /**
     * Deletes the rule and its assignments.
     *
     * @throws RuleDefinitionValidationException when no rule has the id
     */
    void deleteRule(int ruleId) throws RuleDefinitionValidationException;

    /**
     * Deletes the rules and their assignments; unknown ids are skipped.
     */
    void deleteRules(@NotNull List<Integer> ruleIds);

    /**
     * Deletes every rule and assignment.
     */
    void deleteRules();
}
