/*
 * Pairs a rule definition with its validation result. Equality and hashing cover the inherited
 * fields plus that validation.
 */
package com.zaltadex.iwc.rest.internal.rules.domain;

import java.util.Objects;

public class RuleDto extends RuleDefinitionDto {
    private ValidationDto validation;

    public RuleDto(Integer id, String name, String description, String type, ValidationDto validation) {
        super(id, name, description, type);
        this.validation = validation;
    }

    public ValidationDto getValidation() {
        return validation;
    }

    public void setValidation(ValidationDto validation) {
        this.validation = validation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // With getClass, a RuleDto is never equal to a RuleDetailDto built from the same
        // definition fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // super type check
        if (!super.equals(o)) {
            return false;
        }
        RuleDto ruleDto = (RuleDto) o;
        // Objects.equals lets two rules with null validation compare equal instead of throwing.
        return Objects.equals(validation, ruleDto.validation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), validation);
    }
}
