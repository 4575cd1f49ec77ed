package com.telletix.dpa.rules.requirements;

/**
 * Upper limits on the length of the fields of a rule.
 */
public enum RuleLengthRequirement implements Requirement {
    NAME_LENGTH_LIMIT(50, "name"),
    DESCRIPTION_LENGTH_LIMIT(150, "description"),
    EXPRESSION_LENGTH_LIMIT(2000, "expression");

    private final int limit;
    private final String field;

    RuleLengthRequirement(int limit, String field) {
        this.limit = limit;
        this.field = field;
    }

    /**
     * Whether a value of the field meets the limit; null meets it.
     */
    public boolean isMet(String value) {
        // The limit is inclusive: a 50-character name passes and 51 fails. Length counts UTF-16
        // chars.
        return value == null || value.length() <= limit;
    }

    @Override
    public String getFailureMessage() {
        // NAME_LENGTH_LIMIT gives "The rule name cannot be longer than 50 characters."
        return "The rule " + field + " cannot be longer than " + limit + " characters.";
    }
}
