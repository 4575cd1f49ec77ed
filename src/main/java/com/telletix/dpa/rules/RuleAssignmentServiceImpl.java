/*
 * Implementation that forwards every call to the RuleDao set through setRuleDao, which must be
 * called before any other method. Only getRuleAssignments adds logic: it loads the whole
 * assignment set and picks one rule from it. When the rule has no assignments, it returns an empty
 * RuleEntityAssignments so that the @NotNull contract holds. The two write methods log at debug
 * level before delegating.
 */
package com.telletix.dpa.rules;

import com.telletix.dpa.rules.dao.RuleDao;
import com.telletix.dpa.rules.domain.RuleAssignableEntityType;
import com.telletix.dpa.rules.domain.RuleAssignments;
import com.telletix.dpa.rules.domain.RuleEntityAssignments;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository backed {@link RuleAssignmentService}.
 */
public class RuleAssignmentServiceImpl implements RuleAssignmentService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleAssignmentServiceImpl.class);

    /**
     * Not final: it is injected through the setter after construction and is null until then.
     */
    private RuleDao ruleDao;

    public void setRuleDao(RuleDao ruleDao) {
        this.ruleDao = ruleDao;
    }

    @NotNull
    @Override
    public Map<Integer, Integer> getAlertAssignments() {
        return ruleDao.getAssignments(RuleAssignableEntityType.ALERT);
    }

    @NotNull
    @Override
    public RuleAssignments getAllAssignments() {
        return ruleDao.getAssignments();
    }

    @NotNull
    @Override
    public RuleEntityAssignments getRuleAssignments(int ruleId) {
        RuleEntityAssignments assignments = ruleDao.getAssignments().getRuleAssignments(ruleId);
        return assignments != null ? assignments : new RuleEntityAssignments();
    }

    @Nullable
    @Override
    public Integer getRuleIdForEntity(int entityId, @NotNull RuleAssignableEntityType type) {
        return ruleDao.getRuleIdForEntity(entityId, type);
    }

    @Override
    public void reassignRule(int ruleId, int entityId, @NotNull RuleAssignableEntityType type) {
        LOGGER.debug("Assigning rule {} to {} {}", ruleId, type, entityId);
        // Replacing any earlier rule on the object is left to RuleDao.assignRule; this method does
        // not unassign first.
        ruleDao.assignRule(ruleId, entityId, type);
    }

    @Override
    public void unassignRule(int entityId, @NotNull RuleAssignableEntityType type) {
        LOGGER.debug("Unassigning rule from {} {}", type, entityId);
        ruleDao.unassignRule(entityId, type);
    }
}
