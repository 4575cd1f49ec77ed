/*
 * Collects FreeMarker errors raised while a template renders and keeps rendering going, because
 * the handler logs instead of rethrowing. handleTemplateException sends each exception to a
 * handler by its type. For invalid references and unexpected types, the handler pulls the failing
 * expression or directive out of the FTL instruction stack with regular expressions and writes a
 * placeholder into the output at the point of failure. Any other exception is recorded with its
 * full message, and nothing is written for it. Every error from one Environment is appended to a
 * single list, stored on that Environment under the "Invalid Variables" custom attribute.
 */
package com.zaltadex.iwc.mail.message.freemarker;

import freemarker.core.Environment;
import freemarker.core.InvalidReferenceException;
import freemarker.core.UnexpectedTypeException;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles both {@link InvalidReferenceException} and {@link UnexpectedTypeException} exceptions.
 */
public class SwiFreemarkerExceptionHandler implements TemplateExceptionHandler {


    private static final Logger LOGGER = LoggerFactory.getLogger(SwiFreemarkerExceptionHandler.class);
    /**
     * Matches only when a "Failed at:" entry is a bracketed expression followed by two spaces and
     * "[in template"; group 1 is that bracketed text, such as "[=alert.name]". DOTALL lets the
     * outer .* span the multi-line stack, and matches() has to cover the whole string.
     */
    private final Pattern BLAMED_VARIABLE = Pattern.compile("(?m).*Failed at: (\\[.*?])  \\[in template.*",
            Pattern.DOTALL);
    /**
     * Same shape as the variable pattern but accepts any text after "Failed at:", so it also
     * catches directives such as "#if x > 1". It serves as the fallback when the bracketed form
     * does not match.
     */
    private final Pattern BLAMED_DIRECTIVE = Pattern.compile("(?m).*Failed at: (.*?)  \\[in template.*",
            Pattern.DOTALL);

    /**
     * Key of the Environment custom attribute that holds the accumulated list of
     * FreemarkerTemplateError.
     */
    private static final String INVALID_VARIABLES = "Invalid Variables";

    @Override
    public void handleTemplateException(TemplateException e, Environment environment, Writer writer) {
        LOGGER.debug("Template exception.", e);
        if (e instanceof InvalidReferenceException) {
            handleInvalidReferenceException((InvalidReferenceException) e, environment, writer);
        } else if (e instanceof UnexpectedTypeException) {
            handleUnexpectedTypeException((UnexpectedTypeException) e, environment, writer);
        } else {
            // An exception of neither handled type is recorded with its raw message, and nothing
            // is written, so that spot renders as empty output.
            assignTemplateError(environment, new FreemarkerTemplateError(e.getLineNumber(), e.getColumnNumber(),
                    e.getEndLineNumber(), e.getEndColumnNumber(), e.getMessage()));
        }
    }

    /**
     * Builds the blamed text in three steps. It starts from the exception's blamed expression. If
     * the stack shows a bracketed expression, that text replaces it. Otherwise, if the directive
     * pattern matches, the directive is appended; for example, blamed "user.name" with directive
     * "#if user.name == 'x'" gives "user.name in [#if user.name == 'x']".
     */
    private void handleInvalidReferenceException(InvalidReferenceException e, Environment environment, Writer writer) {
        try {
            String blamedExpressionString = e.getBlamedExpressionString();
            Matcher variableMatcher = BLAMED_VARIABLE.matcher(e.getFTLInstructionStack());
            if (variableMatcher.matches()) {
                blamedExpressionString = variableMatcher.group(1);
            } else {
                Matcher directiveMatcher = BLAMED_DIRECTIVE.matcher(e.getFTLInstructionStack());
                if (directiveMatcher.matches()) {
                    blamedExpressionString = e.getBlamedExpressionString() + " in [" + directiveMatcher.group(1) + "]";
                }
            }
            assignTemplateError(environment, new FreemarkerTemplateError(e.getLineNumber(), e.getColumnNumber(),
                    e.getEndLineNumber(), e.getEndColumnNumber(), blamedExpressionString,
                    e.getMessageWithoutStackTop()));
            // The placeholder always uses the raw blamed expression rather than the decorated
            // text, so the output shows for example "[=user.name]" where the value would have
            // been.
            writer.append("[=");
            writer.append(e.getBlamedExpressionString());
            writer.append(']');
        } catch (IOException ioException) {
            LOGGER.error("Failed to append placeholder variable.", ioException);
        }
    }

    private void handleUnexpectedTypeException(UnexpectedTypeException e, Environment environment, Writer writer) {
        try {
            // Stays null when the stack does not match; in that case Writer.append writes the four
            // characters "null" into the output.
            String blamedDirective = null;
            Matcher matcher = BLAMED_DIRECTIVE.matcher(e.getFTLInstructionStack());
            if (matcher.matches()) {
                blamedDirective = "[" + matcher.group(1) + "]";
            }
            assignTemplateError(environment, new FreemarkerTemplateError(e.getLineNumber(), e.getColumnNumber(),
                    e.getEndLineNumber(), e.getEndColumnNumber(), blamedDirective, e.getMessageWithoutStackTop()));
            writer.append(blamedDirective);
        } catch (IOException ioException) {
            LOGGER.error("Failed to append invalid expression.", ioException);
        }
    }

    /**
     * Creates the list lazily on the first error in an Environment and appends to it afterwards.
     * The unchecked cast relies on this key only ever holding the list set here.
     */
    private void assignTemplateError(Environment environment, FreemarkerTemplateError e) {
        Object customAttribute = environment.getCustomAttribute(INVALID_VARIABLES);
        if (customAttribute == null) {
            List<FreemarkerTemplateError> list = new ArrayList<>();
            list.add(e);
            environment.setCustomAttribute(INVALID_VARIABLES, list);
        } else {
            ((List<FreemarkerTemplateError>) customAttribute).add(e);
        }
    }

}
