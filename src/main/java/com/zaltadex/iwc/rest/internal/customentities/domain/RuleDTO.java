/*
 * Mutable bean for one rule in an import or export, shaped like CustomPropertyDTO but with a
 * single expression string in place of a list of values. The id and all five flags are transient,
 * so only name, description and ruleExpression take part in Java serialization.
 */
package com.zaltadex.iwc.rest.internal.customentities.domain;

/**
 * Import/export form of a rule: name, description and rule expression, plus transient flags that
 * record how the entry fared during an import.
 */
public class RuleDTO {

    /**
     * Id of the existing rule of the same name; transient like the flags below.
     */
    private transient String id;
    private String name;
    private String description;
    /**
     * Stored as given; nothing here parses or checks the expression.
     */
    private String ruleExpression;
    /**
     * Of the flags only allowInsert starts true, and each setter changes one flag alone, so
     * marking a rule as a duplicate does not by itself clear allowInsert.
     */
    private transient boolean allowInsert = true;
    private transient boolean duplicate;
    /**
     * Set apart from duplicate and allowOverride; no code here keeps ruleExist, duplicate and
     * allowOverride consistent with one another.
     */
    private transient boolean ruleExist;
    private transient boolean allowOverride;
    private transient boolean importStatus = false;

    public String getId() {
        return id;
    }

    public void setId(String id) {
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

    public boolean isAllowInsert() {
        return allowInsert;
    }

    public void setAllowInsert(boolean allowInsert) {
        this.allowInsert = allowInsert;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    public boolean isRuleExist() {
        return ruleExist;
    }

    public void setRuleExist(boolean ruleExist) {
        this.ruleExist = ruleExist;
    }

    public boolean isAllowOverride() {
        return allowOverride;
    }

    public void setAllowOverride(boolean allowOverride) {
        this.allowOverride = allowOverride;
    }

    public boolean isImportStatus() {
        return importStatus;
    }

    public void setImportStatus(boolean importStatus) {
        this.importStatus = importStatus;
    }
}
