package com.zaltadex.iwc.mail.message.freemarker;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Checks and renders FreeMarker templates for email messages.
 */
public interface FreeMarkerValidationService {
    /**
     *
     * @param template - FreeMarker template
     * @return Object with syntactical errors, if any - otherwise returns {@link Optional#empty()}
     */
    Optional<FreemarkerTemplateError> syntacticalValidator(String template);

    /**
     * Validates FreeMarker using model.
     *
     * @param template - FreeMarker template
     * @param sampleModel - data model - might have nested variables.
     * @return List with syntactical and semantical errors (including <b>invalid variables</b>), if any - otherwise returns empty list.
     */
    List<FreemarkerTemplateError> modelValidator(String template, Object sampleModel);

    /**
     * Validates FreeMarker template using data model.
     *
     * @param freemarkerTemplate - FreeMarker template
     * @param dataModel - data model - might have nested variables.
     * @return First string is the FreeMarker template's generated form.
     * Second List is a List with syntactical and semantical errors (including <b>invalid variables</b>), if any - otherwise returns empty list.
     */
    Pair<String, List<FreemarkerTemplateError>> validateTemplate(Template freemarkerTemplate, Object dataModel);

    /**
     * Renders the template with the model and returns the text; processing errors are thrown to
     * the caller.
     */
    String process(final Template template, final Object model) throws IOException, TemplateException;
}
