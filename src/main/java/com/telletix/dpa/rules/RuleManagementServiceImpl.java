/*
 * Validates rule input and passes reads, writes and deletes through to the RuleDao, logging each
 * change after the DAO call returns. createRule and updateRule share validate, which gathers every
 * failed definition requirement into one RuleDefinitionValidationException before the expression
 * is parsed. Custom property names are checked only after parsing. deleteRule looks the rule up
 * through getRule first, so an unknown id fails before anything is deleted. setRuleDao must run
 * before any other method, as each one reads ruleDao.
 */
package com.telletix.dpa.rules;

import com.telletix.dpa.rules.dao.RuleDao;
import com.telletix.dpa.rules.domain.Rule;
import com.telletix.dpa.rules.domain.RuleData;
import com.telletix.dpa.rules.domain.RuleDefinitionValidationException;
import com.telletix.dpa.rules.domain.RuleSemanticsValidationException;
import com.telletix.dpa.rules.domain.RuleValidationException;
import com.telletix.dpa.rules.domain.SemanticError;
import com.telletix.dpa.rules.expression.RuleExpression;
import com.telletix.dpa.rules.expression.RuleExpressionParser;
import com.telletix.dpa.rules.requirements.Requirement;
import com.telletix.dpa.rules.requirements.RuleDefinitionRequirement;
import com.telletix.dpa.rules.requirements.RuleLengthRequirement;
import com.telletix.dpa.rules.requirements.RuleNonEmptyRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository backed {@link RuleManagementService}. The definition requirements are checked first,
 * then the syntax and then the semantics of the expression.
 */
public class RuleManagementServiceImpl implements RuleManagementService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleManagementServiceImpl.class);

    private RuleDao ruleDao;

    public void setRuleDao(RuleDao ruleDao) {
        this.ruleDao = ruleDao;
    }

    @NotNull
    @Override
    public List<Rule> getRules() {
        return ruleDao.getRules();
    }

    @NotNull
    @Override
    public Rule getRule(int ruleId) throws RuleDefinitionValidationException {
        Rule rule = ruleDao.getRule(ruleId);
        if (rule == null) {
            throw new RuleDefinitionValidationException(List.of(RuleDefinitionRequirement.ID_EXISTS));
        }
        return rule;
    }

    @Nullable
    @Override
    public Integer getRuleId(@NotNull String name) {
        return ruleDao.getRuleId(name);
    }

    @Override
    public boolean checkRuleExist(@NotNull String name) {
        // The result is inverted: true means the name is free, since a name no rule has makes
        // getRuleId return null.
        return ruleDao.getRuleId(name) == null;
    }

    @NotNull
    @Override
    public Rule createRule(@Nullable RuleData ruleData, @NotNull Set<String> propertyNames) throws RuleValidationException {
        // A null id tells validate this is a new rule, so any stored rule with the same name fails
        // UNIQUE_NAME.
        validate(null, ruleData, propertyNames);
        Rule rule = ruleDao.createRule(ruleData);
        LOGGER.info("Rule created: {}", rule);
        return rule;
    }

    @Override
    public void updateRule(int ruleId, @Nullable RuleData ruleData, @NotNull Set<String> propertyNames) throws RuleValidationException {
        // Passing the id makes validate require that the rule exists and lets the rule keep its
        // own name.
        validate(ruleId, ruleData, propertyNames);
        ruleDao.updateRule(ruleId, ruleData);
        LOGGER.info("Rule {} updated: {}", ruleId, ruleData);
    }

    @Override
    public void deleteRule(int ruleId) throws RuleDefinitionValidationException {
        getRule(ruleId);
        ruleDao.deleteRules(List.of(ruleId));
        LOGGER.info("Rule {} deleted", ruleId);
    }

    @Override
    public void deleteRules(@NotNull List<Integer> ruleIds) {
        // With an empty list neither the DAO nor the log is reached, so no delete statement runs
        // with an empty id set.
        if (!ruleIds.isEmpty()) {
            ruleDao.deleteRules(ruleIds);
            LOGGER.info("Rules {} deleted", ruleIds);
        }
    }

    @Override
    public void deleteRules() {
        ruleDao.deleteAllRules();
        LOGGER.info("All rules deleted");
    }

    /**
     * @param ruleId id of the rule being changed, null for a new rule
     */
    private void validate(@Nullable Integer ruleId, @Nullable RuleData ruleData, Set<String> propertyNames) throws RuleValidationException {
        List<Requirement> missing = new ArrayList<>();
        // The missing id is recorded but not thrown yet, so a null ruleData reports both
        // requirements together.
        if (ruleId != null && ruleDao.getRule(ruleId) == null) {
            missing.add(RuleDefinitionRequirement.ID_EXISTS);
        }
        if (ruleData == null) {
            missing.add(RuleDefinitionRequirement.DATA_PROVIDED);
            // Thrown at once, since every later check reads ruleData.
            throw new RuleDefinitionValidationException(missing);
        }
        if (isBlank(ruleData.getName())) {
            missing.add(RuleNonEmptyRequirement.NAME_NOT_EMPTY);
        } else {
            Integer sameNameId = ruleDao.getRuleId(ruleData.getName());
            // A name held by the rule being updated is accepted: updating rule 5 named X finds id
            // 5 for X, and Objects.equals(5, 5) is true. On create ruleId is null, so any found id
            // fails.
            if (sameNameId != null && !Objects.equals(sameNameId, ruleId)) {
                missing.add(RuleDefinitionRequirement.UNIQUE_NAME);
            }
        }
        if (isBlank(ruleData.getRuleExpression())) {
            missing.add(RuleNonEmptyRequirement.RULE_EXPRESSION_NOT_EMPTY);
        }
        if (!RuleLengthRequirement.NAME_LENGTH_LIMIT.isMet(ruleData.getName())) {
            missing.add(RuleLengthRequirement.NAME_LENGTH_LIMIT);
        }
        if (!RuleLengthRequirement.DESCRIPTION_LENGTH_LIMIT.isMet(ruleData.getDescription())) {
            missing.add(RuleLengthRequirement.DESCRIPTION_LENGTH_LIMIT);
        }
        if (!RuleLengthRequirement.EXPRESSION_LENGTH_LIMIT.isMet(ruleData.getRuleExpression())) {
            missing.add(RuleLengthRequirement.EXPRESSION_LENGTH_LIMIT);
        }
        // All definition failures go out in one exception, so a caller sees, say, an empty name
        // and a too-long description together. Parsing runs only once the expression is non-blank
        // and within its length limit.
        if (!missing.isEmpty()) {
            throw new RuleDefinitionValidationException(missing);
        }

        RuleExpression expression = RuleExpressionParser.parse(ruleData.getRuleExpression());
        Set<SemanticError> semanticErrors = expression.getSemanticErrors(
                name -> propertyNames.stream().anyMatch(name::equalsIgnoreCase));
        if (!semanticErrors.isEmpty()) {
            throw new RuleSemanticsValidationException(semanticErrors);
        }
    }

    /**
     * Null and whitespace-only strings, such as three spaces, count as blank.
     */
    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
