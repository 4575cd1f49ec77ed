package com.telletix.dpa.rules.domain;

import java.util.Arrays;
import java.util.Optional;

/**
 * The kinds of objects a rule can be assigned to, with their code in CON_RULE_ASSIGNMENT.ENTITY_TYPE.
 */
public enum RuleAssignableEntityType {
    /**
     * The code is what is stored in ENTITY_TYPE. Changing it would make fromCode skip existing
     * rows.
     */
    ALERT("A");

    private final String code;

    RuleAssignableEntityType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static Optional<RuleAssignableEntityType> fromCode(String code) {
        // Empty for an unknown code or for null, since equals(null) is false.
        return Arrays.stream(values()).filter(type -> type.code.equals(code)).findFirst();
    }
}
