/*
 * Fixed user-facing descriptions of template syntax errors, chosen by
 * FreeMarkerParseExceptionTranslator. Each description that ends in a colon is used with a space,
 * the offending fragment and a period added after it. The others are returned unchanged.
 */
package com.zaltadex.iwc.mail.message.freemarker.errorhandling;

public enum SyntaxErrorFailureReason {

    UNKNOWN("Unknown syntax error."),
    MISSING_BRACKETS("Opening or closing brackets are missing."),
    ERROR_IN_DIRECTIVE("Syntax error in directive:"),
    OPENING_TAG_IS_MISSING_OR_MALFORMED("Opening tag is missing or is malformed:"),
    TAG_IS_MISSING_OR_MALFORMED("Tag is missing or is malformed:"),
    CLOSING_TAG_IS_MISSING_OR_MALFORMED("Closing tag is missing or is malformed:"),
    MISSING_PARAMETERS("Some parameters are missing from the expression."),
    MISSING_EVALUATION_PARAMETER("There is no parameter to evaluate in the expression."),
    MISSING_LOOPING_PARAMETER("There are no parameters to loop through.");

    private final String description;

    SyntaxErrorFailureReason(final String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

}
