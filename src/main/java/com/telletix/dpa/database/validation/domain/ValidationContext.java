/*
 * Keeps the detail texts of a validation result keyed by category; DatabaseValidationResult owns
 * one instance, and the status manager joins its values into messages.
 */
package com.telletix.dpa.database.validation.domain;

import com.telletix.dpa.database.validation.domain.enums.ValidationContextCategory;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Details of a validation outcome, one text per category.
 */
public class ValidationContext {

    /**
     * An EnumMap iterates in enum declaration order, CREDENTIALS before CONNECTION, whatever order
     * the texts were added in; it rejects a null category.
     */
    private final Map<ValidationContextCategory, String> validationContextParameters =
            new EnumMap<>(ValidationContextCategory.class);

    /**
     * Replaces the text of the category.
     */
    public void addValidationContextParameter(final ValidationContextCategory category, final String value) {
        validationContextParameters.put(category, value);
    }

    public Map<ValidationContextCategory, String> getValidationContextParameters() {
        return Collections.unmodifiableMap(validationContextParameters);
    }

    @Override
    public String toString() {
        return "ValidationContext" + validationContextParameters;
    }
}
