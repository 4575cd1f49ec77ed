/*
 * Builds user-facing text from a Jackson JsonMappingException. toMessage picks a message based on
 * the direct cause, and toExtendedMessage appends the JSON path of the failing field.
 */
package com.zaltadex.iwc.rest.common;

import com.fasterxml.jackson.databind.JsonMappingException;

import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public final class JsonParsingErrorMessageUtils {

    /**
     * Looks only one level down: it returns the direct cause if there is one, otherwise the
     * exception itself.
     */
    private static Throwable getRootCause(Throwable e) {
        return e.getCause() != null ? e.getCause() : e;
    }

    public static String toMessage(JsonMappingException e) {
        Throwable rootCause = getRootCause(e);
        if (rootCause instanceof PatternSyntaxException) {
            return rootCause.getMessage();
        }
        else if (rootCause instanceof JsonMappingException) {
            // For a nested mapping exception, getOriginalMessage leaves out the location details
            // Jackson adds to getMessage.
            return ((JsonMappingException) rootCause).getOriginalMessage();
        }
        else if (rootCause != null) {
            return rootCause.getMessage();
        }
        return "";
    }

    public static String toExtendedMessage(JsonMappingException e) {
        if (CollectionUtils.isEmpty(e.getPath())) {
            return toMessage(e);
        }

        // Each path reference contributes its field name, or null for array indices and null
        // references. For example, the path items, [0], name gives ", path: /items/null/name".
        String suffix = e.getPath().stream()
                .map(r -> r == null || r.getFieldName() == null ? "null" : r.getFieldName())
                .collect(Collectors.joining("/", ", path: /", ""));

        return toMessage(e) + suffix;
    }

}
