/*
 * Holds the three user-given fields of a rule exactly as passed, any of which may be null;
 * RuleManagementServiceImpl.validate decides whether they can be stored.
 */
package com.telletix.dpa.rules.domain;

/**
 * The user-given parts of a rule: name, description and expression.
 */
public class RuleData {

    private final String name;
    private final String description;
    private final String ruleExpression;

    public RuleData(String name, String description, String ruleExpression) {
        this.name = name;
        this.description = description;
        this.ruleExpression = ruleExpression;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getRuleExpression() {
        return ruleExpression;
    }

    @Override
    public String toString() {
        // The service logs this string after an update, and null fields print as 'null'.
        return "RuleData{name='" + name + "', description='" + description + "', ruleExpression='" + ruleExpression + "'}";
    }
}
