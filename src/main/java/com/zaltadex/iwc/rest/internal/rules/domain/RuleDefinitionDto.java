/*
 * Mutable rule bean with a full constructor and a no-argument one. Its equality covers all four
 * fields. Because the setters change fields that hashCode reads, changing a rule while it sits in
 * a HashSet or serves as a HashMap key makes it unfindable there.
 */
package com.zaltadex.iwc.rest.internal.rules.domain;

import java.util.Objects;

public class RuleDefinitionDto {
    private Integer id;
    private String name;
    private String description;
    private String ruleExpression;

    public RuleDefinitionDto(Integer id, String name, String description, String ruleExpression) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.ruleExpression = ruleExpression;
    }

    /**
     * Leaves every field null until the setters fill it.
     */
    public RuleDefinitionDto() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRuleExpression() {
        return ruleExpression;
    }

    public void setRuleExpression(String ruleExpression) {
        this.ruleExpression = ruleExpression;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RuleDefinitionDto that = (RuleDefinitionDto) o;
        // Two unsaved rules with null ids and the same name, description and expression compare
        // equal. Rules with the same id but different text do not.
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(description, that.description)
                && Objects.equals(ruleExpression, that.ruleExpression);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, description, ruleExpression);
    }
}
