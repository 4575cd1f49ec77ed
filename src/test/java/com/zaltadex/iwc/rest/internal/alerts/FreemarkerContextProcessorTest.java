/*
 * Turns the alert template context class into categories of template variables and checks that the
 * Database category offers the code snippet for the numeric database id.
 */
package com.zaltadex.iwc.rest.internal.alerts;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.iwc.mail.message.freemarker.model.AlertFreeMarkerContext;
import com.zaltadex.iwc.rest.internal.alerts.domain.FreemarkerVariableDTO;

import org.junit.jupiter.api.Test;

class FreemarkerContextProcessorTest {

    @Test
    void numericDatabaseIdIsListedAsATemplateVariable() {
        // Flattens every category named Database into its variables' snippets and looks for an
        // exact match.
        assertTrue(FreemarkerContextProcessor.toContext(AlertFreeMarkerContext.class).stream()
                .filter(category -> "Database".equals(category.getCategoryName()))
                .flatMap(category -> category.getVariablesList().stream())
                .map(FreemarkerVariableDTO::getCodeSnippet)
                .anyMatch("[=database.id]"::equals));
    }
}
