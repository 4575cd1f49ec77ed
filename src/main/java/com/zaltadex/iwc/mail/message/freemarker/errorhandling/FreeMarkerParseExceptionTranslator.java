/*
 * Converts a FreeMarker ParseException into a FreemarkerTemplateError that carries the exception's
 * start and end positions and a short description for users. The description is picked by testing
 * the message against fixed substrings and regular expressions in a set order, and the first test
 * that succeeds decides the result. Most branches append the captured fragment to a
 * SyntaxErrorFailureReason description, and a message that passes no test maps to UNKNOWN. The
 * class holds only static members and has a private constructor.
 */
package com.zaltadex.iwc.mail.message.freemarker.errorhandling;

import com.zaltadex.iwc.mail.message.freemarker.FreemarkerTemplateError;

import freemarker.core.ParseException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FreeMarkerParseExceptionTranslator {

    /**
     * Captures a quoted bracketed token that follows "Encountered", for example "[#if", from a
     * message that spans several lines.
     */
    private static final Pattern MALFORMED_DIRECTIVE = Pattern.compile(
            "(?m).*Encountered \"(\\[.*?])\".*", Pattern.DOTALL);

    private static final Pattern UNKNOWN_DIRECTIVE = Pattern.compile(
            "(?m).*Unknown directive: (.*?)\\..*", Pattern.DOTALL);

    /**
     * Captures the text between a colon, with an optional newline after it, and " is an existing
     * directive".
     */
    private static final Pattern MALFORMED_TAG = Pattern.compile(
            "(?m).*:\n?(.*?) is an existing directive.*", Pattern.DOTALL);

    private static final Pattern MISSING_TAG = Pattern.compile(
            "(?m).*You have an unclosed (.*?)\\..*", Pattern.DOTALL);


    private FreeMarkerParseExceptionTranslator() {
    }

    public static FreemarkerTemplateError translate(ParseException e) {
        return new FreemarkerTemplateError(e.lineNumber, e.columnNumber, e.endLineNumber,
                e.endColumnNumber, parseExceptionToCause(e.getMessage()));
    }

    /**
     * A message containing "Encountered" never reaches the later checks. Inside that branch, a
     * bracketed token takes precedence, then a quoted "as", then a quoted "]", and otherwise the
     * result is missing brackets. Any message that passes none of the later tests gets the UNKNOWN
     * description.
     */
    private static String parseExceptionToCause(String errorMessage) {
        if (errorMessage.contains("Encountered")) {
            Matcher malformedDirectiveMatcher = MALFORMED_DIRECTIVE.matcher(errorMessage);
            if (malformedDirectiveMatcher.matches()) {
                return getSyntaxErrorDescription(SyntaxErrorFailureReason.OPENING_TAG_IS_MISSING_OR_MALFORMED,
                        malformedDirectiveMatcher.group(1));
            } else if (errorMessage.contains(" \"as\"")) {
                return SyntaxErrorFailureReason.MISSING_EVALUATION_PARAMETER.getDescription();
            } else if (errorMessage.contains(" \"]\"")) {
                return SyntaxErrorFailureReason.MISSING_PARAMETERS.getDescription();
            } else {
                return SyntaxErrorFailureReason.MISSING_BRACKETS.getDescription();
            }
        }
        Matcher unknownDirectiveMatcher = UNKNOWN_DIRECTIVE.matcher(errorMessage);
        if (unknownDirectiveMatcher.matches()) {
            return getSyntaxErrorDescription(SyntaxErrorFailureReason.ERROR_IN_DIRECTIVE,
                    unknownDirectiveMatcher.group(1));
        }
        Matcher tagMatcher = MALFORMED_TAG.matcher(errorMessage);
        if (tagMatcher.matches()) {
            return getSyntaxErrorDescription(SyntaxErrorFailureReason.TAG_IS_MISSING_OR_MALFORMED,
                    tagMatcher.group(1));
        }
        Matcher closingTagMatcher = MISSING_TAG.matcher(errorMessage);
        if (closingTagMatcher.matches()) {
            return getSyntaxErrorDescription(SyntaxErrorFailureReason.CLOSING_TAG_IS_MISSING_OR_MALFORMED,
                    closingTagMatcher.group(1));
        }
        if (errorMessage.contains("\"as loopVar\" parameter")) {
            return SyntaxErrorFailureReason.MISSING_LOOPING_PARAMETER.getDescription();
        }
        return SyntaxErrorFailureReason.UNKNOWN.getDescription();
    }

    /**
     * Joins the description, the fragment and a final period; ERROR_IN_DIRECTIVE with "#foo" gives
     * "Syntax error in directive: #foo.".
     */
    private static String getSyntaxErrorDescription(SyntaxErrorFailureReason failureReason, String syntaxError) {
        return failureReason.getDescription() + " " + syntaxError + ".";
    }
}
