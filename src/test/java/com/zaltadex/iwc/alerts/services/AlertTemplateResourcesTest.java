/*
 * Loads every alert template and checks that each one fits the work it declares. Event-driven
 * templates must name event classes, and task templates must name a task that matches their
 * databases and result. It then renders both internal e-mail template pairs against the default
 * alert model and checks the output starts as expected with no rendering errors.
 */
package com.zaltadex.iwc.alerts.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplate;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateDatabase;
import com.zaltadex.iwc.alerts.alertTemplate.CategoryType;
import com.zaltadex.iwc.alerts.alertTemplate.ExecutableType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.mail.message.freemarker.FreeMarkerTemplateManagerImpl;
import com.zaltadex.iwc.mail.message.freemarker.FreeMarkerValidationServiceImpl;
import com.zaltadex.iwc.mail.message.freemarker.FreemarkerTemplateError;
import com.zaltadex.iwc.mail.message.freemarker.model.AlertFreeMarkerContext;
import com.zaltadex.iwc.mail.message.freemarker.model.FreeMarkerContextUtils;

import java.util.List;

import freemarker.template.Template;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationEvent;

/**
 * The alert templates the alert template service loads, and the system e-mail templates the
 * notification e-mails are rendered with.
 */
class AlertTemplateResourcesTest {

    /**
     * AlertTaskFactory refuses a task whose result type or multiplicity differs from its template's.
     */
    @Test
    void everyAlertTemplateNamesATaskOfItsResultKind() throws Exception {
        // The service is built directly with no wiring. An empty list fails here, so the loop
        // below cannot pass without checking anything.
        List<AlertTemplate> templates = new AlertTemplateServiceImpl().getAllTemplates();
        assertFalse(templates.isEmpty());
        for (AlertTemplate template : templates) {
            if (template.getExecutableType() == ExecutableType.NONEXEC) {
                // run by the alert processor on the application events it names
                assertFalse(template.getEventClasses().isEmpty(), template.getName());
                for (String eventClass : template.getEventClasses()) {
                    // Class.forName throws for a class missing from the classpath, so a misspelled
                    // event class fails the test as well as a class that is not an event.
                    assertTrue(ApplicationEvent.class.isAssignableFrom(Class.forName(eventClass)), eventClass);
                }
                continue;
            }
            // The executable value must name a class with an accessible no-argument constructor
            // that is an AbstractAlertTask, otherwise the reflection call or the cast throws.
            AbstractAlertTask task = (AbstractAlertTask) Class.forName(template.getExecutableValue()).getDeclaredConstructor().newInstance();
            for (AlertTemplateDatabase database : template.getAlertTemplateDatabases()) {
                // Each database the template lists must be a known type, and the task must accept
                // that type.
                assertTrue(database.getType() != DatabaseType.UNKNOWN && task.supportsDatabaseType(database.getType()), template.getName());
            }
            // Custom-category templates are exempt from matching the task's result type and
            // multiplicity.
            if (template.getCategory() != CategoryType.CUSTOM) {
                assertEquals(template.getReturnType(), task.getResultType(), template.getName());
                assertEquals(template.isMultipleReturn(), task.containsMultipleResults(), template.getName());
            }
        }
    }

    @Test
    void systemEmailTemplatesRenderTheAlertModel() throws Exception {
        // All three collaborators are null, so the internal templates must be obtainable without
        // them.
        FreeMarkerTemplateManagerImpl manager = new FreeMarkerTemplateManagerImpl(null, null, null);
        FreeMarkerValidationServiceImpl validation = new FreeMarkerValidationServiceImpl();
        AlertFreeMarkerContext context = FreeMarkerContextUtils.getDefaultContext(List.of());

        // Both flag values are rendered; the left of each pair is the subject template and the
        // right is the body.
        for (boolean overAllocated : new boolean[] { false, true }) {
            Pair<Template, Template> internal = manager.getInternalSystemEmailTemplate(overAllocated);
            Pair<String, List<FreemarkerTemplateError>> subject = validation.validateTemplate(internal.getLeft(), context);
            Pair<String, List<FreemarkerTemplateError>> body = validation.validateTemplate(internal.getRight(), context);
            // validateTemplate returns the rendered text on the left and the errors found on the
            // right, so an empty list means rendering raised no template errors.
            assertEquals(List.of(), subject.getRight());
            assertEquals(List.of(), body.getRight());
            assertTrue(subject.getLeft().startsWith("DPA Alert: Alert name"), subject.getLeft());
            assertTrue(body.getLeft().startsWith("Alert: Alert name"), body.getLeft());
        }
        // Only the body for the false flag is checked for the parameter line built from the
        // default context's sample values.
        String body = validation.validateTemplate(manager.getInternalSystemEmailTemplate(false).getRight(), context).getLeft();
        assertTrue(body.contains("Parameter name: LOW, Alert result type label: 11 Parasec - Description"), body);

        // The other system template's subject comes back as the raw placeholder expression, not
        // rendered.
        assertEquals("[=dpa.subject]", manager.getDpaSystemTemplate().getSubject());
    }
}
