/*
 * Describes the template variables available from a context class by reflection. Fields of the
 * source class that carry FreemarkerCategory become categories. Inside each category, fields
 * carrying FreemarkerVariable are walked recursively through nested types until they reach leaf
 * types. Each leaf gets a code snippet in FreeMarker's square-bracket syntax, built from its
 * dotted field path unless the annotation supplies one.
 */
package com.zaltadex.iwc.rest.internal.alerts;

import com.zaltadex.iwc.mail.message.freemarker.annotations.FreemarkerCategory;
import com.zaltadex.iwc.mail.message.freemarker.annotations.FreemarkerVariable;
import com.zaltadex.iwc.rest.internal.alerts.domain.FreemarkerVariableCategoryDTO;
import com.zaltadex.iwc.rest.internal.alerts.domain.FreemarkerVariableDTO;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public final class FreemarkerContextProcessor {
    /**
     * Matched with isAssignableFrom, so subclasses such as Integer or Long count as leaves too;
     * primitives are treated as leaves separately.
     */
    private static final Set<Class> NOT_EXPLORABLE_CLASSES = Set.of(String.class, Number.class, Character.class);

    private FreemarkerContextProcessor() {
        // intentionally empty
    }

    public static List<FreemarkerVariableCategoryDTO> toContext(@Nullable Class<?> source) {
        if (source == null) {
            return Collections.emptyList();
        }
        List<FreemarkerVariableCategoryDTO> context = new ArrayList<>();
        for (Field field : source.getDeclaredFields()) {
            field.setAccessible(true);
            if (field.isAnnotationPresent(FreemarkerCategory.class)) {
                FreemarkerCategory annotation = field.getAnnotation(FreemarkerCategory.class);
                // The empty parent path produces a leading dot in getVariables, which that method
                // strips again.
                context.add(new FreemarkerVariableCategoryDTO(annotation.displayName(), annotation.description(), getVariables("", field)));
            }
        }
        return context;
    }

    private static List<FreemarkerVariableDTO> getVariables(String parentFieldsPath, Field field) {
        String thisFieldFullPath = parentFieldsPath + "." + field.getName();
        // For example, a category field named alert gives ".alert" and then "alert", so its child
        // name becomes "[=alert.name]".
        String thisFieldPathWithoutDummyPrefix = thisFieldFullPath.substring(1);
        List<FreemarkerVariableDTO> variables = new ArrayList<>();
        for (Field childField : typeToExplore(field).getDeclaredFields()) {
            childField.setAccessible(true);
            if (!childField.isAnnotationPresent(FreemarkerVariable.class)) {
                continue;
            }
            Class<?> propertyType = typeToExplore(childField);
            FreemarkerVariable declaredAnnotation = childField.getAnnotation(FreemarkerVariable.class);
            String displayName = StringUtils.isEmpty(declaredAnnotation.displayName()) ? childField.getName() : declaredAnnotation.displayName();
            String description = declaredAnnotation.description();
            // Any other type is explored. A nested field named database under alert therefore
            // yields snippets such as "[=alert.database.host]".
            if (!propertyType.isPrimitive() && NOT_EXPLORABLE_CLASSES.stream().noneMatch(leafType -> leafType.isAssignableFrom(propertyType))) {
                List<FreemarkerVariableDTO> explored = getVariables(thisFieldFullPath, childField);
                // A nested type with no annotated fields is replaced by one entry using the
                // annotation's own code snippet; without a snippet it adds nothing.
                if (explored.isEmpty() && !StringUtils.isEmpty(declaredAnnotation.codeSnippet())) {
                    variables.add(new FreemarkerVariableDTO(declaredAnnotation.codeSnippet(), description, displayName));
                } else {
                    variables.addAll(explored);
                }
            } else {
                String codeSnippet = StringUtils.isEmpty(declaredAnnotation.codeSnippet()) ? "[=" + thisFieldPathWithoutDummyPrefix + "." + childField.getName() + "]" : declaredAnnotation.codeSnippet();
                variables.add(new FreemarkerVariableDTO(codeSnippet, description, displayName));
            }
        }
        return variables;
    }

    private static Class<?> typeToExplore(Field field) {
        // For a List-compatible declared type, the first type argument is explored; for a Map, the
        // value type at index 1 is explored, so keys are never described. Both branches require
        // the field to be declared with concrete generic type arguments.
        if (field.getType().isAssignableFrom(List.class)) {
            return (Class<?>) ((ParameterizedType)field.getGenericType()).getActualTypeArguments()[0];

        } else if (field.getType().isAssignableFrom(Map.class)) {
            return (Class<?>) ((ParameterizedType)field.getGenericType()).getActualTypeArguments()[1];
        } else {
            return field.getType();
        }
    }
}
