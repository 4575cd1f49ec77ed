/*
 * Checks user-supplied FreeMarker text and renders templates with a model. Each validation call
 * builds a fresh configuration from FreeMarkerTemplateUtils, so nothing is cached between calls.
 * Parsing reports syntax errors, and processing against a model then reads back any list stored on
 * the processing environment under the "Invalid Variables" custom attribute. Failures other than
 * parse errors are wrapped in DpaException with UNPROCESSABLE_ENTITY.
 */
package com.zaltadex.iwc.mail.message.freemarker;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.iwc.mail.message.freemarker.errorhandling.FreeMarkerParseExceptionTranslator;
import com.telletix.dpa.rest.HttpStatus;

import freemarker.core.Environment;
import freemarker.core.ParseException;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FreeMarkerValidationServiceImpl implements FreeMarkerValidationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FreeMarkerValidationServiceImpl.class);

    private static final String INVALID_VARIABLES = "Invalid Variables";

    @Override
    public Optional<FreemarkerTemplateError> syntacticalValidator(final String template) {
        LOGGER.trace("syntacticalValidator(template = [{}])", template);

        final Configuration cfg = FreeMarkerTemplateUtils.createDefaultConfig();

        try {
            // Creating temporary template is just for syntax validation.
            new Template("temp", template, cfg);
        } catch (ParseException e) {
            // A parse error is translated into a single FreemarkerTemplateError; an empty Optional
            // means the text parsed.
            return Optional.of(FreeMarkerParseExceptionTranslator.translate(e));
        } catch (IOException e) { // Should not occur
            throw new DpaException(ExceptionCode.FM_UNKNOWN_SYNTACTICAL_EXCEPTION, MessageSeverity.ERROR, HttpStatus.UNPROCESSABLE_ENTITY, e);
        }

        return Optional.empty();
    }

    @Override
    public List<FreemarkerTemplateError> modelValidator(final String template, final Object sampleModel) {
        LOGGER.trace("modelValidator(templateSource = [{}], model = [{}])", template, sampleModel);

        final Configuration cfg = FreeMarkerTemplateUtils.createDefaultConfig();
        try {
            // Parsing and processing share one try, so the result holds either the single parse
            // error or the processing errors, never both.
            return parseTemplateErrors(new Template("temp", template, cfg), sampleModel, new StringWriter());
        } catch (ParseException e) {
            // ParseException must be caught first because in FreeMarker it is an IOException
            // subclass; otherwise the branch below would wrap it in DpaException.
            return Collections.singletonList(FreeMarkerParseExceptionTranslator.translate(e));
        } catch (TemplateException | IOException e) {
            throw new DpaException(ExceptionCode.FM_UNKNOWN_SYNTACTICAL_EXCEPTION, MessageSeverity.ERROR, HttpStatus.UNPROCESSABLE_ENTITY, e);
        }
    }

    @Override
    public Pair<String, List<FreemarkerTemplateError>> validateTemplate(final Template freemarkerTemplate, final Object dataModel) {
        LOGGER.trace("validateTemplate(template = [{}], model = [{}])", freemarkerTemplate, dataModel);

        try {
            final StringWriter out = new StringWriter();
            // The writer collects the rendered text, which is returned alongside the errors so
            // callers get both from one pass.
            final List<FreemarkerTemplateError> errors = parseTemplateErrors(freemarkerTemplate, dataModel, out);

            return ImmutablePair.of(out.toString(), errors);
        } catch (TemplateException | IOException e) {
            throw new DpaException(ExceptionCode.FM_UNKNOWN_SYNTACTICAL_EXCEPTION, MessageSeverity.ERROR, HttpStatus.UNPROCESSABLE_ENTITY, e);
        }
    }

    private List<FreemarkerTemplateError> parseTemplateErrors(final Template template, final Object dataModel, final StringWriter out)
        throws IOException, TemplateException {
        // Processing through an Environment rather than Template.process keeps the environment
        // available afterwards, so its custom attribute can be read.
        final Environment environment = template.createProcessingEnvironment(dataModel, out);
        environment.process();

        final Object invalidVariables = environment.getCustomAttribute(INVALID_VARIABLES);

        if (invalidVariables != null) {
            // The attribute is cast unchecked, so whatever stores it must put a List of
            // FreemarkerTemplateError there; with no attribute the result is an empty list.
            return (List<FreemarkerTemplateError>) invalidVariables;
        }

        return Collections.emptyList();
    }

    @Override
    public String process(final Template template, final Object model) throws IOException, TemplateException {
        LOGGER.trace("process(template = [{}], model = [{}])", template, model);

        final StringWriter out = new StringWriter();
        // Unlike validateTemplate, errors here propagate as checked exceptions rather than being
        // wrapped.
        template.process(model, out);
        return out.toString();
    }
}
